/*
 * Hashes a file's bytes with MD5 in 8 KB chunks, reading from the path after uFile.toLocalPath has
 * converted it, then renders the 16-byte digest as 32 lowercase hex characters.
 */
package com.torrivex.eap.retail.update.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5公共函数
 * 
 */
public class Md5Utils {

	/**
	 * 文件的MD5，32位小写十六进制
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static String calculateMD5(String path) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(uFile.toLocalPath(path))) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md5.update(buf, 0, n);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// b & 0xff maps a negative byte into 0..255, so the byte -1 prints as "ff" instead of
			// a sign-extended value.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
