// Stand-in for FTM's com.ibm.paydir.ima.txacc.database.services.UpdateServices: applies payment and
// presentment updates to the PAYMENT and PRESENTMENT tables (each value set on the update bean goes to
// the column of its name), records validation checks and the adjustment of a payment update, and
// publishes each update through the EventManager.
package com.ibm.paydir.ima.txacc.database.services;

import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.ftm.base.util.database.objects.BusinessDayModel;
import com.ibm.icpcs.utilities.database.id.IdFactory;
import com.ibm.icpcs.utilities.database.id.PresentmentId;
import com.ibm.icpcs.utilities.database.objects.Presentment;
import com.ibm.icpcs.utilities.dataobj.UOW;
import com.ibm.paydir.appbridge.messages.AppBridgeServiceRequest;
import com.ibm.paydir.ima.txacc.app.bridge.PresentmentUpdateBean;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.event.EventManager;
import com.ibm.paydir.ima.txacc.isn.ISNException;
import com.ibm.paydir.ima.txacc.isn.ISNLot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class UpdateServices {

	private final Connection conn;

	public UpdateServices(Connection conn, short userId) {
		this.conn = conn;
	}

	public static class UpdateException extends Exception {

		public UpdateException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** The adjustment a payment update makes, referring to a presentment; FTM calls its hooks. */
	public abstract class UpdateAdjustmentResource {

		private final PresentmentId presentmentId;
		private final String source;

		public UpdateAdjustmentResource(UpdateServices services, PresentmentId presentmentId, String source) {
			this.presentmentId = presentmentId;
			this.source = source;
		}

		protected abstract ISNLot getISNLot(int count, short seqId, BusinessDayModel bday, Presentment[] presentments)
				throws DatabaseAccessorException, ISNException;

		protected abstract ISNLot getISNLot(int count, BusinessDayModel bday, Presentment[] presentments)
				throws DatabaseAccessorException, ISNException;

		protected abstract void log(String text);

		protected abstract void error(String text);

		protected abstract void reportDBXcp(DatabaseAccessorException xcp);

		protected abstract void reportNoAction(String actionType, long paymentId);
	}

	public void applyUpdates(PaymentUpdateBean bean, UpdateAdjustmentResource adjustment) throws UpdateException {
		try {
			Map<String, Object> values = AppBridgeServiceRequest.values(bean);
			Long paymentId = (Long) values.remove("paymentId");
			List<?> checks = (List<?>) values.remove("validationAdditions");
			update("PAYMENT", paymentId, values);
			if (checks != null) {
				for (Object check : checks) {
					Map<String, Object> checkValues = AppBridgeServiceRequest.values(check);
					execute("INSERT INTO VALIDATION_CHECK (PAYMENT_ID, CODE, ACTUAL, DETAIL_MESSAGE) VALUES (?, ?, ?, ?)",
							paymentId, checkValues.get("code"), checkValues.get("actual"),
							checkValues.get("detailMessage"));
				}
			}
			ISNLot lot = adjustment.getISNLot(1, null, new Presentment[0]);
			execute("INSERT INTO ADJUSTMENT (PAYMENT_ID, PRESENTMENT_ID, SOURCE, ISN) VALUES (?, ?, ?, ?)", paymentId,
					adjustment.presentmentId.getIdentifier(), adjustment.source, lot.getISN());
			EventManager.publish("UpdateServices", new UOW(IdFactory.createPaymentId(paymentId)), bean);
		} catch (UpdateException e) {
			throw e;
		} catch (Exception e) {
			throw new UpdateException("cannot apply payment update: " + e.getMessage(), e);
		}
	}

	public void applyUpdates(PresentmentUpdateBean bean) throws UpdateException {
		try {
			Map<String, Object> values = AppBridgeServiceRequest.values(bean);
			Long presentmentId = (Long) values.remove("presentmentId");
			update("PRESENTMENT", presentmentId, values);
			EventManager.publish("UpdateServices", new UOW(IdFactory.createPresentmentId(presentmentId)), bean);
		} catch (UpdateException e) {
			throw e;
		} catch (Exception e) {
			throw new UpdateException("cannot apply presentment update: " + e.getMessage(), e);
		}
	}

	private void update(String table, Long id, Map<String, Object> values) throws SQLException, UpdateException {
		StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ID = ID");
		for (String field : values.keySet()) {
			sql.append(", ").append(field.replaceAll("([A-Z])", "_$1").toUpperCase()).append(" = ?");
		}
		Object[] params = values.values().toArray(new Object[values.size() + 1]);
		params[values.size()] = id;
		if (execute(sql + " WHERE ID = ?", params) == 0) {
			throw new UpdateException("no " + table + " with ID " + id, null);
		}
	}

	private int execute(String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i] instanceof Enum ? params[i].toString() : params[i]);
			}
			return stmt.executeUpdate();
		}
	}

	public void close() {
	}
}
