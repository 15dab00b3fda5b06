/*
 * Holds shared string constants: the JSON config keys read for log settings, the backslash
 * separator used to build Windows-style file paths, and names for update types.
 */
package com.torrivex.eap.retail.update;

public class Constant {
	/**
	 * RetailUpdate joins _ROOT with conf and log through this separator, so every path it builds
	 * uses backslashes.
	 */
	public static final String FILE_SEPARATOR = "\\";

	public static String PROP_log_level = "log.level";

	public static String PROP_log_days = "log.days";

	public static String PROP_log_type = "log.type";

	public static String PROP_log_maxsize = "log.maxsize";

	public static String PROP_log_maxindex = "log.maxindex";

	public static String PROP_log_out_console = "log.out.console";

	public static String PROP_log_cleartime = "log.cleartime";

	public static String PROP_log_flume = "log.flume";

	public static String PROP_log_flume_host = "log.flume.host";

	public static final String NAME_unzip = "unzip";

	//更新类型shell脚本更新
	public static final String TYPE_Shell = "shell";
	//更新类型Windows服务更新
	public static final String TYPE_Service = "service";
	//更新类型动态库或者第三方库更新
	public static final String TYPE_dependency = "lib";
	//更新类型资源文件更新
	public static final String TYPE_Resource = "resource";
	//更新类型数据库更新
	public static final String TYPE_Database = "database";
	
	
}
