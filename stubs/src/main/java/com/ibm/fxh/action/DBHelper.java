// Stand-in for FTM's database helper of an action (the dbHelper field of ActionInstance) and for DB2:
// one connection to an H2 database in DB2 mode, in memory unless the system property ftm.db.url names
// another. The first connection runs ftm_schema.sql, which creates the FTM tables.
package com.ibm.fxh.action;

import com.ibm.broker.plugin.MbException;
import com.ibm.fxh.profiling.Profile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class DBHelper {

	private static final String DEFAULT_URL = "jdbc:h2:mem:ftm;MODE=DB2;NON_KEYWORDS=KEY,VALUE;DB_CLOSE_DELAY=-1";

	private static Connection connection = null;

	public static synchronized Connection connection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			Connection conn = DriverManager.getConnection(System.getProperty("ftm.db.url", DEFAULT_URL), "ftm", "");
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("RUNSCRIPT FROM 'classpath:/ftm_schema.sql'");
			}
			connection = conn;
		}
		return connection;
	}

	/** Body of the SQL function FTM_TIMESTAMP(): the database's current time. */
	public static Timestamp ftmTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	public Connection getJDBCConnection() throws MbException {
		try {
			return connection();
		} catch (SQLException e) {
			throw new MbException("cannot connect to the FTM database: " + e.getMessage());
		}
	}

	public void traceConnection(Connection conn) {
		Profile.trace("connection " + conn);
	}
}
