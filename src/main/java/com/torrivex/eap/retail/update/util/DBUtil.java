/*
 * Provides static JDBC helpers over the DataSource bean named retailds, taken from the Spring
 * context: getConnection fetches a connection, execute runs update statements and reports the row
 * count, and query runs selects and turns each row into a map. Each execute or query call opens
 * its own connection with auto-commit on, binds any positional parameters in list order, and
 * closes its resources in finally, so no transaction spans two calls. Failures come back as return
 * values (-2 from execute, null from query) rather than exceptions. GetUUID makes random ids
 * without hyphens, and main sets up Spring before running a sample query.
 */
package com.torrivex.eap.retail.update.util;

import com.torrivex.eap.retail.update.RetailUpdate;
import com.torrivex.eap.retail.update.core.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.sql.DataSource;

import net.sf.json.JSONArray;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * 数据库公共函数
 * 
 */
public class DBUtil {
	
	private static uLogger logger = new uLogger(DBUtil.class.getName());

	/**
	 * 获取数据库连接
	 * 
	 * @return 数据库连接，获取失败时为null
	 */
	public static Connection getConnection() {
		//实际使用的是Spring连接池中的数据库连接
		Connection conn = null;
		// Any failure, including a missing bean or a bean that is not a DataSource, is only
		// logged, so callers must expect null.
		try {
			DataSource dataSource = (DataSource) SpringContext.getBean("retailds");
			conn = DataSourceUtils.getConnection(dataSource);
		} catch (Exception e) {
			e.printStackTrace();
			logger.errorWithNoException("不能获得Spring连接池中的数据库连接:" + e.toString());
		}

		return conn;
	}

	/**
	 * 执行修改删除
	 * 
	 * @param sql
	 * @return
	 */
	public static int execute(String sql) {
		return execute(sql, null);
	}
	
	/**
	 * 执行修改删除
	 * 
	 * @param sql
	 * @return
	 */
	public static int execute(String sql, ArrayList<Object> param) {
		int ret = -1;
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			// A null connection makes setAutoCommit throw, which is caught below and turned into
			// -2.
			conn = getConnection();
			// With auto-commit on, each statement is committed as soon as it runs, so there is no
			// rollback path.
			conn.setAutoCommit(true);
			stmt = conn.prepareStatement(sql);

			// Parameters bind to placeholders 1..n in list order; a null list binds nothing, so
			// the SQL must then contain no placeholders.
			for (int i = 0; param != null && i < param.size(); i++) {
				stmt.setObject(i + 1, param.get(i));
			}

			// The update count, for example 3 when three rows change, is what the caller receives.
			ret = stmt.executeUpdate();
		} catch (Exception e) {
			// -2 marks any failure and stays apart from valid counts, which are 0 or more.
			ret = -2;
			logger.warn("数据库执行错误....................." + e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				logger.warn("数据库关闭错误....................." + e.getMessage());

			}

			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.warn("数据库关闭错误....................." + e.getMessage());
			}

			stmt = null;
			conn = null;
		}
		return ret;
	}

	/**
	 * 执行查询sql
	 * 
	 * @param sql
	 * @return
	 */
	public static ArrayList<HashMap<String, Object>> query(String sql) {
		return query(sql, null);
	}
	
	/**
	 * 执行查询sql
	 * 
	 * @param sql
	 * @return
	 */
	public static ArrayList<HashMap<String, Object>> query(String sql, ArrayList<Object> param) {
		ResultSet rs_query = null;
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(true);
			stmt = conn.prepareStatement(sql);

			for (int i = 0; param != null && i < param.size(); i++) {
				stmt.setObject(i + 1, param.get(i));
			}

			rs_query = stmt.executeQuery();
			
			// A result with rows is positioned before its first row, so isBeforeFirst is true;
			// with no rows, JDBC reports both checks false and an empty list is returned.
			if (rs_query.isAfterLast() || rs_query.isBeforeFirst()) {
				return RsToList(rs_query);
			} else {
				return new ArrayList<HashMap<String, Object>>();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// null signals failure, unlike the empty list returned for no rows, so callers must
			// test for both.
			return null;
		} finally {
			try {
				if (rs_query != null)
					rs_query.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			stmt = null;
			rs_query = null;
			conn = null;
		}
	}

	/**
	 * Reads every remaining row into a map keyed by lower-cased column name; for example, a column
	 * CREATE_TIME holding a Timestamp becomes key create_time with its string form. Columns whose
	 * names match after lower-casing overwrite each other, and on SQLException the rows read so
	 * far are returned.
	 */
	private static ArrayList<HashMap<String, Object>> RsToList(ResultSet rs) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		try {
			ResultSetMetaData md = rs.getMetaData();
			int num = md.getColumnCount();
			while (rs.next()) {
				HashMap<String, Object> mapOfColValues = new HashMap<String, Object>(
						num);
				for (int i = 1; i <= num; i++) {
					Object value = rs.getObject(i);
					if (value instanceof Timestamp) {
						mapOfColValues.put(md.getColumnName(i).toLowerCase(),
								value.toString());
					} else {
						mapOfColValues.put(md.getColumnName(i).toLowerCase(),
								value);
					}
				}
				rows.add(mapOfColValues);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}

	public static String GetUUID() {
		// The 36-character UUID text has hyphens at indexes 8, 13, 18 and 23; joining the five
		// segments around them leaves 32 hex characters.
		String s = UUID.randomUUID().toString();
		// 去掉“-”符号
		return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18)
				+ s.substring(19, 23) + s.substring(24);
	}

	/**
	 * Starts Spring for the retailds bean, then prints sqlite_master rows as JSON.
	 */
	public static void main(String[] args) {
		new RetailUpdate().initSpring();
		ArrayList<HashMap<String, Object>> rs = DBUtil
				.query("select * from sqlite_master");
		System.out.println(JSONArray.fromObject(rs).toString());
	}
}
