/*
 * Applies the outcome of a payment-processing step to the database as an adjustment to a payment
 * and its presentment. ActionInit stores a JDBC connection in dbCon, and ActionObj relies on it,
 * so ActionInit must run before ActionObj, and ActionFinalize clears the reference afterwards.
 * ActionObj reads the step's results from the environment context and records each change through
 * two small proxies that remember whether any field was set. The acknowledgement type, together
 * with the outbound type for account responses, decides which flags change. SendPaymentUpdate and
 * SendPresentmentUpdate then write only the proxies that were modified, through one UpdateServices
 * instance.
 */
package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.fxh.FTMException;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.profiling.Profile;
import com.ibm.fxh.utilities.data.types.FundsStatus;
import com.ibm.fxh.utils.ElementHelper;
import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.ftm.base.util.database.objects.BusinessDayModel;
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.database.id.IdFactory;
import com.ibm.icpcs.utilities.database.id.PaymentId;
import com.ibm.icpcs.utilities.database.id.PresentmentId;
import com.ibm.icpcs.utilities.database.objects.Presentment;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;
import com.ibm.icpcs.utilities.normalized.ValidationCheck;
import com.ibm.paydir.ima.txacc.app.bridge.PresentmentUpdateBean;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.database.services.UpdateServices;
import com.ibm.paydir.ima.txacc.isn.ISNException;
import com.ibm.paydir.ima.txacc.isn.ISNLot;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Broker action whose per-message work is done in ActionObj; any failure there is logged and
 * rethrown as an MbUserException, so a failed update shows up in the message flow as an exception.
 */
public final class
A_CreateUpdateAdjustment
    extends ActionInstance
{
private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp " +
                                        "Copyright Example Corporation 2020, 2022. " +
                                        "All Rights Reserved. US Government Users " +
                                        "Restricted Rights- Use, duplication or " +
                                        "disclosure restricted by GSA ADP Schedule " +
                                        "Contract with Example Corp.";
/**
 * Static, so every instance shares it; InitPseudoConstants overwrites it from the transition's
 * ACTION element, and it stays null until that has run.
 */
private static String ACTION_NAME;

/**
 * Wraps a PaymentUpdateBean for one payment and notes whether any setter ran, so SendPaymentUpdate
 * can skip the database call when the message changed nothing on the payment.
 */
private class PaymentProxy
{
    private PaymentUpdateBean updateBean;
    /**
     * Only becomes true through a setter; reading the bean through getBean and changing it
     * directly does not set it.
     */
    private boolean bModified = false;

    PaymentProxy( final PaymentId paymentId ) { updateBean = new PaymentUpdateBean(paymentId); }

    boolean isModified() { return bModified; }

    PaymentUpdateBean getBean() { return updateBean; }

    long getPaymentId() { return updateBean.getPaymentId(); }

    void setNetworkId( final String val ) { updateBean.setNetworkId(val); bModified = true; }

    void setNetworkStatus( final String val ) { updateBean.setNetworkStatus(val); bModified = true; }

    void setDuplicate( final short val ) { updateBean.setDuplicate(val); bModified = true; }

    void setFraud( final short val ) { updateBean.setFraud(val); bModified = true;}

    void setOfacMatch( final short val ) { updateBean.setOfacMatch(val); bModified = true; }

    void setValidationAdditions( final List<ValidationCheck> val ) { updateBean.setValidationAdditions(val); bModified = true;}

    void setValidationError( final boolean val ) { updateBean.setValidationError(val); bModified = true;}

    void setFundsTransferred( final FundsStatus val ) { updateBean.setFundsTransferred(val); bModified = true;}

    void setFundsReversed( final FundsStatus val ) { updateBean.setFundsReversed(val); bModified = true; }
}


/**
 * Counterpart of PaymentProxy for the presentment row, keyed by the presentment's numeric
 * identifier; only the fraud and sanctions review timestamps can be set through it.
 */
private class PresentmentProxy
{
    private PresentmentUpdateBean updateBean;
    private boolean bModified = false;

    PresentmentProxy( final long val ) { updateBean = new PresentmentUpdateBean(val); }

    boolean isModified() { return bModified; }

    PresentmentUpdateBean getBean() { return updateBean; }

    long getPresentmentId() { return updateBean.getPresentmentId(); }

    void setFraudReviewed( final Timestamp timestamp ) { updateBean.setFraudReviewed(timestamp); bModified = true; }

    void setOfacReviewed( final Timestamp timestamp ) { updateBean.setOfacReviewed(timestamp); bModified = true; }
}

/**
 * Assigned in ActionInit, used by ActionObj to build UpdateServices, and set back to null in
 * ActionFinalize without closing the connection.
 */
private Connection dbCon = null;

/**
 * Returns the shared action name, which is null if InitPseudoConstants has not run yet.
 */
public String
getEventSourceName()
{
    return ACTION_NAME;
}


/**
 * Synchronized because it writes the static ACTION_NAME; it also initialises the code tables
 * through AbstractCodeInitializer, using a connection from getConnection.
 */
synchronized protected void
InitPseudoConstants()
    throws MbException
{
    if( Profile.isFullTrace() )
    {
        Profile.trace("A_CreateUpdateAdjustment.InitPseudoConstants() - entry");
    }
    // Occurrence 0 means the first ACTION element under the transition is read.
    ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);
    AbstractCodeInitializer aci = new AbstractCodeInitializer();
    try
    {
        // A DatabaseManagerException here stops initialisation: it is traced in full and passed on
        // as message 2951 with the original message as its only insert.
        aci.init( getConnection(), null );
    }
    catch( DatabaseManagerException e )
    {
        Profile.error("Error InitPseudoConstants(): " + FTMException.formatThrowableTrace(e));
        Object [] params = { e.getMessage() };
        throw new MbUserException( this.getClass().getName(),
                                   "InitPseudoConstants()",
                                   "BIPmsgs", "2951",
                                   "AbstractCodeInitializer.init()",
                                   params);
    }
    if( Profile.isFullTrace() )
    {
        Profile.trace("A_CreateUpdateAdjustment.InitPseudoConstants() - exit");
    }
}


/**
 * Obtains the connection from the inherited dbHelper; the finally block makes the exit trace
 * appear whether the call returns or throws.
 */
private Connection
getConnection() throws MbException
{
    if( Profile.isFullTrace() )
    {
        Profile.trace("A_CreateUpdateAdjustment.getConnection() - entry");
    }
    try
    {
        Connection conn = dbHelper.getJDBCConnection();
        return conn;
    }
    finally
    {
        if( Profile.isFullTrace() )
        {
            Profile.trace("A_CreateUpdateAdjustment.getConnection() - exit");
        }
    }
}


/**
 * Runs before ActionObj; any Throwable, including runtime errors from getting the connection,
 * becomes an MbUserException carrying only the throwable's toString, not its stack trace.
 */
protected void
ActionInit()
    throws MbException
{
    try
    {
        if( Profile.isFullTrace() )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionInit() - entry");
            Profile.trace("A_CreateUpdateAdjustment.ActionInit() - exit");
        }

        // Kept in a field so that every later ActionObj call uses this connection instead of
        // asking dbHelper again.
        dbCon = getConnection();
    }
    catch( Throwable t )
    {
        Profile.error("Error applying update: " + FTMException.formatThrowableTrace(t));
        throw new MbUserException("A_CreateUpdateAdjustment",
                                  "ActionObj()",
                                  "WMQIv50",
                                  "2949",
                                  "Exception raised in java node",
                                  new String[]{t.toString()});
    }
    finally
    {
        if( Profile.isFullTrace() )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - finally");
        }
    }
}


/**
 * Reads the ids and step results, builds the payment and presentment changes in memory, then
 * writes them. Any Throwable along the way is traced and rethrown as MbUserException 2949, with
 * the formatted trace as its insert.
 */
protected void
ActionObj()
    throws MbException
{
    final boolean bTrace = Profile.isFullTrace();
    if( bTrace )
    {
        Profile.trace("A_CreateUpdateAdjustment.ActionObj() - entry ***");
    }
    PaymentId        paymentId = null;       // row to update in Payment table.
    PresentmentId    presentmentId = null;
    UpdateServices updServices = null;
    try
    {
        // The transition object's ID is copied into the CURRENT_ID variable before anything else,
        // so it is already set even if a later step fails.
        Long id = ElementHelper.getElementValueAsLong( transitionObjElem,
                                                       "ID",
                                                       0
                                                     );
        ElementHelper.setValue( this.getPMPVars(),
                                        "CURRENT_ID",
                                        id
                                      );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got id ***");
        }

        // Takes each child of the transition object by name and string value; if a name repeats,
        // the later child's value replaces the earlier one.
        HashMap<String, String> rObjMap = new HashMap<>();
        MbElement iter = transitionObjElem.getFirstChild();
        while( iter != null )
        {
            rObjMap.put(iter.getName(), iter.getValueAsString());
            iter = iter.getNextSibling();
            if( bTrace )
            {
                Profile.trace("A_CreateUpdateAdjustment.ActionObj() - iterating ***");
            }
        }

        // DP_PAYMENT_ID selects the payment row and DP_PROCESSING_BATCH_ID selects the presentment
        // row; both are turned into typed ids further down.
        Long pmntId = ElementHelper.getElementValueAsLong(
                getREnvContext(),
                "DP_PAYMENT_ID",
                0);
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got DP_PAYMENT_ID ***");
        }
        Long batchId = ElementHelper.getElementValueAsLong( getREnvContext(),
                                                            "DP_PROCESSING_BATCH_ID",
                                                            0 );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got DP_PROCESSING_BATCH_ID ***");
        }
        String cAckTxnType = ElementHelper.getElementValueAsString( getREnvContext(),
                                                                    "ACK_TXN_TYPE",
                                                                    0 );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got ACK_TXN_TYPE ***");
        }
        String cOutTxnType = ElementHelper.getElementValueAsString( getREnvContext(),
                                                                    "OUT_TXN_TYPE",
                                                                    0 );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got OUT_TXN_TYPE ***");
        }
        String cEmitterResult = ElementHelper.getElementValueAsString( getREnvContext(),
                                                                       "EmitterResult",
                                                                       0 );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got EmitterResult ***");
        }
        String cNetworkId = ElementHelper.getElementValueAsString( getREnvContext(),
                                                                   "NetworkId",
                                                                   0 );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got NetworkId ***");
        }

        String cNetworkStatus = ElementHelper.getElementValueAsString( getREnvContext(),
                                                                      "NetworkStatus",
                                                                      0 );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got NetworkStatus ***");
        }

        // May be null; when it is, a failed step is marked only with the generic validation error
        // flag and no individual checks are added.
        MbElement mbErrorData = ElementHelper.getElement(getREnvContext(), "ErrorData", 0);
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got ErrorData ***");
        }

        // The presentment id is built from the processing batch id, not from a separate
        // presentment field.
        presentmentId = IdFactory.createPresentmentId(batchId);
        paymentId = IdFactory.createPaymentId(pmntId);
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - created ids ***");
        }

        Boolean isDuplicate = ElementHelper.getElementValueAsBoolean( getREnvContext(),
                                                                      "Duplicate",
                                                                      0 );
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - got Duplicate ***");
        }

        /*
         * deliberately raises a NullPointerException on request, so the
         * exception handling below can be tested
         */
        String cUnitTestException = ElementHelper.getElementValueAsString(getREnvContext(),
                                                                          "UNIT_TEST_EXCEPTION",
                                                                          0);
        if( "Y".equals(cUnitTestException) )
        {
            String test = null;
            test.toString();
        }

        // Any EmitterResult other than exactly "Ok" counts as failure, including a missing value
        // or one that differs in case; for example, "OK" or null both give true.
        Boolean bFailed = !"Ok".equals(cEmitterResult);

        FTM_DP_JMSEventProcessor.getInstance().registerEventProcessor();
        // Both proxies start unmodified; whichever setters run below decide which of the two
        // tables is written.
        PaymentProxy payUpdBean = new PaymentProxy(paymentId);
        PresentmentProxy presUpdBean = new PresentmentProxy(presentmentId.getIdentifier());

        if( bTrace )
        {
            String msg = (cNetworkId != null)
                            ? "payUpdBean.setNetworkId " + cNetworkId
                            : "No networkId";
            Profile.trace(msg);
        }
        // NetworkId and NetworkStatus are copied whenever present, whether or not the step failed,
        // so a successful response can still modify the payment.
        if( cNetworkId != null )
        {
            payUpdBean.setNetworkId(cNetworkId);
        }

        if( bTrace )
        {
            String msg = (cNetworkStatus != null)
                            ? "payUpdBean.setNetworkStatus " + cNetworkStatus
                            : "No networkStatus";
            Profile.trace(msg);
        }
        if( cNetworkStatus != null )
        {
            payUpdBean.setNetworkStatus(cNetworkStatus);
        }

        // Error details and the duplicate flag are applied only on failure; a successful result
        // never sets either, even when Duplicate is true.
        if( bFailed )
        {
            if( bTrace )
            {
                String msg = (mbErrorData != null)
                                ? "payUpdBean.addValidationChecks With addValidationChecks"
                                : "No addValidationChecks";
                Profile.trace(msg);
            }
            // With ErrorData, addValidationChecks sets the validation error flag itself; without
            // it, the flag is set here so a failure is never recorded without it.
            if( mbErrorData != null )
            {
                addValidationChecks( payUpdBean, mbErrorData );
            }
            else
            {
                payUpdBean.setValidationError(true);
            }

            if( bTrace )
            {
                String msg = (isDuplicate)
                                ? "payUpdBean.setDuplicate With setDuplicate"
                                : "No setDuplicate";
                Profile.trace(msg);
            }
            if( isDuplicate )
            {
                payUpdBean.setDuplicate((short) 1);
            }
        }

        // A switch on a null String throws NullPointerException, so a missing OUT_TXN_TYPE is
        // replaced with "", which simply matches none of the nested cases.
        if( cOutTxnType == null )
        {
            if( bTrace )
            {
                Profile.trace("cOutTxnType is NULL");
            }
            cOutTxnType = "";
        }

        // The same reason as above: a missing ACK_TXN_TYPE skips the whole switch, leaving only
        // the network fields and failure data set earlier.
        if( cAckTxnType != null )
        {
        // Acknowledgement types not listed below change nothing here; the fraud and sanctions
        // cases stamp the presentment with the current time, and their reject variants also flag
        // the payment.
        switch( cAckTxnType )
        {
            /*
             * MsgReject from CSM
             */
            case "IP_FROM_CSM_MSGREJECT" :
                if( bTrace )
                {
                    Profile.trace("IP_FROM_CSM_MSGREJECT payUpdBean.setVFundsReversed(FundsStatus.FAILED)");
                }
                // A message reject from the clearing side marks the payment as having a validation
                // error, whatever EmitterResult said.
                payUpdBean.setValidationError(true);
                break;
            /*
             * Fraud screen
             * --------------------
             * 'R' Presentment
             */
            case "IP_FRAUD_RESPONSE" :
                if( bTrace )
                {
                    Profile.trace("IP_FRAUD_RESPONSE presUpdBean.setFraudReviewed");
                }
                presUpdBean.setFraudReviewed(new Timestamp(System.currentTimeMillis()));
                break;
            case "IP_FRAUD_RESPONSE_REJECT" :
                /*
                 * update the "fraud" field of the Payment table
                 */
                if( bTrace )
                {
                    Profile.trace("IP_FRAUD_RESPONSE_REJECT presUpdBean.setFraud");
                }
                // A fraud reject touches both rows: the payment gets fraud = 1 and the presentment
                // gets a review time, so both proxies end up modified.
                payUpdBean.setFraud((short) 1);

                /*
                 * update the "fraud_reviewed" field of the Presentment table
                 */
                if( bTrace )
                {
                    Profile.trace("IP_FRAUD_RESPONSE_REJECT presUpdBean.setFraudReviewed");
                }
                presUpdBean.setFraudReviewed(new Timestamp(System.currentTimeMillis()));
                break;
            /*
             * Sanctions Screen
             * --------------------
             * 'R' Presentment
             */
            case "IP_SANCTION_RESPONSE" :
                if( bTrace )
                {
                    Profile.trace("IP_SANCTION_RESPONSE presUpdBean.setOfacReviewed");
                }
                presUpdBean.setOfacReviewed(new Timestamp(System.currentTimeMillis()));
                break;
            case "IP_SANCTION_RESPONSE_REJECT" :
                /*
                 * update the "ofac_match" field of the Payment table
                 */
                if( bTrace )
                {
                    Profile.trace("IP_SANCTION_RESPONSE_REJECT presUpdBean.setOfacMatch");
                }
                // Sets ofac_match = 1 on the payment, and the lines after it give the presentment
                // its review time, in the same way as the fraud reject.
                payUpdBean.setOfacMatch((short) 1);
                /*
                 * update the "ofac_review" field of the Presentment table
                 */
                if( bTrace )
                {
                    Profile.trace("IP_SANCTION_RESPONSE_REJECT presUpdBean.setOfacReviewed");
                }
                presUpdBean.setOfacReviewed(new Timestamp(System.currentTimeMillis()));
                break;
            /*
             * ACC
             * --------------------
             * 'P' Payment
             */
            case "IP_ACC_RESPONSE" :
                // For an account response, OUT_TXN_TYPE names the request that was sent. A
                // reversal request always gives SUCCESSFUL, while a credit or debit request gives
                // SUCCESSFUL only when the step did not fail. For example, ACK IP_ACC_RESPONSE
                // with OUT IP_ACC_DEBIT_REQUEST and EmitterResult "Ok" gives fundsTransferred =
                // SUCCESSFUL.
                switch( cOutTxnType )
                {
                    case "IP_ACC_CREDITREVERSAL_REQUEST" :
                        if( bTrace )
                        {
                            Profile.trace("IP_ACC_RESPONSE payUpdBean.setFundsReversed(FundsStatus.SUCCESSFUL)");
                        }
                        payUpdBean.setFundsReversed( FundsStatus.SUCCESSFUL);
                        break;
                    case "IP_ACC_DEBITREVERSAL_REQUEST" :
                        if( bTrace )
                        {
                            Profile.trace("IP_ACC_RESPONSE payUpdBean.setFundsReversed(FundsStatus.SUCCESSFUL)");
                        }
                        payUpdBean.setFundsReversed(FundsStatus.SUCCESSFUL);
                        break;
                    case "IP_ACC_CREDIT_REQUEST" :
                        // When the step failed, funds_transferred is left unchanged, but the
                        // failure branch above has already set the validation error.
                        if( !bFailed )
                        {
                            if( bTrace )
                            {
                                Profile.trace("IP_ACC_RESPONSE payUpdBean.setFundsTransferred(FundsStatus.SUCCESSFUL)");
                            }
                            payUpdBean.setFundsTransferred(FundsStatus.SUCCESSFUL);
                        }
                        break;
                    case "IP_ACC_DEBIT_REQUEST" :
                        if( !bFailed )
                        {
                            if( bTrace )
                            {
                                Profile.trace("IP_ACC_RESPONSE payUpdBean.setFundsTransferred(FundsStatus.SUCCESSFUL)");
                            }
                            payUpdBean.setFundsTransferred(FundsStatus.SUCCESSFUL);
                        }
                        break;
                }
                break;
            case "IP_ACC_RESPONSE_REJECT" :
                // Mirrors the success case: a reversal request gives FAILED unconditionally, while
                // a credit or debit request gives FAILED only when the step failed. For example, a
                // reject with EmitterResult "Ok" and OUT IP_ACC_CREDIT_REQUEST changes no funds
                // status.
                switch( cOutTxnType )
                {
                    case "IP_ACC_CREDITREVERSAL_REQUEST" :
                        if( bTrace )
                        {
                            Profile.trace("IP_ACC_RESPONSE_REJECT payUpdBean.setFundsReversed(FundsStatus.FAILED)");
                        }
                        payUpdBean.setFundsReversed(FundsStatus.FAILED);
                        break;
                    case "IP_ACC_DEBITREVERSAL_REQUEST" :
                        if( bTrace )
                        {
                            Profile.trace("IP_ACC_RESPONSE_REJECT payUpdBean.setFundsReversed(FundsStatus.FAILED)");
                        }
                        payUpdBean.setFundsReversed(FundsStatus.FAILED);
                        break;
                    case "IP_ACC_CREDIT_REQUEST" :
                        if( bFailed )
                        {
                            if( bTrace )
                            {
                                Profile.trace("IP_ACC_RESPONSE_REJECT payUpdBean.setFundsTransferred(FundsStatus.FAILED)");
                            }
                            payUpdBean.setFundsTransferred(FundsStatus.FAILED);
                        }
                        break;
                    case "IP_ACC_DEBIT_REQUEST" :
                        if( bFailed )
                        {
                            if( bTrace )
                            {
                                Profile.trace("IP_ACC_RESPONSE_REJECT payUpdBean.setFundsTransferred(FundsStatus.FAILED)");
                            }
                            payUpdBean.setFundsTransferred(FundsStatus.FAILED);
                        }
                        break;
                }
                break;
        }
        }
        if( bTrace )
        {
            Profile.trace("A_CreateUpdateAdjustment.ActionObj() - end case ***");
        }

        // Built on the connection stored by ActionInit; it is created only after all field
        // decisions, so a failure while reading input never opens it.
        updServices = new UpdateServices(dbCon, (short) 8);
        // The payment is written before the presentment; if the payment update throws, the
        // presentment update is not attempted.
        SendPaymentUpdate(updServices, payUpdBean, presentmentId);
        SendPresentmentUpdate(updServices, presUpdBean);
    }
    catch( Throwable t )
    {
        Profile.error("Error applying update: " + FTMException.formatThrowableTrace(t));
        throw new MbUserException("A_CreateUpdateAdjustment",
                                  "ActionObj()",
                                  "WMQIv50",
                                  "2949",
                                  "Exception raised in java node",
                                  new String[]{FTMException.formatThrowableTrace(t)});
    }
    finally
    {
        // Closed only when construction succeeded; if the failure came before construction,
        // updServices is still null and there is nothing to close.
        if( updServices != null )
        {
            if( bTrace )
            {
                Profile.trace("A_CreateUpdateAdjustment.ActionObj() - finally");
            }
            updServices.close();
        }
    }
    if( bTrace )
    {
        Profile.trace("A_CreateUpdateAdjustment.ActionObj() - exit");
    }
}


/**
 * Does nothing unless the proxy was modified; otherwise it applies the bean together with an
 * adjustment resource built for the batch's presentment.
 */
protected void
SendPaymentUpdate( final UpdateServices updServices,
                   final PaymentProxy updBean,
                   final PresentmentId presentmentId )
        throws UpdateServices.UpdateException
{
    if( updBean.isModified() )
    {
        try
        {
            // The bean's toString is built only when full tracing is on, so disabled tracing costs
            // no string building.
            if( Profile.isFullTrace() )
            {
                Profile.trace("A_CreateUpdateAdjustment.SendPaymentUpdate(" +
                              updBean.getBean().toString() + ")");
            }
            // the adjustment resource refers to the original presentment
            updServices.applyUpdates( updBean.getBean(),
                                      adjResource( updServices,
                                                   presentmentId,
                                                   "FTM for Interac Engine") );
        }
        catch( UpdateServices.UpdateException e )
        {
            Profile.error("Error applying Payment update: " + FTMException.formatThrowableTrace(e));
            // Logged here and rethrown unchanged, so ActionObj's handler also reports it and turns
            // it into an MbUserException.
            throw e;
        }
        finally
        {
            if( Profile.isFullTrace() )
            {
                Profile.trace("A_CreateUpdateAdjustment.SendPaymentUpdate(exit)");
            }
        }
    }
}


/**
 * Writes the presentment bean only if a review timestamp was set; unlike the payment update, it
 * passes no adjustment resource.
 */
protected void SendPresentmentUpdate( final UpdateServices updServices,
                                      final PresentmentProxy updBean )
        throws UpdateServices.UpdateException
{
    if( updBean.isModified() )
    {
        try
        {
            // Traces the numeric presentment id rather than the whole bean.
            if( Profile.isFullTrace() )
            {
                Profile.trace("A_CreateUpdateAdjustment.SendPresentmentUpdate(" +
                              updBean.getPresentmentId() + ")");
            }
            updServices.applyUpdates(updBean.getBean());
        }
        catch( UpdateServices.UpdateException e )
        {
            Profile.error("Error applying Presentment update: " + FTMException.formatThrowableTrace(e));
            throw e;
        }
        finally
        {
            if( Profile.isFullTrace() )
            {
                Profile.trace("A_CreateUpdateAdjustment.SendPresentmentUpdate(exit)");
            }
        }
    }
}


/**
 * Adds a validation check for each "Result" element below the error data
 * and marks the payment as having a validation error.
 */
protected void addValidationChecks( final PaymentProxy payUpdBean,
                                    final MbElement   errorData )
        throws MbException
{
    // Turns each Result child of errorData into a ValidationCheck and then marks the payment as
    // failed validation; the null check below means a null errorData changes nothing.
    if( Profile.isFullTrace() )
    {
        Profile.traceParams("A_CreateUpdateAdjustment.addValidationChecks(): -entry " +
                            payUpdBean.toString(),
                            errorData);
    }
    if( errorData != null )
    {
        // Evaluates a relative XPath, so only direct children named Result are returned; an
        // errorData with none gives an empty list.
        List<MbElement> results = (List<MbElement>) errorData.evaluateXPath("Result");
        List<ValidationCheck> checks = new ArrayList<>(results.size());
        if( Profile.isFullTrace() )
        {
            Profile.trace("addValidationChecks: adding " + results.size() + " checks");
        }
        for( MbElement mbElement : results )
        {
            String code = ElementHelper.getElementValueAsString(mbElement, "CODE", 0);
            // Missing fields get fixed defaults ("NARR", "Unknown", "UNKNOWN"); values that are
            // present are trimmed.
            code = (code != null) ? code.trim() : "NARR";

            String desc = ElementHelper.getElementValueAsString(mbElement, "DESCRIPTION", 0);
            desc = (desc != null) ? desc.trim() : "Unknown";

            String eType = ElementHelper.getElementValueAsString(mbElement, "TYPE", 0);
            eType = (eType != null) ? eType.trim() : "UNKNOWN";

            if( Profile.isFullTrace() )
            {
                Profile.trace( "addValidationChecks: ACTUAL: " + eType +
                               " ERRORCODE: " + code + " DETAIL: " + desc );
            }
            ValidationCheck check = new ValidationCheck( eType,
                                                         (short) 1,
                                                         'N' );
            // IP_ERROR_MODE is read again for every Result, so all checks in one call are named in
            // the same way.
            String cIpErrorMode = ElementHelper.getElementValueAsString( getREnvContext(),
                                                                         "IP_ERROR_MODE",
                                                                         0 );
            // In DualPFS mode the check is named after the error TYPE, otherwise after the CODE.
            // For example, CODE " E12 ", TYPE "FMT" and no DESCRIPTION give "E12" normally and
            // "FMT" in DualPFS, with actual "E12" and detail "Unknown" either way.
            if( "DualPFS".equals(cIpErrorMode) )
            {
                check = new ValidationCheck( eType,
                                             (short) 1,
                                             'N' );
            }
            else
            {
                code = (code != null) ? code.trim() : "";
                check = new ValidationCheck( code,
                                             (short) 1,
                                             'N' );
            }
            // The actual value is always the trimmed code, whichever mode chose the check's name.
            check.setActual(code);
            check.setDetailMessage(desc);
            checks.add(check);
        }
        // The additions are set only when at least one Result was found, so an empty list never
        // replaces what the bean already holds.
        if( !checks.isEmpty() )
        {
            payUpdBean.setValidationAdditions(checks);
        }
        // Set even when there were no Result children, so a present but empty errorData still
        // marks the payment as failed validation.
        payUpdBean.setValidationError(true);
    }

    if( Profile.isFullTrace() )
    {
        Profile.trace("A_CreateUpdateAdjustment.addValidationChecks(): -exit ");
    }
}


/**
 * When tracing, reports the connection's state through dbHelper before releasing it; the
 * connection is not closed here.
 */
protected void
ActionFinalize()
    throws MbException
{
    if( Profile.isFullTrace() )
    {
        Profile.trace("A_CreateUpdateAdjustment.ActionFinalize() - entry");
        dbHelper.traceConnection(dbCon);
        Profile.trace("A_CreateUpdateAdjustment.ActionFinalize() - exit");
    }
    // Clearing the field means a later ActionObj without a new ActionInit gets a null connection.
    dbCon = null;
}


/**
 * Builds the adjustment resource for one presentment and source label, as an anonymous subclass of
 * UpdateServices' inner class; the outer instance is given with services.new.
 */
private UpdateServices.UpdateAdjustmentResource
adjResource( final UpdateServices services,
             final PresentmentId presid,
             final String source )
{
    return services.new UpdateAdjustmentResource( services,
                                                  presid,
                                                  source )
    {
        // The overload that takes a sequence id yields no lot at all.
        @Override
        protected ISNLot getISNLot( final int count,
                                    final short seqId,
                                    final BusinessDayModel bday,
                                    final Presentment[] presentments  )
                throws DatabaseAccessorException,
                       ISNException
        {
            return null;
        }

        // The log, error, database-exception and no-action hooks are empty, so the resource
        // reports nothing itself; failures reach this class only as thrown UpdateExceptions.
        @Override
        protected void log( final String text )
        {}

        @Override
        protected void error( final String text )
        {}

        @Override
        protected void reportDBXcp( final DatabaseAccessorException xcp )
        {}

        @Override
        protected void reportNoAction( final String actionType,
                                       final long paymentId )
        {}

        // The overload without a sequence id yields a lot whatever count, business day or
        // presentments are passed.
        @Override
        protected ISNLot getISNLot( final int count,
                                    final BusinessDayModel bday,
                                    final Presentment[] presentments  )
                throws DatabaseAccessorException,
                       ISNException
        {
            return new ISNLot()
            {
                @Override
                public long getISN()
                {
                    // Every ISN this lot hands out is 0.
                    return 0;
                }
            };
        }
    };
}
}
