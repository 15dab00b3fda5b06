/*
 * Wraps a named log4j Logger with one method per level and configures the root logger at startup.
 * Setup removes old files from the log folder, sets the level, and attaches a file appender that
 * rolls by size or by day, plus an optional console appender. Under log4j's default additivity,
 * named loggers such as the static ones in the other helpers write through the appenders that
 * initLogger attaches to the root.
 */
package com.torrivex.eap.retail.update.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * 日志
 * 
 */
public class uLogger {

	private Logger logger;

	public uLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void errorWithNoException(String msg) {
		logger.error(msg);
	}

	/**
	 * 初始化日志
	 * 
	 * @param type 1按大小回卷，其他按天回卷
	 * @param level 1 DEBUG，2 INFO，3 WARN，4 ERROR
	 * @param root 日志目录
	 * @param filename 日志文件名
	 * @param days 保留日志天数
	 * @param maxsize 回卷文件大小
	 * @param maxindex 回卷数
	 * @param outConsole 1同时输出到控制台
	 */
	public static void initLogger(String type, String level, String root, String filename, String days,
			String maxsize, String maxindex, String outConsole) {
		File dir = new File(uFile.toLocalPath(root));
		dir.mkdirs();
		// 删除过期日志
		long expire = System.currentTimeMillis() - Long.parseLong(days) * 24 * 3600 * 1000;
		File[] fs = dir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			// Every file in the folder that is older than the cutoff is removed, not only this
			// logger's files; subfolders are kept.
			if (fs[i].isFile() && fs[i].lastModified() < expire) {
				fs[i].delete();
			}
		}

		Logger rootLogger = Logger.getRootLogger();
		// Removing the existing appenders first lets initLogger run again without printing each
		// line twice.
		rootLogger.removeAllAppenders();
		// Any unrecognized level value, including "1", falls through to DEBUG.
		rootLogger.setLevel("2".equals(level) ? Level.INFO
				: "3".equals(level) ? Level.WARN : "4".equals(level) ? Level.ERROR : Level.DEBUG);
		PatternLayout layout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} [%p] %c - %m%n");
		String file = new File(dir, filename).getPath();
		try {
			if ("1".equals(type)) {
				RollingFileAppender appender = new RollingFileAppender(layout, file);
				appender.setMaxFileSize(maxsize);
				appender.setMaxBackupIndex(Integer.parseInt(maxindex));
				rootLogger.addAppender(appender);
			} else {
				rootLogger.addAppender(new DailyRollingFileAppender(layout, file, "'.'yyyy-MM-dd"));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if ("1".equals(outConsole)) {
			rootLogger.addAppender(new ConsoleAppender(layout));
		}
	}

	public static void setLevel(String loggerName, Level level) {
		Logger.getLogger(loggerName).setLevel(level);
	}
}
