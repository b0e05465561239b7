// Stand-in for FTM's com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer: loads the codes of the
// pseudo-constants from the database (here PaymentMessageTypeId, from PAYMENT_MESSAGE_TYPE).
package com.ibm.icpcs.utilities.dataobj;

import com.ibm.icpcs.utilities.database.DatabaseManagerException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AbstractCodeInitializer {

	public void init(Connection conn, Object schema) throws DatabaseManagerException {
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT ID, NAME FROM PAYMENT_MESSAGE_TYPE")) {
			while (rs.next()) {
				PaymentMessageTypeId.CODES.put(rs.getString("NAME"), new PaymentMessageTypeId(rs.getShort("ID")));
			}
		} catch (SQLException e) {
			throw new DatabaseManagerException(e.getMessage(), e);
		}
	}
}
