/*
 * Text and directory helpers that first convert backslash-separated paths to the local separator.
 * Reads and writes use UTF-8, delete removes a tree depth-first, and CopyDir merges a source tree
 * into a target tree, overwriting files with the same name.
 */
package com.torrivex.eap.retail.update.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件公共函数
 * 
 */
public class uFile {

	/**
	 * 把以"\\"分隔的路径转为本系统的路径，Windows下不变
	 * 
	 * @param path
	 * @return
	 */
	public static String toLocalPath(String path) {
		// On Windows the separator is already a backslash, so the path is unchanged; elsewhere a\b
		// becomes a/b.
		return path.replace('\\', File.separatorChar);
	}

	/**
	 * 读取文本文件(UTF-8)
	 * 
	 * @param path
	 * @return
	 */
	public static String read(String path) {
		return read(new File(toLocalPath(path)));
	}

	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// The IO failure is rethrown unchecked, so callers such as the tests need no throws
			// clause.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 写文本文件(UTF-8)
	 * 
	 * @param path
	 * @param text
	 * @throws IOException
	 */
	public static void writeTextFile(String path, String text) throws IOException {
		Files.write(new File(toLocalPath(path)).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 删除文件，或目录及其下所有内容
	 * 
	 * @param path
	 */
	public static void delete(String path) {
		File file = new File(toLocalPath(path));
		// listFiles returns null for a plain file or a missing path, so the loop is skipped and
		// only the final delete runs. Children are removed first because a directory must be empty
		// before it can be deleted.
		File[] fs = file.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			delete(fs[i].getPath());
		}
		file.delete();
	}

	/**
	 * 把源目录下的内容复制到目标目录，已有文件覆盖
	 * 
	 * @param source
	 * @param target
	 * @return 源目录不存在时为false
	 * @throws IOException
	 */
	public static boolean CopyDir(String source, String target) throws IOException {
		File[] fs = new File(toLocalPath(source)).listFiles();
		if (fs == null) {
			return false;
		}
		File dir = new File(toLocalPath(target));
		// mkdirs creates the target and any missing parents. The recursion then copies each
		// subdirectory into a folder of the same name beneath it.
		dir.mkdirs();
		for (File f : fs) {
			File to = new File(dir, f.getName());
			if (f.isDirectory()) {
				CopyDir(f.getPath(), to.getPath());
			} else {
				Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return true;
	}
}
