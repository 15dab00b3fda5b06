/*
 * Exercises DBUtil against a fresh temp root, creating the RTL_ACCOUNT table before each test. One
 * test round-trips a parameterized insert and query; the other checks the failure values returned
 * for a missing table.
 */
package com.torrivex.eap.retail.update.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrivex.eap.retail.update.TestRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestRoot.create(tmp, 8090);
		DBUtil.execute("create table RTL_ACCOUNT (LOGIN_NAME varchar(64), CUST_UUID varchar(64))");
	}

	@Test
	public void executeWithParametersThenQueryGivesTheRow() {
		ArrayList<Object> param = new ArrayList<Object>(Arrays.asList("cashier01", "c0001"));
		// execute returns the number of affected rows, 1 here, and fills the ? placeholders from
		// the list in order.
		assertEquals(1, DBUtil.execute("insert into RTL_ACCOUNT values (?, ?)", param));

		ArrayList<HashMap<String, Object>> rows = DBUtil.query("select * from RTL_ACCOUNT where login_name = ?",
				new ArrayList<Object>(Arrays.asList("cashier01")));
		assertEquals(1, rows.size());
		// Each row is a map keyed by lowercase column names, even though the table declares
		// LOGIN_NAME and CUST_UUID in upper case.
		assertEquals("c0001", rows.get(0).get("cust_uuid"));
		assertEquals("cashier01", rows.get(0).get("login_name"));
		// A query that matches no rows returns an empty list rather than null.
		assertTrue(DBUtil.query("select * from RTL_ACCOUNT where login_name = 'nobody'").isEmpty());
	}

	@Test
	public void failingStatementGivesMinusTwoAndNull() {
		// Failure is reported by return value rather than an exception: execute gives -2 and query
		// gives null.
		assertEquals(-2, DBUtil.execute("insert into RTL_MISSING values (1)"));
		assertNull(DBUtil.query("select * from RTL_MISSING"));
	}
}
