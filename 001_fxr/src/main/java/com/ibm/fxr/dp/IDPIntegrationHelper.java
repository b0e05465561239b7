package com.ibm.fxr.dp;

import com.ibm.broker.plugin.MbElement;

public interface IDPIntegrationHelper {
    public static final String COPYRIGHT =
        "Licensed Materials - Property of Example Vendor " +
        "Copyright Example Vendor 2019, 2020. All Rights Reserved. " +
        "US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Vendor.";

    /*
     * Creates an applyUpdates message (request), given a payment id and error object. The codes of the
     * error are added to the payment as validation checks.
     *
     * @param payId
     *     The payment id to be updated
     * @param error
     *     The error object that will be translated to validation checks on the payment object.
     */
    public String createUpdateMessage(Long payId, MbElement error);

    /*
     * Creates an applyUpdates message (request), given a payment id and the type of update that has
     * occurred.
     *
     * @param payId
     *     The payment id to be updated
     * @param paytype
     *     the type of update that has occurred
     */
    public String createPaymentUpdateMessage(Long payId, String paytype);

    /*
     * Creates an applyUpdates message (request), given a presentment id and the type of update that has
     * occurred.
     *
     * @param preId
     *     The presentment id to be updated
     * @param paytype
     *     the type of update that has occurred
     */
    public String createPresentmentUpdateMessage(Long preId, String paytype);

    /*
     * Creates an applyUpdates message (request), given the following parameters.
     *
     * @param tchParticipantId
     *     Identifier of the TCH participant to be updated
     * @param time
     *     Date and time of the status event
     * @param statusType
     *     Type of status event: <ul>
     *     	    <li> UNAVAILABLE transition to available state sets the sub-second part of the time to 499 ms. </li>
     *          <li> SUSPEND transition to active state. </li>
     *          <li> SIGNOFF transition to signon state. </li>
     *     </ul>
     * @param statusValue
     *     The boolean value of the status. true when the status is set and false when it is cleared up.
     */
    public String createParticipantStatusUpdateMessage(String tchParticipantId,
                                                       String time,
                                                       String statusType,
                                                       Boolean statusValue);

    /**
     * Creates a LogMessage or ClearAlert message (request), given the alert status change event.
     *
     * @param isEntering
     *     Whether the event is one entering into a condition, or exiting from the condition
     * @param objId
     *     The id of the object the alert relates to.
     * @param messageId
     *     Corresponds to the FTM message id that relates to the change in alert status
     * @param messageText
     *     The message text to be used with the alert
     */
    public String createAlertStatusChangeMessage(Boolean isEntering,
                                                 Long objId,
                                                 String messageId,
                                                 String messageText);

}
