// Stand-in for FTM's participant directory Address: a row of PD_ADDRESS.
package com.ibm.fxh.participantdirectory.database.objects;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class Address {

	private final Map<String, String> row = new HashMap<>();

	public Address(ResultSet rs) throws SQLException {
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			row.put(rs.getMetaData().getColumnName(i), rs.getString(i));
		}
	}

	private String get(String column) {
		return row.get(column);
	}

	public String getAddress1() {
		return get("ADDRESS1");
	}

	public String getAddress2() {
		return get("ADDRESS2");
	}

	public String getAddress3() {
		return get("ADDRESS3");
	}

	public String getCity() {
		return get("CITY");
	}

	public String getState() {
		return get("STATE");
	}

	public String getZipcode() {
		return get("ZIPCODE");
	}

	public String getCountry() {
		return get("COUNTRY");
	}
}
