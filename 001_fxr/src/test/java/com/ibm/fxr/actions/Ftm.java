package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbElement;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.action.DBHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** What the action tests do as FTM: seed and read the stand-in database, run an action on a transition. */
final class Ftm {

	/**
	 * Binds the parameters in order from index 1 and returns the updated row count.
	 */
	static int sql(String sql, Object... params) throws Exception {
		try (PreparedStatement stmt = DBHelper.connection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		}
	}

	/** The rows of a query, each as its columns joined by '|'. */
	static List<String> rows(String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement stmt = DBHelper.connection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						// A SQL NULL comes back from getString as null, which append writes as the
						// text "null"; expected rows in the tests rely on that.
						row.append(c > 1 ? "|" : "").append(rs.getString(c));
					}
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}

	/**
	 * Deletes before inserting, so a test can set a key whatever an earlier test left under it.
	 */
	static void value(String category, String key, String value) throws Exception {
		sql("DELETE FROM VALUE WHERE CATEGORY = ? AND KEY = ?", category, key);
		sql("INSERT INTO VALUE (CATEGORY, KEY, VALUE) VALUES (?, ?, ?)", category, key, value);
	}

	/** Runs the action on one object (the XML of its fields) with the REnv context given. */
	static MbElement run(ActionInstance action, String obj, String context) throws Exception {
		// An action without parameters gets an empty PARAM element.
		return run(action, "", obj, context);
	}

	/** Runs the action with its parameters (the XML of the ACTION/PARAM children). */
	static MbElement run(ActionInstance action, String params, String obj, String context) throws Exception {
		// REnv is returned so a test can read what the action wrote into it.
		MbElement rEnv = MbElement.parse("<REnv><A_DoChecks><Chks><MandOpt>M</MandOpt></Chks></A_DoChecks><Context>"
				+ context + "</Context></REnv>");
		// The object text goes between OBJ tags, so a test passes several objects by joining them
		// with "</OBJ><OBJ>".
		action.run(MbElement.parse("<Transition><ACTION>" + action.getClass().getSimpleName() + "<PARAM>" + params
				+ "</PARAM></ACTION><OBJ>" + obj + "</OBJ></Transition>"), rEnv);
		return rEnv;
	}

	/** The events raised for the transaction: name and context lines. */
	static List<String> events(long id) throws Exception {
		// The newline after the id keeps TRANSACTION=120 from matching TRANSACTION=1205; newlines
		// become spaces, so expected lines end in a space.
		return rows("SELECT NAME, REPLACE(CONTEXT, CHAR(10), ' ') FROM EVENT WHERE CONTEXT LIKE ? ORDER BY ID",
				"%TRANSACTION=" + id + "\n%");
	}
}
