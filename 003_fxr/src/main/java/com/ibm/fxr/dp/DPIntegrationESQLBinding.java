/*
 * Exposes three message-building operations as static methods, each of which resolves a helper
 * through getInstance and forwards its arguments unchanged. The helper is the static field when
 * that field is non-null. Otherwise it is whatever DPIntegrationHelperFactory.getHelper returns,
 * looked up again on every call, so nothing but that field persists between calls.
 */
package com.ibm.fxr.dp;

import com.ibm.broker.plugin.MbElement;

public class DPIntegrationESQLBinding {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp Copyright Example Corporation 2019. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	/**
	 * While this stays null, every call resolves the helper through the factory.
	 */
	private static IDPIntegrationHelper instance = null;

	/**
	 * Returns the Helper instance to use for generating the requests. If no
	 * instance has been set, the one supplied by DPIntegrationHelperFactory is
	 * used.
	 */
	private static IDPIntegrationHelper getInstance() {
		return instance != null ? instance : DPIntegrationHelperFactory.getHelper();
	}

	/**
	 * The result is the helper's serialized request, passed back unchanged, null included.
	 */
	public static String createUpdateMessage(Long payId, MbElement error) {
		return getInstance().createUpdateMessage(payId, error);
	}

	public static String createParticipantStatusUpdateMessage(String tchParticipantId, String time, String statusType, Boolean statusValue) {
		return getInstance().createParticipantStatusUpdateMessage(tchParticipantId, time, statusType, statusValue);
	}

	public static String createAlertStatusChangeMessage(Boolean isEntering, Long objId, String messageId, String messageText) {
		return getInstance().createAlertStatusChangeMessage(isEntering, objId, messageId, messageText);
	}

}
