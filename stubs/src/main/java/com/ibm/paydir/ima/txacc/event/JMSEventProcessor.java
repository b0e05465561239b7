// Stand-in for FTM's com.ibm.paydir.ima.txacc.event.JMSEventProcessor, which sends FTM's events to an
// IBM MQ queue. No queue manager is here: testConnection() checks the configuration, and each message
// is recorded in the JMS_MESSAGE table with the queue manager and send queue of the configuration.
package com.ibm.paydir.ima.txacc.event;

import com.ibm.fxh.action.DBHelper;
import com.ibm.paydir.appbridge.AppBridgeException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class JMSEventProcessor {

	private final String sourceId;
	private final Properties config;

	public JMSEventProcessor(String clientName, String sourceId, String destinationId, Properties config,
			Integer replyTimeout) {
		this.sourceId = sourceId;
		this.config = config;
	}

	public void testConnection() throws AppBridgeException {
		for (String key : new String[] { "jmsQmgrName", "jmsQmgrHostname", "jmsQmgrChannel", "jmsSendQueue" }) {
			if (config.getProperty(key, "").trim().isEmpty()) {
				throw new AppBridgeException("JMS configuration has no " + key, null);
			}
		}
		try {
			Integer.parseInt(config.getProperty("jmsQmgrPort"));
		} catch (NumberFormatException e) {
			throw new AppBridgeException("JMS configuration has no valid jmsQmgrPort", e);
		}
	}

	void send(String message) throws EventManagerException {
		try (PreparedStatement stmt = DBHelper.connection().prepareStatement(
				"INSERT INTO JMS_MESSAGE (QUEUE_MANAGER, QUEUE, SOURCE_ID, BODY) VALUES (?, ?, ?, ?)")) {
			stmt.setString(1, config.getProperty("jmsQmgrName"));
			stmt.setString(2, config.getProperty("jmsSendQueue"));
			stmt.setString(3, sourceId);
			stmt.setString(4, message);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new EventManagerException(e.getMessage(), e);
		}
	}
}
