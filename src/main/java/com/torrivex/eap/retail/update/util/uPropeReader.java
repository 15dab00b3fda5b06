/*
 * Reads and writes key=value property files at the classpath root. read and readAll load the named
 * file as UTF-8, adding the .properties suffix when it is missing, and both replace the shared
 * static p with what they loaded, so concurrent calls overwrite each other's p. write turns a map
 * back into a file in the classpath root directory. Errors are printed and turned into fallback
 * return values, not thrown.
 */
package com.torrivex.eap.retail.update.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class uPropeReader {
	static uLogger logger = new uLogger(uPropeReader.class.getName());

	/**
	 * Holds the last file loaded by read or readAll; null when read could not load its file.
	 */
	public static Properties p;

	public static String read(String filename, String key) {
		try {
			// The check is on the ending "properties", so "db" becomes "db.properties" while
			// "app.properties" is left unchanged.
			if (!filename.endsWith("properties")) {
				filename = filename + ".properties";
			}
			// The leading slash resolves the file from the classpath root; a missing file gives a
			// null stream, and the resulting exception is caught.
			InputStreamReader in = new InputStreamReader(uPropeReader.class
					.getResourceAsStream("/" + filename), "UTF-8");
			p = new Properties();
			p.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			p = null;
		}
		// Gives an empty string when loading failed, but null when the file loaded and lacks the
		// key.
		String v = p != null ? p.getProperty(key) : "";
		logger.debug("PropeReader read " + filename + "-" + key + ":" + v);
		return v;
	}

	/**
	 * On failure the map holds only the entries copied before it, usually none.
	 */
	public static HashMap<String, String> readAll(String filename) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			if (!filename.endsWith("properties")) {
				filename = filename + ".properties";
			}
			InputStreamReader in = new InputStreamReader(uPropeReader.class
					.getResourceAsStream("/" + filename), "UTF-8");
			p = new Properties();
			p.load(in);
			in.close();
			Set<Object> keyset = p.keySet();
			Iterator<Object> it = keyset.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = p.getProperty(key);
				map.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.debug("PropeReader readAll " + filename + ":" + map.toString());
		return map;
	}

	/**
	 * 写属性文件
	 * 
	 * @param pName
	 *            文件名称，不用包括后缀名;
	 * @return
	 */
	public static boolean write(String pName, HashMap map) {
		boolean isok = true;
		StringBuffer sb = new StringBuffer();
		try {
			// The root URL path is percent-encoded, so it is decoded before use; for example, %20
			// becomes a space.
			String routPathUnicode = uPropeReader.class.getResource("/")
					.getPath();
			// 解码成中文路径
			String routPath = URLDecoder.decode(routPathUnicode, "UTF-8");
			Set keyset = map.keySet();
			Iterator it = keyset.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				// Each value is cast to String; a non-String value throws, and write returns
				// false.
				String value = (String) map.get(key);
				// Entries are written in the map's iteration order without escaping, so an "=" or
				// newline inside a key or value is written unchanged.
				sb.append(key + "=" + value + "\n");
			}
			// The path is joined with a backslash and passed through uFile.toLocalPath; FileWriter
			// then replaces any existing contents of the file.
			String filename = routPath + "\\" + pName + ".properties";
			BufferedWriter output = new BufferedWriter(new FileWriter(uFile.toLocalPath(filename)));
			output.write(sb.toString());
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			isok = false;
		}
		return isok;
	}

	public static void main(String[] args) {
		System.out.println(read("db", "logfile"));
	}
}
