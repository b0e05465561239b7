/*
 * Builds outbound request messages for payment, presentment, participant-status and alert events.
 * Each public method picks a message type, an optional unit of work keyed on an object id, a
 * source id and a payload bean, then hands them to createRequestMessage. That method wraps them in
 * an AppBridgeServiceRequest addressed to TXSVR and serialises it to external XML. The payment,
 * presentment and error-result payload builders print and swallow exceptions and return null, and
 * the caller then returns null without building a message. A failed time parse or a failed
 * serialisation also yields null, and no fields are shared between calls.
 */
package com.ibm.fxr.dp;

import com.ibm.broker.plugin.MbElement;
import com.ibm.ftm.base.util.constants.UsageConstants;
import com.ibm.fxh.utilities.data.types.FundsStatus;
import com.ibm.icpcs.utilities.database.id.IdFactory;
import com.ibm.icpcs.utilities.dataobj.UOW;
import com.ibm.icpcs.utilities.logging.MessageLevel;
import com.ibm.icpcs.utilities.normalized.ValidationCheck;
import com.ibm.paydir.appbridge.AppBridgeException;
import com.ibm.paydir.appbridge.messages.AppBridgeServiceRequest;
import com.ibm.paydir.ima.txacc.app.bridge.ClearAlertBean;
import com.ibm.paydir.ima.txacc.app.bridge.LogMessageBean;
import com.ibm.paydir.ima.txacc.app.bridge.PresentmentUpdateBean;
import com.ibm.paydir.ima.txacc.app.bridge.TchPartnerUpdateBean;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.data.objects.LoggingAppData;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DPIntegrationHelper implements IDPIntegrationHelper {
    private static final String COPYRIGHT =
        "Licensed Materials - Property of Example Vendor " +
        "Copyright Example Vendor 2017, 2021. All Rights Reserved. " +
        "US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Vendor.";

    @Override
    public String createUpdateMessage(Long payId, MbElement error) {
        String msgType = "applyUpdates";

        UOW uow = new UOW(IdFactory.createPaymentId(payId));

        String sourceId = "DPUpdateEmitter";

        Object payload = getPUBPayload(payId, error);

        // A null payload means that getPUBPayload caught an exception, so no request is built for
        // this payment.
        if (null == payload) {
            return null;
        }

        String externalXML = createRequestMessage(msgType, uow, sourceId, payload);

        return externalXML;
    }

    @Override
    public String createPaymentUpdateMessage(Long payId, String paytype) {
        String msgType = "applyUpdates";

        UOW uow = new UOW(IdFactory.createPaymentId(payId));

        String sourceId = "DPUpdateEmitter";

        Object payload = getPAYPayload(payId, paytype);

        if (null == payload) {
            return null;
        }

        String externalXML = createRequestMessage(msgType, uow, sourceId, payload);

        return externalXML;
    }

    /**
     * Maps marker substrings in paytype onto bean fields. For example, "FRAUD_RJCT" sets fraud to
     * 1 and "SANCTION_PNDG" sets ofacMatch to 2, while a string with no known marker still returns
     * a bean that carries only the id.
     */
    private static Object getPAYPayload(Long paymentId, String paytype) {
        try {
            PaymentUpdateBean payBean = new PaymentUpdateBean();

            payBean.setPaymentId(paymentId);
            // Only the first matching marker in this chain is applied, so "FRAUD_RJCT
            // SANCTION_RJCT" sets fraud and leaves ofacMatch untouched.
            if (paytype.contains("FRAUD_RJCT")) {
                payBean.setFraud((short) 1);
            } else if (paytype.contains("FRAUD_PNDG")) {
                payBean.setFraud((short) 2);
            } else if (paytype.contains("SANCTION_RJCT")) {
                payBean.setOfacMatch((short) 1);
            } else if (paytype.contains("SANCTION_PNDG")) {
                payBean.setOfacMatch((short) 2);
            } else if (paytype.contains("ACCOUNT_RJCT")) {
                FundsStatus status = FundsStatus.asFundsStatus('N');
                payBean.setFundsTransferred(status);
            }
            // This test sits outside the else-if chain, so "FRAUD_PNDG ACCOUNT_ACCP" sets both
            // fraud 2 and funds-transferred 'Y'.
            if (paytype.contains("ACCOUNT_ACCP")) {
                FundsStatus status = FundsStatus.asFundsStatus('Y');
                payBean.setFundsTransferred(status);
            }
            return payBean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String createPresentmentUpdateMessage(Long preId, String paytype) {
        String msgType = "applyUpdates";

        UOW uow = new UOW(IdFactory.createPresentmentId(preId));

        String sourceId = "DPUpdateEmitter";

        Object payload = getPREPayload(preId, paytype);

        if (null == payload) {
            return null;
        }

        String externalXML = createRequestMessage(msgType, uow, sourceId, payload);

        return externalXML;
    }

    private static Object getPREPayload(Long presentmentId, String paytype){
        try{
            PresentmentUpdateBean preBean = new PresentmentUpdateBean();
            preBean.setPresentmentId(presentmentId);
            // Taken once, so a fraud or sanction event is stamped with the time this message is
            // built, not the time the event itself occurred.
            Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
            // Marker strings other than the fraud and sanction ones leave both timestamps unset,
            // and the bean then carries only the presentment id.
            if (paytype.contains("FRAUD_RJCT") || paytype.contains("FRAUD_PNDG")){
                preBean.setFraudDetection(timestamp);
            } else if (paytype.contains("SANCTION_RJCT") || paytype.contains("SANCTION_PNDG")){
                preBean.setOfacChecked(timestamp);
            }
            return preBean;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The constant names must match the statusType text exactly, because it is converted with
     * valueOf.
     */
    private enum StatusType
    {
        UNAVAILABLE,
        SUSPEND,
        SIGNOFF
    }

    @Override
    public String createParticipantStatusUpdateMessage(String tchParticipantId,
                                                       String time,
                                                       String statusType,
                                                       Boolean statusValue) {

        Timestamp ts;

        try {
            // Expects ISO-8601 text with milliseconds and an offset, for example
            // "2020-03-02T14:05:09.123-05:00". The offset given in the text fixes the instant that
            // is parsed.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));

            ts = new Timestamp(formatter.parse(time).getTime());
        } catch (ParseException e1) {
            e1.printStackTrace();
            // An unparsable time yields null, and no message is built.
            return null;
        }

        String msgType = "applyUpdates";

        // An unknown statusType makes valueOf throw IllegalArgumentException, which is not caught
        // here. A null statusValue throws when it is unboxed to boolean.
        Object payload = getTPUBPayload(tchParticipantId, ts, StatusType.valueOf(statusType), statusValue);

        String sourceId = "ParticipantStatusEmitter";

        // Participant update is not associated with a specific UOW.

        String externalXML = createRequestMessage(msgType, null, sourceId, payload);

        return externalXML;
    }

    @Override
    public String createAlertStatusChangeMessage(Boolean isEntering,
                                                 Long objId,
                                                 String messageId,
                                                 String messageText) {

        String msgType = isEntering ? "logMessage" : "clearAlert";
        // Entering a condition logs a warning message, while leaving it clears the alert. A null
        // isEntering throws when it is unboxed.
        Object payload = isEntering ? getLogMessagePayload(objId, messageId, messageText) : getClearAlertPayload(objId, messageId, messageText);

        String sourceId = "AlertStatusTransitionEmitter";
        // Unlike participant updates, alerts are always tied to a unit of work, keyed on the base
        // object id.
        UOW uow = new UOW(IdFactory.createBaseObjectId(objId));
        String externalXML = createRequestMessage(msgType, uow, sourceId, payload);

        return externalXML;
    }

    // static methods
    private static String createRequestMessage(String msgType, UOW uow, String sourceId, Object payload) {
        @SuppressWarnings("unchecked")
        AppBridgeServiceRequest<Object> request = new AppBridgeServiceRequest<>();

        request.setMsgType(msgType);

        // A null uow leaves the request without one, as participant-status messages need.
        if (null != uow) {
            request.setUow(uow);
        }

        request.setPayloadBean(payload);

        request.setSourceId(sourceId);

        request.setDestinationId("TXSVR");

        // The message is sent one-way, and the caller never waits for a reply.
        request.setResponseRequired(false);

        try {
            return request.toExternalXML();
        } catch (AppBridgeException e) {
            // A serialisation failure is printed and reported as null, the same signal the payload
            // builders use.
            e.printStackTrace();
            return null;
        }
    }

    private static Object getClearAlertPayload(Long objId, String messageId, String messageText) {
        String productName = "FTM IP";
        String clearedBy = "AlertStatusTransitionEmitter";

        return new ClearAlertBean(productName, UsageConstants.ProductType.EXTERNAL, messageId, clearedBy, messageText);
    }

    private static Object getLogMessagePayload(Long objId, String messageId, String messageText) {
        String productName = "FTM IP";
        String qualifier = "eglabel://" + System.getProperty("broker.eglabel", "<unknown>");
        LoggingAppData loggingAppData = new LoggingAppData(productName, null, null, qualifier, null, null, null);

        return new LogMessageBean(MessageLevel.WARNING, messageId, messageText, null, null, loggingAppData);
    }

    @SuppressWarnings("unchecked")
    private static Object getPUBPayload(Long paymentId, MbElement result) {
        try {
            // Each CODE element under Result becomes one validation check, and an empty match
            // gives an empty list.
            List<MbElement> codes = (List<MbElement>) result.evaluateXPath("Result/CODE");
            List<ValidationCheck> checks = new ArrayList<>(codes.size());
            for(MbElement mbElement : codes) {
                String code = mbElement.getValueAsString();
                // Elements with no value are skipped rather than added as blank checks.
                if (code != null) {
                    ValidationCheck check = new ValidationCheck(code.trim(), (short) 1, 'N');
                    // The element that follows each CODE is read as its detail text. Any exception
                    // in this loop makes the whole method return null.
                    check.setDetailMessage(mbElement.getNextSibling().getValueAsString());
                    checks.add(check);
                }
            }

            PaymentUpdateBean payUpdBean = new PaymentUpdateBean();
            payUpdBean.setPaymentId(paymentId);
            payUpdBean.setValidationAdditions(checks);
            // The error flag is set even when no checks were collected.
            payUpdBean.setValidationError(true);

            return payUpdBean;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each status type is routed to its own setter on the partner bean, with the same time and
     * value.
     */
    private static Object getTPUBPayload(String tchParticipantId, Timestamp time, StatusType statusType, boolean statusValue) {
        TchPartnerUpdateBean partnerUpdBean = new TchPartnerUpdateBean(tchParticipantId);
        switch (statusType)
        {
            case SUSPEND:
                partnerUpdBean.setSuspend(time, statusValue);
                break;

            case UNAVAILABLE:
                if (!statusValue)
                {
                  // Replaces the fractional second parsed from the input, so 14:05:09.123 is sent
                  // as 14:05:09.499. This changes the ts object that
                  // createParticipantStatusUpdateMessage parsed.
                  time.setNanos(499*1000000); // only when the participant becomes available again
                }
                partnerUpdBean.setUnavailable(time, statusValue);
                break;

            case SIGNOFF:
                partnerUpdBean.setSignoff(time, statusValue);
                break;
        }

        return partnerUpdBean;
    }
}
