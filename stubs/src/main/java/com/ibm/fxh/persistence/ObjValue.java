// Stand-in for FTM's com.ibm.fxh.persistence.ObjValue: a row of OBJ_VALUE, a value kept on an object.
package com.ibm.fxh.persistence;

import com.ibm.fxh.action.DBHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ObjValue {

	private ObjId objId;
	private String category;
	private String key;
	private String smallValue;

	public ObjValue() {
	}

	public ObjValue(ObjId objId, String category, String key, String smallValue) {
		this.objId = objId;
		this.category = category;
		this.key = key;
		this.smallValue = smallValue;
	}

	public void setOBJ_ID(ObjId objId) {
		this.objId = objId;
	}

	public void setCATEGORY(String category) {
		this.category = category;
	}

	public void setKEY(String key) {
		this.key = key;
	}

	public void setSMALL_VALUE(String smallValue) {
		this.smallValue = smallValue;
	}

	public void create() throws SQLException {
		try (PreparedStatement stmt = DBHelper.connection()
				.prepareStatement("INSERT INTO OBJ_VALUE (OBJ_ID, CATEGORY, KEY, SMALL_VALUE) VALUES (?, ?, ?, ?)")) {
			stmt.setLong(1, objId.id);
			stmt.setString(2, category);
			stmt.setString(3, key);
			stmt.setString(4, smallValue);
			stmt.executeUpdate();
		}
	}
}
