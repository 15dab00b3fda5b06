package com.torrivex.eap.retail.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrivex.eap.retail.update.util.DBUtil;
import com.torrivex.eap.retail.update.util.uFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetailUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startLogsToRootAndOpensItsDatabase() throws Exception {
		File root = TestRoot.create(tmp, 8090);

		assertTrue(uFile.read(new File(root, "log/wdk.log")).contains("日志参数初始化成功"));
		assertEquals(0, DBUtil.execute("create table RTL_START (id integer)"));
		assertTrue(new File(root, "db/retail.db").length() > 0);
	}
}
