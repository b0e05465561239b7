// Stand-in for FTM's com.ibm.fxh.txacc.utilities.RetryAPI: puts a transaction into FTM's retry protocol
// and takes it out. Each call is recorded in the RETRY table and its payment update is published
// through the EventManager.
package com.ibm.fxh.txacc.utilities;

import com.ibm.ftm.base.database.exceptions.RetryException;
import com.ibm.ftm.base.util.database.id.PaymentSchemeId;
import com.ibm.ftm.base.util.database.id.TransactionId;
import com.ibm.icpcs.utilities.database.id.IdFactory;
import com.ibm.icpcs.utilities.dataobj.UOW;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.event.EventManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class RetryAPI {

	public void retryProtocol(Connection conn, TransactionId id, PaymentSchemeId scheme, String category,
			String reasonCode, int seconds, PaymentUpdateBean update, String description) throws RetryException {
		record(conn, id, "START", scheme.toString(), category, reasonCode, seconds, null, update, description);
	}

	public void exitRetryProtocol(Connection conn, TransactionId id, String category, String status,
			PaymentUpdateBean update, String description) throws RetryException {
		record(conn, id, "EXIT", null, category, null, null, status, update, description);
	}

	private void record(Connection conn, TransactionId id, String call, String scheme, String category,
			String reasonCode, Integer seconds, String status, PaymentUpdateBean update, String description)
			throws RetryException {
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO RETRY (OBJ_ID, CALL, SCHEME, CATEGORY, "
				+ "REASON_CODE, SECONDS, STATUS, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			Object[] params = { id.getIdentifier(), call, scheme, category, reasonCode, seconds, status, description };
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
			EventManager.publish("RetryAPI", new UOW(IdFactory.createBaseObjectId(id.getIdentifier())), update);
		} catch (Exception e) {
			throw new RetryException("cannot record retry " + call + ": " + e.getMessage(), e);
		}
	}
}
