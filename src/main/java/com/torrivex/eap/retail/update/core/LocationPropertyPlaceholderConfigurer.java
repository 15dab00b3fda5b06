/*
 * Builds the properties for Spring placeholder resolution from a list of property files, and
 * forces db.url to a SQLite file at db/retail.db under the application root, whatever the files
 * contain.
 */
package com.torrivex.eap.retail.update.core;

import com.torrivex.eap.retail.update.RetailUpdate;
import com.torrivex.eap.retail.update.util.uFile;
import com.torrivex.eap.retail.update.util.uPropeReader;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class LocationPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    /** 读取配置文件并统一设置数据库地址 **/
	public void setLocations(List<String> locations){

	    String db_url = "jdbc:sqlite:" + uFile.toLocalPath(RetailUpdate._ROOT + "/db/retail.db");
        System.out.println("db_url="+db_url);

		Properties properties = new Properties();
		for(String propFile : locations){
			HashMap<String,String> map = uPropeReader.readAll(propFile);

			// This is set inside the loop, so each file's own db.url is replaced; for other keys,
			// a later file overwrites the same key from an earlier one through putAll.
			map.put("db.url",db_url);

			properties.putAll(map);

		}
		this.setProperties(properties);
	}
}
