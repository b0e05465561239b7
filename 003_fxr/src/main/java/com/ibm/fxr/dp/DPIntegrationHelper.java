/*
 * Builds XML request strings addressed to TXSVR. Each public method builds a payload bean and
 * picks a message type and source id, then passes them to createRequestMessage. That method wraps
 * them in an AppBridgeServiceRequest, marks it as needing no response and serializes it. Payment
 * updates carry validation checks read from a broker message tree. Participant updates carry a
 * parsed timestamp and one status flag. Alert changes either log a warning or clear an alert.
 * Parse, payload and serialization failures are printed and returned as null, not thrown.
 */
package com.ibm.fxr.dp;

import com.ibm.broker.plugin.MbElement;
import com.ibm.ftm.base.util.constants.UsageConstants;
import com.ibm.icpcs.utilities.database.id.IdFactory;
import com.ibm.icpcs.utilities.dataobj.UOW;
import com.ibm.icpcs.utilities.logging.MessageLevel;
import com.ibm.icpcs.utilities.normalized.ValidationCheck;
import com.ibm.paydir.appbridge.AppBridgeException;
import com.ibm.paydir.appbridge.messages.AppBridgeServiceRequest;
import com.ibm.paydir.ima.txacc.app.bridge.ClearAlertBean;
import com.ibm.paydir.ima.txacc.app.bridge.LogMessageBean;
import com.ibm.paydir.ima.txacc.app.bridge.TchPartnerUpdateBean;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.data.objects.LoggingAppData;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DPIntegrationHelper implements IDPIntegrationHelper {
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp Copyright Example Corporation 2017, 2019. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	@Override
	public String createUpdateMessage(Long payId, MbElement error) {
		String msgType = "applyUpdates"; //$NON-NLS-1$
		UOW uow = new UOW(IdFactory.createPaymentId(payId));
		String sourceId = "DPUpdateEmitter"; //$NON-NLS-1$
		Object payload = getPUBPayload(payId, error);
		// A null payload means the error tree could not be read, so no request is built.
		if (null == payload) {
			return null;
		}
		return createRequestMessage(msgType, uow, sourceId, payload);
	}

	private enum StatusType {
		UNAVAILABLE,
		SUSPEND,
		SIGNOFF
	};

	@Override
	public String createParticipantStatusUpdateMessage(String tchParticipantId, String time, String statusType, Boolean statusValue) {
		Timestamp ts;
		try {
			// The time must look like 2019-03-04T10:15:30.123+01:00, with milliseconds and an
			// offset; a ParseException returns null.
			ts = new Timestamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(time).getTime()); //$NON-NLS-1$
		} catch (ParseException e1) {
			e1.printStackTrace();
			return null;
		}
		String msgType = "applyUpdates"; //$NON-NLS-1$
		// valueOf accepts only UNAVAILABLE, SUSPEND or SIGNOFF, case-sensitive; any other name
		// throws IllegalArgumentException. A null statusValue throws NullPointerException when
		// unboxed to boolean. Neither exception is caught.
		Object payload = getTPUBPayload(tchParticipantId, ts, StatusType.valueOf(statusType), statusValue);
		String sourceId = "ParticipantStatusEmitter"; //$NON-NLS-1$
		// Participant updates go out with no unit of work.
		return createRequestMessage(msgType, null, sourceId, payload);
	}

	@Override
	public String createAlertStatusChangeMessage(Boolean isEntering, Long objId, String messageId, String messageText) {
		// A null isEntering throws on unboxing; true logs a message, false clears an alert.
		String msgType = isEntering ? "logMessage" : "clearAlert"; //$NON-NLS-1$//$NON-NLS-2$
		Object payload = isEntering ? getLogMessagePayload(objId, messageId, messageText) : getClearAlertPayload(objId, messageId, messageText);
		String sourceId = "AlertStatusTransitionEmitter"; //$NON-NLS-1$
		UOW uow = new UOW(IdFactory.createBaseObjectId(objId));
		return createRequestMessage(msgType, uow, sourceId, payload);
	}

	private static String createRequestMessage(String msgType, UOW uow, String sourceId, Object payload) {
		AppBridgeServiceRequest<Object> request = new AppBridgeServiceRequest<Object>();
		request.setMsgType(msgType);
		// Skipping setUow keeps a null UOW off the request.
		if (null != uow) {
			request.setUow(uow);
		}
		request.setPayloadBean(payload);
		request.setSourceId(sourceId);
		request.setDestinationId("TXSVR"); //$NON-NLS-1$
		request.setResponseRequired(false);
		try {
			// A serialization failure is printed, and the method falls through to return null.
			return request.toExternalXML();
		} catch (AppBridgeException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Object getClearAlertPayload(Long objId, String messageId, String messageText) {
		String productName = "FTM IP"; //$NON-NLS-1$
		String clearedBy = "AlertStatusTransitionEmitter"; //$NON-NLS-1$
		return new ClearAlertBean(productName, UsageConstants.ProductType.EXTERNAL, messageId, clearedBy, messageText);
	}

	private static Object getLogMessagePayload(Long objId, String messageId, String messageText) {
		final String productName = "FTM IP"; //$NON-NLS-1$
		String qualifier = "eglabel://" + System.getProperty("broker.eglabel", "<unknown>"); //$NON-NLS-1$ //$NON-NLS-2$
		LoggingAppData loggingAppData = new LoggingAppData(productName, null, null, qualifier, null, null, null);
		return new LogMessageBean(MessageLevel.WARNING, messageId, messageText, null, null, loggingAppData);
	}

	@SuppressWarnings("unchecked")
	private static Object getPUBPayload(Long paymentId, MbElement result) {
		try {
			// Each CODE yields one check, and the element right after it supplies the detail
			// message. A null code is skipped.
			List<MbElement> codes = (List<MbElement>) result.evaluateXPath("Result/CODE"); //$NON-NLS-1$
			List<ValidationCheck> checks = new ArrayList<ValidationCheck>(codes.size());
			for (final MbElement mbElement : codes) {
				String code = mbElement.getValueAsString();
				if (code != null) {
					// The code is trimmed before use.
					ValidationCheck check = new ValidationCheck(code.trim(), (short) 1, 'N');
					check.setDetailMessage(mbElement.getNextSibling().getValueAsString());
					checks.add(check);
				}

			}
			PaymentUpdateBean payUpdBean = new PaymentUpdateBean();
			payUpdBean.setPaymentId(paymentId);
			payUpdBean.setValidationAdditions(checks);
			// The flag is set even when no codes were found and the list is empty.
			payUpdBean.setValidationError(true);
			return payUpdBean;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Object getTPUBPayload(String tchParticipantId, Timestamp time, StatusType statusType, boolean statusValue) {
		TchPartnerUpdateBean partnerUpdBean = new TchPartnerUpdateBean(tchParticipantId);
		// Only the chosen status flag is set, stamped with the parsed time.
		switch (statusType) {
		case UNAVAILABLE:
			partnerUpdBean.setUnavailable(time, statusValue);
			break;
		case SUSPEND:
			partnerUpdBean.setSuspend(time, statusValue);
			break;
		case SIGNOFF:
			partnerUpdBean.setSignoff(time, statusValue);
			break;
		}
		return partnerUpdBean;
	}

}
