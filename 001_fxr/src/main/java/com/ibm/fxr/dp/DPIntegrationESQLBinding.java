/*
 * Exposes the update-message builders as static methods, so callers without an object reference
 * can reach them. Every method passes its arguments unchanged to a helper and returns that
 * helper's result, which is a request string or null. The helper is looked up again on each call
 * through getInstance, so these methods keep no state of their own between calls.
 */
package com.ibm.fxr.dp;

import com.ibm.broker.plugin.MbElement;

public class DPIntegrationESQLBinding {
    private static final String COPYRIGHT =
        "Licensed Materials - Property of Example Vendor " +
        "Copyright Example Vendor 2019, 2020. All Rights Reserved. " +
        "US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Vendor.";

    /**
     * When this field is non-null, it is used on every call in preference to the factory's helper.
     */
    private static IDPIntegrationHelper instance = null;
    /**
     * Resolves the helper on each call: the stored instance if it is set, otherwise whatever
     * DPIntegrationHelperFactory.getHelper returns at that moment.
     */
    private static IDPIntegrationHelper getInstance() {
        return (instance != null) ? instance : DPIntegrationHelperFactory.getHelper();
    }

    public static String createUpdateMessage(Long payId, MbElement error) {
        return getInstance().createUpdateMessage(payId, error);
    }
    public static String createPaymentUpdateMessage(Long payId, String paytype) {
        return getInstance().createPaymentUpdateMessage(payId, paytype);
    }
    public static String createPresentmentUpdateMessage(Long preId, String paytype) {
        return getInstance().createPresentmentUpdateMessage(preId, paytype);
    }

    public static String createParticipantStatusUpdateMessage(String tchParticipantId,
                                                              String time,
                                                              String statusType,
                                                              Boolean statusValue) {
        return getInstance().createParticipantStatusUpdateMessage(tchParticipantId, time, statusType, statusValue);
    }

    public static String createAlertStatusChangeMessage(Boolean isEntering,
                                                        Long objId,
                                                        String messageId,
                                                        String messageText) {

        return getInstance().createAlertStatusChangeMessage(isEntering, objId,
                                                            messageId,
                                                            messageText);
    }

}
