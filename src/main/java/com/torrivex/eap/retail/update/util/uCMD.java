/*
 * Runs a command line through cmd /c and logs each line of the combined output at info level. A
 * failure to start or wait is logged as an error instead of being thrown.
 */
package com.torrivex.eap.retail.update.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 命令行公共函数
 * 
 */
public class uCMD {

	private static uLogger logger = new uLogger(uCMD.class.getName());

	/**
	 * 以cmd /c执行命令行，记录其输出并等待结束
	 * 
	 * @param line
	 */
	public static void runCMD(String line) {
		try {
			// Merging stderr into stdout lets one reader drain both streams. Reading them to the
			// end before waitFor keeps a full output pipe from blocking the child process.
			Process process = new ProcessBuilder("cmd", "/c", line).redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String s;
			while ((s = in.readLine()) != null) {
				logger.info(s);
			}
			process.waitFor();
		} catch (Exception e) {
			logger.errorWithNoException("命令执行失败:" + line + " " + e.getMessage());
		}
	}
}
