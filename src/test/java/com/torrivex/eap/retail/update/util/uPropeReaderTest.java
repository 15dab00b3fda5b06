/*
 * Reads db.properties from the classpath both by base name and by full file name. A second test
 * writes a map to a new properties file, reads it back, and then deletes that file.
 */
package com.torrivex.eap.retail.update.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;

public class uPropeReaderTest {

	@Test
	public void readsDbProperties() {
		assertEquals("org.sqlite.JDBC", uPropeReader.read("db", "db.driver"));
		assertEquals("log/wdk.log", uPropeReader.readAll("db.properties").get("logfile"));
	}

	@Test
	public void writeThenRead() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("last_login_name", "cashier01");
		assertTrue(uPropeReader.write("retail_write_test", map));
		try {
			assertEquals("cashier01", uPropeReader.read("retail_write_test", "last_login_name"));
		} finally {
			// The written file is located as a classpath resource and deleted in finally, so the
			// next run starts without it.
			new File(uPropeReader.class.getResource("/retail_write_test.properties").toURI()).delete();
		}
	}
}
