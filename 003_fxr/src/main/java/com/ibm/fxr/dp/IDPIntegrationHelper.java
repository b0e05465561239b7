/*
 * Contract for building request strings for payment updates, participant status changes and alert
 * transitions. DPIntegrationHelper implements it, and DPIntegrationESQLBinding forwards each of
 * its static calls to one of these methods.
 */
package com.ibm.fxr.dp;

import com.ibm.broker.plugin.MbElement;

public interface IDPIntegrationHelper {
	String COPYRIGHT = "Licensed Materials - Property of Example Corp Copyright Example Corporation 2019. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	String createUpdateMessage(Long payId, MbElement error);

	String createParticipantStatusUpdateMessage(String tchParticipantId, String time, String statusType, Boolean statusValue);

	String createAlertStatusChangeMessage(Boolean isEntering, Long objId, String messageId, String messageText);

}
