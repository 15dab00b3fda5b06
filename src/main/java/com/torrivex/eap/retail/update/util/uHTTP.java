/*
 * Posts the entries of a JSON object as a UTF-8 url-encoded form and streams a 200 reply body into
 * a local file, creating the file's parent folders first. Any other status, or an IO error, is
 * logged as a warning and gives false.
 */
package com.torrivex.eap.retail.update.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP公共函数
 * 
 */
public class uHTTP {

	private static uLogger logger = new uLogger(uHTTP.class.getName());

	/**
	 * 以表单提交参数，下载文件
	 * 
	 * @param url
	 * @param param 表单参数
	 * @param filepath 保存路径
	 * @return 返回200并保存成功时为true
	 */
	public static boolean download(String url, JSONObject param, String filepath) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (Object key : param.keySet()) {
			// optString turns each value into text; for example {"file_id":"1.0.1"} is sent as
			// file_id=1.0.1 in the form body.
			form.add(new BasicNameValuePair(key.toString(), param.optString(key.toString())));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		// Try-with-resources closes the response and then the client when the block exits, whether
		// it returns or throws.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				logger.warn("文件下载失败:" + url + " " + param + " HTTP " + status);
				return false;
			}
			File file = new File(uFile.toLocalPath(filepath));
			// Folders are created only after a 200 status, so a rejected request leaves no new
			// directories behind.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				response.getEntity().writeTo(out);
			}
			return true;
		} catch (IOException e) {
			logger.warn("文件下载失败:" + url + " " + param + " " + e.getMessage());
			return false;
		}
	}
}
