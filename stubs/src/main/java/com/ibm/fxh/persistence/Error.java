// Stand-in for FTM's com.ibm.fxh.persistence.Error: a row of ERROR, an error logged on an object.
package com.ibm.fxh.persistence;

import com.ibm.fxh.action.DBHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Error {

	private ObjId objId;
	private String type;
	private String code;
	private String description;

	public void setOBJ_ID(ObjId objId) {
		this.objId = objId;
	}

	public void setTYPE(String type) {
		this.type = type;
	}

	public void setCODE(String code) {
		this.code = code;
	}

	public void setDESCRIPTION(String description) {
		this.description = description;
	}

	void create() throws SQLException {
		try (PreparedStatement stmt = DBHelper.connection()
				.prepareStatement("INSERT INTO ERROR (OBJ_ID, TYPE, CODE, DESCRIPTION) VALUES (?, ?, ?, ?)")) {
			stmt.setLong(1, objId.id);
			stmt.setString(2, type);
			stmt.setString(3, code);
			stmt.setString(4, description);
			stmt.executeUpdate();
		}
	}
}
