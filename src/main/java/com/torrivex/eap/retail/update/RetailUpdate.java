/*
 * Runs a client start-up sequence: it sets up logging and a Spring context, asks a remote server
 * which client versions apply to this device, hands any returned versions to UpdateProcess, then
 * launches the client through a shell command and exits. The install directory _ROOT is derived
 * once in the static initializer from this class's code location, and every config, log and launch
 * path is built from it. Device settings come from the JSON file conf\client. The request carries
 * a JSON business message and an MD5 signature over the head, that message and a device secret. A
 * failed request or unparsable reply is logged as a warning and the launch still follows.
 */
package com.torrivex.eap.retail.update;

import com.torrivex.eap.retail.update.core.update.UpdateProcess;
import com.torrivex.eap.retail.update.util.DBUtil;
import com.torrivex.eap.retail.update.util.uCMD;
import com.torrivex.eap.retail.update.util.uFile;
import com.torrivex.eap.retail.update.util.uLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 终端客户端版本升级模块
 *
 */
public class RetailUpdate {
	static uLogger logger = new uLogger(RetailUpdate.class.getName());
	static {

		// Derives the install root from where this class was loaded, decoded as UTF-8 so escapes
		// such as %20 become spaces.
		String _jarRoot = "";
		try {
			_jarRoot = URLDecoder
					.decode(RetailUpdate.class.getProtectionDomain().getCodeSource().getLocation().toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A Windows location like file:/C:/app/classes/ loses file:/ and becomes C:/app/classes/;
		// any other location loses only file: and keeps its leading slash.
		_jarRoot = _jarRoot.replace(_jarRoot.matches("file:/[A-Za-z]:.*") ? "file:/" : "file:", "");
		// Drops the final character, the trailing slash of a directory location; the next step
		// cuts the last path segment, so C:/app/classes/ becomes C:/app and finally C:\app.
		_jarRoot = _jarRoot.substring(0, _jarRoot.length() - 1);
		_jarRoot = _jarRoot.substring(0, _jarRoot.lastIndexOf("/"));
		_jarRoot = _jarRoot.replace("/", "\\");
		// Assigned before the field's declaration below; that declaration has no initializer, so
		// this value is kept.
		_ROOT = _jarRoot;
	}
	public static String _ROOT;

	/**
	 * 默认 配置文件
	 */
	public static final String _cfgname = "client";
	/**
	 * Filled by initLogger from the config file; checkUpdate re-reads the file into its own local
	 * copy instead of using this field.
	 */
	JSONObject jparam = new JSONObject();
	/**
	 * Null until initSpring runs; getSpringContext hands it to other classes.
	 */
	private static ApplicationContext ctx = null;
	public static String serverurl = "";
	/**
	 * Replaced by the server's version_infos array only when the reply reports success; a
	 * non-empty array starts UpdateProcess.
	 */
	private static JSONArray remote_versions = new JSONArray();
	/**
	 * Appended to the signing input before hashing; it is not added to the form itself.
	 */
	public static final String devicesecret = "DEVICE_SECRET_PLACEHOLDER";

	public static void main(String[] args) {
		new RetailUpdate().process();
	}

	/**
	 * 初始化日志和Spring，检查升级，然后启动主程序
	 */
	public void process() {
		// Logging must be configured before the later steps log, and startFrame must run last
		// because it ends the JVM; checkUpdate's result is ignored, so the client starts whether
		// or not the update succeeded.
		System.out.println("[版本监测]：获取最新版本信息...");
		// 初始化日志参数
		initLogger();
		// 初始化Spring上下文
		initSpring();
		// 此步做升级处理
		checkUpdate();
		// 启动主程序
		startFrame();

	}

	/**
	 * 初始化日志
	 */
	public void initLogger() {
		try {
			String str = uFile.read(_ROOT + Constant.FILE_SEPARATOR + "conf" + Constant.FILE_SEPARATOR + _cfgname);
			jparam = JSONObject.fromObject(str);
			// optString returns an empty string for a missing key, so each blank setting below
			// falls back to a default.
			String log_type = jparam.optString(Constant.PROP_log_type); // 日志类型
			String log_level = jparam.optString(Constant.PROP_log_level); // 日志输出级别
			String log_days = jparam.optString(Constant.PROP_log_days); // 保留日志时间
			String log_maxsize = jparam.optString(Constant.PROP_log_maxsize); // 文件大小
			String log_maxindex = jparam.optString(Constant.PROP_log_maxindex);// 日志文件的回卷数
			String log_out_console = jparam.optString(Constant.PROP_log_out_console);// 日志是否输出到控制台
			if (null == log_type || "".equals(log_type)) {
				log_type = "1";
			}
			if (null == log_level || "".equals(log_level)) {
				log_level = "1";
			}
			if (null == log_days || "".equals(log_days)) {
				log_days = "7"; // 默认7天自动回卷
			}
			if (null == log_maxsize || "".equals(log_maxsize)) {
				log_maxsize = "10240KB"; // 默认10M自动回卷
			}
			if (null == log_maxindex || "".equals(log_maxindex)) {
				log_maxindex = "30"; // 日志文件的回卷数 默认30个备份文件
			}
			if (null == log_out_console || "".equals(log_out_console)) {
				log_out_console = "1";
			}
			String log_root = _ROOT + Constant.FILE_SEPARATOR + "log";
			// Log output goes to the log folder under the root, e.g. C:\app\log\wdk.log.
			uLogger.initLogger(log_type, log_level, log_root, "wdk.log", log_days, log_maxsize, log_maxindex,
					log_out_console);
			// http连接相关日志只输出错误级别
			uLogger.setLevel("org.apache.http.impl.conn.PoolingHttpClientConnectionManager", Level.ERROR);
			uLogger.setLevel("org.apache.http.wire", Level.ERROR);
			logger.info("【RETAIL】-【系统启动】：日志参数初始化成功...");
		} catch (Exception e) {
			logger.errorWithNoException("【RETAIL】-【系统启动】：日志参数初始化失败...");
			// Rethrown so process stops before Spring loads; no update check runs without logging.
			throw e;
		}
	}

	/**
	 * 升级处理
	 * 
	 * @return
	 */
	private boolean checkUpdate() {
		// 是否成功
		boolean isSuccess = false;
		// 读取本地配置
		String str = uFile.read(_ROOT + Constant.FILE_SEPARATOR + "conf" + Constant.FILE_SEPARATOR + _cfgname);
		// This local shadows the jparam field and holds a fresh parse of the same conf\client
		// file.
		JSONObject jparam = JSONObject.fromObject(str);
		// 最新版本接口地址
		serverurl = jparam.optString("serverurl");
		// 本地版本号
		String local_version = jparam.optString("client_version");
		// 设备唯一标识
		String device_id = jparam.optString("cisdeviceid");
		// 读取设备的syscode
		String syscode = jparam.optString("cissyscode");
		// 读取设备的factorycode
		String factorycode = jparam.optString("cisfactorycode");
		// 读取设备的devicetypecode
		String devicetypecode = jparam.optString("cisdevicetypecode");
		// 平台的server_type
		String CISServerType = jparam.optString("cisservertype");
		// 云平台的IP或域名
		String CISServerIP = jparam.optString("cisserverip");
		// 云平台的服务端口
		String CISServerPort = jparam.optString("cisserverport");
		// 云平台的服务名
		String CISServerName = jparam.optString("cisservername");
		if (StringUtils.isBlank(CISServerType)) {
			CISServerType = "http";
		}
		String url;
		if ("80".equals(CISServerPort)) {
			url = CISServerType + "://" + CISServerIP + "/" + CISServerName + "/cis/process";
		} else {
			url = CISServerType + "://" + CISServerIP
					+ (StringUtils.isNotBlank(CISServerPort) ? (":" + CISServerPort) : "") + "/" + CISServerName
					+ "/cis/process";
		}
		try {
			// 设置业务参数
			Hashtable<String, Object> businessmsg = new Hashtable<String, Object>();
			businessmsg.put("deviceid", device_id);
			businessmsg.put("current_version", local_version);
			businessmsg.put("is_start_version", "1");
			businessmsg.put("page_no", "1");
			businessmsg.put("page_size", "99");
			businessmsg.put("orderby", "release_time");
			// Never null, because getLastLoginCustId returns an empty string on any miss; a
			// Hashtable rejects null values.
			businessmsg.put("cust_uuid", getLastLoginCustId());
			// 发送结果request
			RestTemplate restTemplate = new RestTemplate();
			// 参数请求头
			HttpHeaders headers = new HttpHeaders();
			// The form is sent URL-encoded, and any response media type is accepted because the
			// body is read as a plain string.
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			headers.setAccept(Collections.singletonList(MediaType.ALL));
			// 参数
			MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
			// 请求头
			form.add("head", syscode + factorycode + devicetypecode + "3G58");
			// 业务参数
			form.add("businessmsg", hashTable2String(businessmsg));
			// 签名
			String inputString = syscode + factorycode + devicetypecode + "3G58" + hashTable2String(businessmsg);
			// The signature is the lowercase hex MD5 of head, business JSON and device secret; the
			// same unchanged table is serialized twice, so the signed JSON matches the JSON that
			// is sent.
			form.add("sign", md5(inputString + devicesecret));
			// 请求结构生成
			HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<MultiValueMap<String, Object>>(form,
					headers);
			// 发送请求

			ResponseEntity<String> result = restTemplate.postForEntity(url, entity, String.class);
			JSONObject body = JSONObject.fromObject(result.getBody());
			if (Objects.isNull(body)) {
				isSuccess = false;
			} else {
				// A missing ALInfoError object or Sucess key throws JSONException, which the catch
				// below turns into a warning and a false result.
				isSuccess = "1".equals(body.getJSONObject("ALInfoError").getString("Sucess"));
				if (isSuccess) {
					remote_versions = body.getJSONArray("version_infos");
					System.out.println(remote_versions);
				}
			}

			// isSuccess is overwritten by UpdateProcess's result, so a fetch that returned
			// versions counts only if the update itself succeeds; an empty list leaves the fetch
			// result as the return value.
			if (remote_versions.size() > 0) {
				// 初始化升级流程
				UpdateProcess process = new UpdateProcess(remote_versions);
				// 执行升级流程
				isSuccess = process.update();
			}
		} catch (RestClientException | JSONException e) {
			// Only REST and JSON failures are caught here; any other exception leaves checkUpdate
			// and process.
			logger.warn("升级失败，异常详情为... " + e.getMessage());
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * 获取上一次登录用户的cust_uuid
	 * 
	 * @return
	 */
	private String getLastLoginCustId() {
		// Looks up the last login name in RTL_PARAMETER, then that name's cust_uuid in
		// RTL_ACCOUNT, using the first row of each query; a missing row or any exception gives an
		// empty string.
		String cust_uuid = null;
		try {
			ArrayList<HashMap<String, Object>> para_infos = DBUtil
					.query("select * from RTL_PARAMETER where para_code = 'last_login_name'");
			if (para_infos == null || para_infos.isEmpty()) {
				return "";
			}
			// String.valueOf turns a null column value into the text null, which is then used as
			// the login name.
			String login_name = String.valueOf(para_infos.get(0).get("para_value"));
			ArrayList<Object> param = new ArrayList<>();
			param.add(login_name);
			ArrayList<HashMap<String, Object>> account_infos = DBUtil
					.query("select cust_uuid from RTL_ACCOUNT where login_name = ?", param);
			if (account_infos == null || account_infos.isEmpty()) {
				return "";
			}
			cust_uuid = String.valueOf(account_infos.get(0).get("cust_uuid"));
		} catch (Exception e) {
			cust_uuid = "";
		}
		return cust_uuid;
	}

	/**
	 * 启动主体进程
	 */
	private void startFrame() {
		System.out.println("启动主程序...");
		// Keeps the drive prefix so cmd switches drive before cd: with _ROOT C:\app the command is
		// C: && cd C:\app && start_client; a root without a colon gives an empty prefix.
		String cmd0 = _ROOT.substring(0, _ROOT.indexOf(":") + 1);
		String cmd1 = "cd " + _ROOT;
		String cmd2 = "start_client";
		String cmd = cmd0 + " && " + cmd1 + " && " + cmd2;
		System.out.println(cmd);
		// System.exit follows runCMD, so control does not return to process once the command has
		// run.
		uCMD.runCMD(cmd);
		// 退出程序
		System.exit(0);
	}

	/**
	 * 初始化Spring上下文
	 */
	public void initSpring() {
		logger.debug("【RETAIL】-【服务扫描】：加载Spring...");
		// Loads bean definitions from app.xml on the classpath; a failure here throws before
		// checkUpdate runs.
		ctx = new ClassPathXmlApplicationContext("classpath:app.xml");
		logger.debug("【RETAIL】-【服务扫描】：Spring加载成功...");
	}

	/**
	 * Returns null if called before initSpring.
	 */
	public static ApplicationContext getSpringContext() {
		return ctx;
	}

	/**
	 * hashTable转json字符串
	 * 
	 * @param table
	 * @return
	 */
	private String hashTable2String(Hashtable table) {
		// Copies each key and value of the table into a JSON object and returns its text; each
		// value's class name is logged at debug level, String values are stored through toString
		// and every other type is stored as the object itself for JSONObject.put to convert.
		JSONObject jsonObject = new JSONObject();
		Enumeration enu = table.keys();
		while (enu.hasMoreElements()) {
			Object key = enu.nextElement();
			String name = key.toString();
			String type = table.get(key).getClass().getName();
			logger.debug("业务参数" + name + ":" + table.get(key).toString() + "[" + type + "]");
			if ("java.lang.String".equals(type)) {
				jsonObject.put(name, table.get(key).toString());
			} else if ("java.util.ArrayList".equals(type)) {
				jsonObject.put(name, table.get(key));
			} else if ("[Ljava.lang.String;".equals(type)) {
				jsonObject.put(name, table.get(key));
			} else if ("net.sf.json.JSONObject".equals(type)) {
				jsonObject.put(name, table.get(key));
			} else {
				jsonObject.put(name, table.get(key));
			}
		}
		return jsonObject.toString();
	}

	/**
	 * MD5摘要
	 * 
	 * @param inStr
	 * @return
	 */
	private static String md5(String inStr) {
		MessageDigest md5 = null;
		try {
			// If no MD5 provider is available, an empty signature is returned.
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			return "";
		}

		char[] charArray = inStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			// Each char is narrowed to its low 8 bits, so only characters up to U+00FF hash as
			// their own byte value; others lose their high byte.
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md5.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking turns the signed byte into 0 to 255; byte -1 becomes 255 and prints as ff.
			int val = (md5Bytes[i]) & 0xff;
			// Values below 16 get a leading zero, so 10 prints as 0a and the result is always 32
			// hex characters.
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

}
