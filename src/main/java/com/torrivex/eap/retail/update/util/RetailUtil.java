/*
 * Gives the current month as yyyyMM in the JVM's default time zone; the update tests use it as the
 * name of the download folder.
 */
package com.torrivex.eap.retail.update.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 终端公共函数
 * 
 */
public class RetailUtil {

	/**
	 * 当前月份
	 * 
	 * @return yyyyMM
	 */
	public static String getMonth() {
		return new SimpleDateFormat("yyyyMM").format(new Date());
	}
}
