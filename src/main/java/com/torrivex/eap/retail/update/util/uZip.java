/*
 * Extracts every entry of a zip stream into a target folder. Directory entries become folders,
 * file entries get their parent folders created, and existing files are overwritten. An IO error
 * is logged and gives false.
 */
package com.torrivex.eap.retail.update.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩文件公共函数
 * 
 */
public class uZip {

	private static uLogger logger = new uLogger(uZip.class.getName());

	/**
	 * 解压全部文件及目录
	 * 
	 * @param zipFile
	 * @param unzipDir
	 * @return
	 */
	public static boolean unzip(String zipFile, String unzipDir) {
		File dir = new File(uFile.toLocalPath(unzipDir));
		dir.mkdirs();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(uFile.toLocalPath(zipFile)))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					// ZipInputStream reports end-of-stream at each entry boundary, so Files.copy
					// reads only the current entry. Files.copy also leaves the stream open, which
					// lets getNextEntry carry on with the next entry.
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		} catch (IOException e) {
			logger.warn("文件解压失败:" + zipFile + " " + e.getMessage());
			return false;
		}
	}
}
