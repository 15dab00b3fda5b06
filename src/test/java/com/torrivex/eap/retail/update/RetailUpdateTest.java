/*
 * Checks startup wiring and the update-check error path against a temporary install root. One test
 * confirms that the log file and the database file are created under that root. The other runs a
 * local HTTP server that answers with an HTML page and expects the private checkUpdate method to
 * return false.
 */
package com.torrivex.eap.retail.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrivex.eap.retail.update.util.DBUtil;
import com.torrivex.eap.retail.update.util.uFile;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
		// A create table statement returns 0. The next assertion expects the database file under
		// the root to exist and to hold content.
		assertEquals(0, DBUtil.execute("create table RTL_START (id integer)"));
		assertTrue(new File(root, "db/retail.db").length() > 0);
	}

	@Test
	public void replyThatIsNotJsonFailsTheCheck() throws Exception {
		// Port 0 lets the system choose a free port; TestRoot.create then writes that port into
		// conf/client.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			TestRoot.create(tmp, server.getAddress().getPort());
			// checkUpdate is private, so the test calls it through reflection after setAccessible.
			Method checkUpdate = RetailUpdate.class.getDeclaredMethod("checkUpdate");
			checkUpdate.setAccessible(true);

			assertEquals(false, checkUpdate.invoke(new RetailUpdate()));
		} finally {
			server.stop(0);
		}
	}
}
