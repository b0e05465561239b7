// Stand-in for FTM's com.ibm.fxh.event.RaisedEvent: an event an action raises. raise() records it in
// the EVENT table with its severity, priority and context ("KEY=value" lines of the values set).
package com.ibm.fxh.event;

import com.ibm.broker.plugin.MbException;
import com.ibm.fxh.action.DBHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class RaisedEvent {

	private final String name;
	private String severity;
	private String priority;
	private final Map<String, String> context = new LinkedHashMap<>();

	public RaisedEvent(String name) {
		this.name = name;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void addContext(String key, String value) {
		context.put(key, value);
	}

	public void raise() throws MbException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : context.entrySet()) {
			if (entry.getValue() != null) {
				text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
			}
		}
		context.clear();
		try (PreparedStatement stmt = DBHelper.connection()
				.prepareStatement("INSERT INTO EVENT (NAME, SEVERITY, PRIORITY, CONTEXT) VALUES (?, ?, ?, ?)")) {
			stmt.setString(1, name);
			stmt.setString(2, severity);
			stmt.setString(3, priority);
			stmt.setString(4, text.toString());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new MbException("cannot raise " + name + ": " + e.getMessage());
		}
	}
}
