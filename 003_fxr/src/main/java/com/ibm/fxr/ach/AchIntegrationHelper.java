/*
 * Builds XML request messages for an app bridge service (destination "TXSVR") from ACH processing
 * results: payment or presentment updates, participant status changes, and alert log or clear
 * requests. Each public method picks a message type and payload bean, then passes both to
 * createRequestMessage, which wraps them in an AppBridgeServiceRequest that needs no response and
 * serialises it to external XML. Date parsing, tree evaluation and serialisation failures print a
 * stack trace and return null instead of throwing, so callers must check for null. All members are
 * static and no state is kept between calls.
 */
package com.ibm.fxr.ach;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.ftm.base.util.constants.UsageConstants;
import com.ibm.icpcs.utilities.database.id.IdFactory;
import com.ibm.icpcs.utilities.dataobj.UOW;
import com.ibm.icpcs.utilities.logging.MessageLevel;
import com.ibm.icpcs.utilities.normalized.ValidationCheck;
import com.ibm.paydir.appbridge.AppBridgeException;
import com.ibm.paydir.appbridge.messages.AppBridgeServiceRequest;
import com.ibm.paydir.ima.txacc.app.bridge.ClearAlertBean;
import com.ibm.paydir.ima.txacc.app.bridge.LogMessageBean;
import com.ibm.paydir.ima.txacc.app.bridge.NameValuePairBean;
import com.ibm.paydir.ima.txacc.app.bridge.TchPartnerUpdateBean;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.data.objects.LoggingAppData;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AchIntegrationHelper {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp " //$NON-NLS-1$
			+ "Copyright Example Corp 2017, 2018. All Rights Reserved. "   //$NON-NLS-1$
			+ "US Government Users Restricted Rights" //$NON-NLS-1$
			+ "- Use, duplication or disclosure restricted by GSA ADP Schedule " //$NON-NLS-1$
			+ "Contract with Example Corp."; //$NON-NLS-1$

	public static String createUpdateMessage(Long presentmentId, Long paymentId, MbElement mbElement)  {

		// With no payment id, the presentment is marked through a state flag; otherwise validation
		// results from the message tree are applied to the payment. Either way the UOW is keyed on
		// the presentment id.
		final String requestType = paymentId == null ? "setPresentmentState" : "applyUpdates";
		final UOW uow = new UOW(IdFactory.createPresentmentId(presentmentId));
		final Object requestPayload = paymentId == null ? new NameValuePairBean("USR_STATE_FLD_1", Boolean.TRUE) : getPUBPayload(paymentId, mbElement);

		// Only getPUBPayload can give null here, when XPath evaluation fails; the null is passed
		// on so no message is built.
		if (null == requestPayload) {
			return null;
		}

		final String sourceAppName = "ACHUpdateEmitter";

		return createRequestMessage(requestType, uow, sourceAppName, requestPayload);
	}

	public static String createParticipantStatusUpdateMessage(String destinationParticipantId, String lastUpdateTime, String type, Boolean statusFlag) {

		Timestamp timestamp;

		try {
			// The pattern expects milliseconds and an ISO 8601 offset, where XXX accepts "Z" or a
			// form like "+01:00"; text that does not parse yields null and no message.
			timestamp = new Timestamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(lastUpdateTime).getTime());
		} catch (ParseException e1) {
			e1.printStackTrace();
			return null;
		}

		final String requestType = "applyUpdates";
		// valueOf needs the exact constant name, e.g. "SUSPEND"; any other string throws
		// IllegalArgumentException, which is not caught here. A null UOW is passed, so this
		// request carries none.
		final Object requestPayload = getTPUBPayload(destinationParticipantId, timestamp, StatusType.valueOf(type), statusFlag);
		return createRequestMessage(requestType, null, "ParticipantStatusEmitter", requestPayload);
	}

	public static String createAlertStatusChangeMessage(Boolean logMessage, Long paymentId, String alertName, String alertMessage) {

		// True sends a logMessage request and false a clearAlert request; both are keyed on a UOW
		// built from the payment id.
		final String requestType = logMessage ? "logMessage" : "clearAlert";
		final Object requestPayload = logMessage ? getLogMessagePayload(paymentId, alertName, alertMessage) : getClearAlertPayload(paymentId, alertName, alertMessage);
		return createRequestMessage(requestType, new UOW(IdFactory.createBaseObjectId(paymentId)), "AlertStatusTransitionEmitter", requestPayload);
	}

	private static String createRequestMessage(String requestType, UOW uow, String sourceAppName, Object requestPayload) {

		AppBridgeServiceRequest request = new AppBridgeServiceRequest();
		request.setMsgType(requestType);
		// Skipping a null UOW lets participant status requests go out without one.
		if (null != uow)
			request.setUow(uow);
		request.setPayloadBean(requestPayload);
		request.setSourceId(sourceAppName);
		request.setDestinationId("TXSVR");
		// No reply is requested.
		request.setResponseRequired(false);

		try {
			// If serialisation fails, control falls through to the null return.
			return request.toExternalXML();
		} catch (AppBridgeException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	private static Object getClearAlertPayload(Long itemId, String alertName, String alertMessage) {
		String applName = "FTM IP";
		return new ClearAlertBean(applName, UsageConstants.ProductType.EXTERNAL, alertName, "AlertStatusTransitionEmitter", alertMessage);
	}

	private static Object getLogMessagePayload(Long itemId, String alertName, String alertMessage) {
		String applName = "FTM IP";
		String appLocId = "eglabel://" + System.getProperty("broker.eglabel", "<unknown>");
		LoggingAppData loggingAppData = new LoggingAppData(applName, null, null, appLocId, null,null,
				null);
		return new LogMessageBean(MessageLevel.WARNING, alertName, alertMessage, null, null, loggingAppData);
	}

	private static Object getPUBPayload(Long paymentId, MbElement messageTree) {

		try {
			// Each CODE element under Result becomes one ValidationCheck; with no matches the list
			// is empty, but the bean is still flagged as a validation error.
			final List validationCodes = (List) messageTree.evaluateXPath("Result/CODE");
			final List<ValidationCheck> normalizedList = new ArrayList<>(validationCodes.size());

			for (MbElement code : (List<MbElement>) validationCodes) {

				final String errorCode = code.getValueAsString().trim();
				ValidationCheck vcc = new ValidationCheck(errorCode, (short) 1, 'N');
				// the element following each CODE carries its detail message
				final MbElement validationMessageElement = code.getNextSibling();
				vcc.setDetailMessage(validationMessageElement.getValueAsString());
				normalizedList.add(vcc);
			}

			PaymentUpdateBean pub = new PaymentUpdateBean();
			pub.setPaymentId(paymentId);
			pub.setValidationAdditions(normalizedList);
			pub.setValidationError(true);

			return pub;

		} catch (MbException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Constant names must match the type strings given to createParticipantStatusUpdateMessage,
	 * since they are resolved with valueOf.
	 */
	private static enum StatusType {
		UNAVAILABLE,
		SUSPEND,
		SIGNOFF
	}

	private static Object getTPUBPayload(String participantId, Timestamp timestamp, StatusType type, boolean status) {
		TchPartnerUpdateBean tchPartnerUpdateBean = new TchPartnerUpdateBean(participantId);

		// Each status type calls just one setter, with the parsed timestamp and the status flag.
		switch(type) {
		case UNAVAILABLE:
			tchPartnerUpdateBean.setUnavailable(timestamp, status);
			break;
		case SIGNOFF:
			tchPartnerUpdateBean.setSignoff(timestamp, status);
			break;
		case SUSPEND:
			tchPartnerUpdateBean.setSuspend(timestamp, status);
			break;
		default:
			break;
		}

		return tchPartnerUpdateBean;
	}
}
