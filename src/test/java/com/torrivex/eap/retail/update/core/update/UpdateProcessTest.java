/*
 * Runs the update pipeline end to end against update_server.py, which is started once for the
 * whole class on a free port. Each test builds a fresh root with TestRoot.create. The tests then
 * check the client version in conf/client, the deployed files, the account row for the last login
 * name, and the packages kept in the monthly download folder.
 */
package com.torrivex.eap.retail.update.core.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrivex.eap.retail.update.RetailUpdate;
import com.torrivex.eap.retail.update.TestRoot;
import com.torrivex.eap.retail.update.util.DBUtil;
import com.torrivex.eap.retail.update.util.RetailUtil;
import com.torrivex.eap.retail.update.util.uFile;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateProcessTest {

	private static int port;
	private static Process server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		port = TestRoot.freePort();
		server = TestRoot.startServer(port);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static String clientVersion(File root) {
		// Reads client_version from the JSON text of conf/client; the tests expect the update
		// pipeline to raise this value after a successful deployment.
		return JSONObject.fromObject(uFile.read(new File(root, "conf/client"))).optString("client_version");
	}

	private static String lastLoginCustUuid() {
		// Joins the accounts with the parameter row whose para_code is last_login_name and takes
		// cust_uuid from the first matching row. String.valueOf turns a null column into the text
		// "null".
		return String.valueOf(DBUtil.query("select a.cust_uuid from RTL_ACCOUNT a, RTL_PARAMETER p"
				+ " where p.para_code = 'last_login_name' and a.login_name = p.para_value").get(0).get("cust_uuid"));
	}

	@Test
	public void checkUpdateDeploysEachNewerVersion() throws Exception {
		File root = TestRoot.create(tmp, port);
		Method checkUpdate = RetailUpdate.class.getDeclaredMethod("checkUpdate");
		checkUpdate.setAccessible(true);

		// Starting from client version 1.0.0, the test expects 1.0.1.zip and 1.0.2.zip to be
		// downloaded and the client to finish at 1.0.2.
		assertEquals(true, checkUpdate.invoke(new RetailUpdate()));

		assertEquals("1.0.2", clientVersion(root));
		assertTrue(new File(root, "start_client").isFile());
		assertTrue(new File(root, "dependency.txt").isFile());
		assertTrue(uFile.read(new File(root, "resource/notice.txt")).contains("version 1.0.2"));
		assertEquals("c2b1e4f3a5c6478899b0c1d2e3f4a502", lastLoginCustUuid());
		File download = new File(root, "download/" + RetailUtil.getMonth());
		assertTrue(new File(download, "1.0.1.zip").isFile());
		assertTrue(new File(download, "1.0.2.zip").isFile());
	}

	@Test
	public void wrongMd5StopsTheUpdate() throws Exception {
		File root = TestRoot.create(tmp, port);
		// UpdateProcess is used here without going through checkUpdate, so the test sets the
		// server URL itself.
		RetailUpdate.serverurl = "http://127.0.0.1:" + port + "/retail";
		JSONObject version = new JSONObject();
		version.put("version_name", "1.0.1");
		version.put("file_id", "1.0.1");
		// The test expects this file_md to fail the check, so update returns false and
		// client_version stays at 1.0.0.
		version.put("file_md", "00000000000000000000000000000000");
		version.put("file_size", "973");
		JSONArray versions = new JSONArray();
		versions.add(version);

		assertFalse(new UpdateProcess(versions).update());
		assertEquals("1.0.0", clientVersion(root));
	}

	@Test
	public void resourceAndDatabaseProcessesDeployTheirPart() throws Exception {
		File root = TestRoot.create(tmp, port);
		RetailUpdate.serverurl = "http://127.0.0.1:" + port + "/retail";

		// Only the resource and database steps are run for 1.0.2, without the program files, and
		// each step must report true.
		assertTrue(new UpdateResourceProcess().start("1.0.2"));
		assertTrue(uFile.read(new File(root, "resource/notice.txt")).contains("version 1.0.2"));
		assertTrue(new UpdateDatabaseProcess().start("1.0.2"));
		assertEquals("c2b1e4f3a5c6478899b0c1d2e3f4a502", lastLoginCustUuid());
	}

	@Test
	public void failingScriptStatementMakesExecuteSqlFalse() throws Exception {
		TestRoot.create(tmp, port);
		File scripts = tmp.newFolder("database");
		// The first statement creates RTL_OK and the second inserts into a table that does not
		// exist. The test expects executeSql to return false and RTL_OK to exist but hold no rows;
		// a missing table would make query return null.
		Files.write(new File(scripts, "bad.sql").toPath(),
				"create table RTL_OK (id integer);\ninsert into RTL_MISSING values (1);\n".getBytes(StandardCharsets.UTF_8));

		assertFalse(UpdateProcess.executeSql(scripts.getPath()));
		assertTrue(DBUtil.query("select * from RTL_OK").isEmpty());
	}
}
