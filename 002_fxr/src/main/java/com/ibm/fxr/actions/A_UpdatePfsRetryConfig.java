/*
 * Applies retry-protocol updates to payment objects through RetryAPI, driven by an action
 * parameter of START, COMPLETE or EXHAUSTED read from the transition. ActionInit opens a
 * schema-bound JDBC connection, reads and checks the parameters and, for START, fetches one
 * database timestamp. ActionObj then reads the ID, RETRY_CATEGORY, RETRY_REASON_CODE and SCHEME of
 * each object and picks one of the RetryAPI calls or a warning trace. ActionObj relies on the
 * connection, parameters and timestamp that ActionInit leaves in instance fields, and
 * ActionFinalize clears the connection field afterwards.
 */
package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.ftm.base.database.exceptions.RetryException;
import com.ibm.ftm.base.util.database.id.IdFactory;
import com.ibm.ftm.base.util.database.id.PaymentSchemeId;
import com.ibm.ftm.base.util.database.id.TransactionId;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.profiling.Profile;
import com.ibm.fxh.txacc.utilities.RetryAPI;
import com.ibm.fxh.utils.ElementHelper;
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;
import com.ibm.paydir.appbridge.AppBridgeException;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.event.EventManagerException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**********************************************************************************************************************
* Full Name        : com.ibm.fxr.actions.A_UpdatePfsRetryConfig
* 
* Description: This Java action is used by the PFS to manage the retry protocol for payment objects transiting the PFS.
*
* Parameters:
*     action   (START|COMPLETE|EXHAUSTED)
*     category (IP_RETRY_PRECHECK|IP_RETRY_PRESUBMIT|IP_RETRY_CSM), checked for COMPLETE
**********************************************************************************************************************/

public final class A_UpdatePfsRetryConfig extends ActionInstance {
    /**
     * Copyright for this source.
     */
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
                                            "Copyright IBM Corporation 2021. All Rights Reserved. " +
                                            "US Government Users Restricted Rights- Use, duplication or disclosure " +
                                            "restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    /**
     * Set by ActionInit and used by ActionObj and getErrorDescription, so those calls need
     * ActionInit to have run first.
     */
    private Connection con = null;     //     JDBC connection to access tables
    /**
     * Read in ActionInit. A value outside the three constants is only logged, so ActionObj later
     * reaches its warning branch for every object.
     */
    private String     actionParam;    //     The 'action' parameter, one of COMPLETE, EXHAUSTED, or START
    /**
     * Used by ActionObj only for COMPLETE, where it must equal the object's own RETRY_CATEGORY for
     * the exit call to happen.
     */
    private String     categoryParam;  //     The 'category' parameter, one of IP_RETRY_PRECHECK,
                                       //        IP_RETRY_PRESUBMIT or IP_RETRY_CSM
    private Date       ftmTimestamp;   //     database timestamp used as time base for the retry delay
    /**
     * Pattern of 17 digits (year down to milliseconds) that RETRY_TIME must match before a delay
     * can be computed from it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    
    /**
     * SQL queries.
     */
    private static final String SQL_GET_FTM_TIMESTAMP =
            "SELECT FTM_TIMESTAMP() FROM SYSIBM.SYSDUMMY1";
    /**
     * Takes the newest ERROR row for the object by CREATED, skipping rows with CODE DS24 unless
     * their TYPE is 'Payment Timeout'.
     */
    private static final String SQL_GET_ERROR_DESC =
            "SELECT DESCRIPTION FROM ERROR WHERE OBJ_ID = ? " +
                                                      "AND NOT (CODE='DS24' AND TYPE<>'Payment Timeout') " +
                                                      "ORDER BY CREATED DESC " +
                                                      "FETCH FIRST ROW ONLY";
    /**
     * Static, so every instance shares the value stored by the most recent InitPseudoConstants
     * call.
     */
    private static String ACTION_NAME;

    
    /**
     * Returns the shared ACTION_NAME, which stays null until InitPseudoConstants has set it.
     */
    public String getEventSourceName() {
        return ACTION_NAME;
    }

    /**
     * Synchronized because it writes the static ACTION_NAME and sets up shared abstract-code
     * support.
     */
    protected synchronized void InitPseudoConstants() throws MbException {
        Profile.trace("A_UpdatePfsRetryConfig.InitPseudoConstants() - entry");
        ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);

        // Initialize the abstract code support
        AbstractCodeInitializer aci = new AbstractCodeInitializer();
        try {
            aci.init(getConnection(), null);
        } catch (DatabaseManagerException e) {
            // Database failures are rethrown as MbUserException with message 2951, so
            // initialisation stops instead of going on with the code tables unloaded.
            Object[] params = {e.getMessage()};
            throw new MbUserException(this.getClass().getName(), "InitPseudoConstants()",
                    "BIPmsgs", "2951", "AbstractCodeInitializer.init()", params);
        }

        Profile.trace("A_UpdatePfsRetryConfig.InitPseudoConstants() - exit");
    }
    
    
    /**
     * Sets both CURRENT SCHEMA and CURRENT PATH to the helper's schema. This lets the unqualified
     * ERROR table and the unqualified FTM_TIMESTAMP() function in the queries resolve there.
     */
    private Connection getConnection() throws MbException {
        Profile.trace("A_UpdatePfsRetryConfig.getConnection() - entry");
        Connection conn;

        try {
            conn = dbHelper.getJDBCConnection();

            String schema = dbHelper.getSchema();
            // Each statement runs in try-with-resources, so it is closed even when execute throws.
            try (CallableStatement stmt = conn.prepareCall("SET CURRENT SCHEMA = '" + schema + "'")) {
                stmt.execute();
            }

            try (CallableStatement stmt = conn.prepareCall("SET CURRENT PATH = '" + schema + "'")) {
                stmt.execute();
            }
        } catch (SQLException e) {
            // Any SQLException from opening or configuring the connection becomes an
            // MbUserException. The exit trace still runs from the finally block.
            Object[] params = {e.getMessage()};
            throw new MbUserException(this.getClass().getName(), "getConnection()",
                "BIPmsgs", "2951", "SQLException", params);
        } finally {
            Profile.trace("A_UpdatePfsRetryConfig.getConnection() - exit");
        }

        return conn;
    }
    
    /**
     * PURPOSE
     *      This method extracts the ACTION, and parameters from the ACTION element.
     */
    protected void ActionInit() throws MbException {
        Profile.trace("A_UpdatePfsRetryConfig.ActionInit() - entry");

        // Opens the connection first, because the START timestamp query below and all of ActionObj
        // use it.
        con = getConnection();

        try {
            // Failure to register the JMS event processor aborts ActionInit with an
            // MbUserException, before any parameter is read.
            FTM_DP_JMSEventProcessor.getInstance().registerEventProcessor();
        } catch (EventManagerException | IOException | AppBridgeException e) {
            Profile.error("Error initializing Retry update: " + e.toString());
            e.printStackTrace();
            throw new MbUserException("A_UpdatePfsRetryConfig", "ActionInit()",
                                      "WMQIv50", "2949",
                                      "Exception raised in java node",
                                      new String[] {e.toString()});
        }

        // Retrieve the action parameters
        actionParam = ElementHelper.getElementValueAsString(getTransition(), "ACTION/PARAM/action", 0);
        // The category may be absent. It is checked only when the action is COMPLETE.
        categoryParam = ElementHelper.getElementValueAsString(getTransition(), "ACTION/PARAM/category", 0);
        // An invalid action is only logged, not thrown, and processing goes on.
        if (actionParam == null || 
                (!A_PARAM_ACTION_COMPLETE.equals(actionParam)   &&
                 !A_PARAM_ACTION_EXHAUSTED.equals(actionParam)  &&
                 !A_PARAM_ACTION_START.equals(actionParam))        ) {
            String msg = "Error: A_UpdatePfsRetryConfig invoked with unexpected action parameter " +
                         (actionParam==null ? "(null)" : actionParam);
            Profile.error(msg);
        }
        // For COMPLETE, a category outside the three constants, or a null one, is logged.
        // ActionObj will then find no match and skip the exit call.
        if (A_PARAM_ACTION_COMPLETE.equals(actionParam)  &&
            !A_PARAM_CATEGORY_CSM.equals(categoryParam)       &&
            !A_PARAM_CATEGORY_PRECHECK.equals(categoryParam)  &&
            !A_PARAM_CATEGORY_PRESUBMIT.equals(categoryParam)) {
            String msg = "Error: A_UpdatePfsRetryConfig invoked with unexpected category parameter " +
                    (categoryParam==null ? "(null)" : categoryParam);
            Profile.error(msg);
        }

        // The timestamp is fetched once per ActionInit, so every object handled afterwards
        // measures its delay from the same database time.
        if (A_PARAM_ACTION_START.equals(actionParam)) {
            // Obtain the database timestamp used as the time base for computing the retry delay
            try (PreparedStatement stmt = con.prepareCall(SQL_GET_FTM_TIMESTAMP);
                 ResultSet rs = stmt.executeQuery();) {
                // If the query returns no row, ftmTimestamp keeps its earlier value.
                if (rs.next()) {
                    ftmTimestamp = rs.getTimestamp(1);
                }
            } catch (SQLException e) {
                Object[] params = {e.getMessage()};
                throw new MbUserException(this.getClass().getName(), "ActionInit()",
                    "BIPmsgs", "2951", "SQLException", params);
            }
        }

        Profile.trace("A_UpdatePfsRetryConfig.ActionInit() - exit");
    }


    /**
     * PURPOSE
     *      Applies the START, COMPLETE or EXHAUSTED retry update to the transition object.
     */
    protected void ActionObj() throws MbException {
        Profile.trace("A_UpdatePfsRetryConfig.ActionObj() - entry ***");

        // Extract information from the transitionObjElem
        Long id = ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0);
        // CURRENT_ID is stored before any branch runs, so it is set even when no RetryAPI call
        // follows.
        ElementHelper.setValue(getPMPVars(), "CURRENT_ID", id);

        TransactionId transId = IdFactory.createTransactionId(id);
        RetryAPI rApi = new RetryAPI();

        String lastRetryCategory = ElementHelper.getElementValueAsString(transitionObjElem, "RETRY_CATEGORY", 0);
        String lastReasonCode    = ElementHelper.getElementValueAsString(transitionObjElem, "RETRY_REASON_CODE", 0);
        String scheme            = ElementHelper.getElementValueAsString(transitionObjElem, "SCHEME", 0);

        try {
            // START needs all three of scheme, category and reason code. If any one is null,
            // control falls through to the later branches and usually ends in the warning trace.
            if (A_PARAM_ACTION_START.equals(actionParam)  &&
                     scheme != null                       &&
                     lastRetryCategory != null            &&
                     lastReasonCode != null                  ) {
                // Apply START based on the retry time received from the transition object
                // NOTE: "SECONDS" is the delay until RETRY_TIME relative to the database timestamp,
                //       1 if RETRY_TIME cannot be parsed
                String retryTime = ElementHelper.getElementValueAsString(transitionObjElem, "RETRY_TIME", 0);
                // Default of 1 second, kept when RETRY_TIME is absent or fails to parse.
                int seconds = 1;
                if (retryTime != null) try {
                    Date ts = sdf.parse(retryTime);
                    // Integer division truncates the milliseconds. For example, a RETRY_TIME
                    // 90,500 ms after the database timestamp gives 90, and one 4,500 ms before it
                    // gives -4, which Math.max turns into 0.
                    seconds = (int) Math.max(0, (ts.getTime() - ftmTimestamp.getTime()) / 1000);
                } catch (ParseException pe) {
                    // ignore
                }

                // An empty string comes back when no matching ERROR row exists or the query fails.
                String desc = getErrorDescription(id);

                Profile.trace(String.format("calling retryProtocol with ID: %1$s, SCHEME: %2$s, " +
                                            "RETRY_CATEGORY: %3$s, RETRY_REASON_CODE: %4$s, " +
                                            "SECONDS: %5$s, DESCRIPTION: %6$s",
                                            String.valueOf(id),
                                            scheme,
                                            lastRetryCategory, lastReasonCode,
                                            seconds,
                                            desc));
                // PaymentSchemeId.valueOf converts the SCHEME text. START and EXHAUSTED send a
                // bean with the validation-error flag set to true.
                rApi.retryProtocol(con, transId, PaymentSchemeId.valueOf(scheme), 
                                   lastRetryCategory, lastReasonCode,
                                   seconds,
                                   new PaymentUpdateBean().setValidationError(true),
                                   desc);
            } else if (A_PARAM_ACTION_COMPLETE.equals(actionParam)  &&
                       (categoryParam != null && categoryParam.equals(lastRetryCategory))){
                                                                     
                Profile.trace(String.format("calling exitRetryProtocol with ID: %1$s, RETRY_CATEGORY: %2$s, STATUS: COMPLETED",
                                            String.valueOf(id),
                                            lastRetryCategory));
                // COMPLETE passes a bean with the validation-error flag false and no description.
                rApi.exitRetryProtocol(con, transId,
                                       lastRetryCategory, "COMPLETED",
                                       new PaymentUpdateBean().setValidationError(false), null);
            } else if (A_PARAM_ACTION_EXHAUSTED.equals(actionParam)  &&
                       lastRetryCategory != null                        )  {
                // The latest error text is attached so the exhausted exit carries the last failure
                // reason.
                String desc = getErrorDescription(id);

                Profile.trace(String.format("calling exitRetryProtocol with ID: %1$s, RETRY_CATEGORY: %2$s, STATUS: EXHAUSTED, DESCRIPTION: %3$s",
                                            String.valueOf(id),
                                            lastRetryCategory,
                                            desc));
                rApi.exitRetryProtocol(con, transId,
                                       lastRetryCategory, "EXHAUSTED",
                                       new PaymentUpdateBean().setValidationError(true), desc);
            } else {
                // Reached for unknown actions and for each branch whose preconditions fail. It
                // only traces the values, so the object passes through unchanged.
                Profile.trace(String.format("Warning: retryAPI not called. ID: %1$s, " +
                                            "action: %2$s, " +
                                            "SCHEME: %3$s, " +
                                            "RETRY_CATEGORY: %4$s, " +
                                            "LAST_RETRY_CATEGORY: %5$s, " +
                                            "RETRY_REASON_CODE: %6$s",
                                            String.valueOf(id),
                                            actionParam,
                                            scheme,
                                            categoryParam,
                                            lastRetryCategory,
                                            lastReasonCode));
            }
        } catch (RetryException e) {
            // Only RetryException is caught here and rewrapped as MbUserException 2949. Other
            // exceptions from the branches propagate as they are.
            Profile.error("Error applying Retry update: " + e.toString());
            e.printStackTrace();
            throw new MbUserException("A_UpdatePfsRetryConfig", "ActionObj()",
                                      "WMQIv50", "2949",
                                      "Exception raised in java node",
                                      new String[] {e.toString()});

        }

        Profile.trace("A_UpdatePfsRetryConfig.ActionObj() - exit");
    }


    protected void ActionFinalize() throws MbException {
        Profile.trace("A_UpdatePfsRetryConfig.ActionFinalize() - entry");
        // Only clears the field. ActionInit obtains a new connection on its next run.
        con = null;
        Profile.trace("A_UpdatePfsRetryConfig.ActionFinalize() - exit");
    }


    /**
     * PURPOSE
     *      This method fetches the last error message associated to a specific payment object.
     * 
     *      OUTPUT:  the String error description
     */
    private String getErrorDescription(Long id) {
        // Starts as "" so callers get an empty string, not null, when no row is found or an
        // SQLException is swallowed.
        String result = "";

        try {
            try (PreparedStatement qry = con.prepareStatement(SQL_GET_ERROR_DESC);) {
                qry.setLong(1, id);
                try (ResultSet rslt = qry.executeQuery();) {
                    if (rslt.next()) {
                        // Can still return null if the selected row's DESCRIPTION column is null.
                        result = rslt.getString("DESCRIPTION");
                    }
                }
            }
        } catch (SQLException e) {
            // The error is traced and not rethrown, so the START or EXHAUSTED retry call still
            // goes ahead with the empty description.
            Profile.trace("A_UpdatePfsRetryConfig.getErrorDescription() - SQLException: " + e.getMessage());
        }

        return result;
    }

    
    /**
     * Accepted values of the action parameter, compared with equals in both ActionInit and
     * ActionObj.
     */
    private static final String A_PARAM_ACTION_START       = "START";
    private static final String A_PARAM_ACTION_COMPLETE    = "COMPLETE";
    private static final String A_PARAM_ACTION_EXHAUSTED   = "EXHAUSTED";

    /**
     * Accepted category values. Only the COMPLETE action checks categoryParam against them.
     */
    private static final String A_PARAM_CATEGORY_PRECHECK  = "IP_RETRY_PRECHECK";
    private static final String A_PARAM_CATEGORY_PRESUBMIT = "IP_RETRY_PRESUBMIT";
    private static final String A_PARAM_CATEGORY_CSM       = "IP_RETRY_CSM";
}
