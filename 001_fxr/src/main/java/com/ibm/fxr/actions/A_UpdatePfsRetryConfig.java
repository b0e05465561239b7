/*
 * Moves a payment transaction into or out of a retry protocol through RetryAPI, as chosen by an
 * action parameter (START, COMPLETE or EXHAUSTED) and a category parameter from the transition
 * configuration. ActionInit gets a database connection, registers the JMS event processor and
 * reads both parameters, only logging values it does not expect. For START it also reads the
 * database's current time. ActionObj then uses that shared connection and time to read the
 * object's scheme, retry category and reason code and calls the matching RetryAPI method, so
 * ActionInit must run before ActionObj. ActionFinalize drops the connection reference.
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class A_UpdatePfsRetryConfig extends ActionInstance{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM Copyright IBM Corporation 2021, 2022. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; 


	/**
	 * Takes the current time from the database rather than the JVM, so the retry delay in
	 * ActionObj is measured against the database clock.
	 */
	private static final String SQL_GET_FTM_TIMESTAMP = "SELECT FTM_TIMESTAMP() FROM SYSIBM.SYSDUMMY1";
	/**
	 * Returns the newest ERROR row for the object, skipping rows with code DS24 unless their type
	 * is 'Payment Timeout'.
	 */
	private static final String SQL_GET_ERROR_DESC = "SELECT DESCRIPTION FROM ERROR WHERE OBJ_ID = ? AND NOT (CODE='DS24' AND TYPE<>'Payment Timeout') ORDER BY CREATED DESC FETCH FIRST ROW ONLY";

	private static final String A_PARAM_ACTION_START = "START";
	private static final String A_PARAM_ACTION_COMPLETE = "COMPLETE";
	private static final String A_PARAM_ACTION_EXHAUSTED = "EXHAUSTED";
	private static final String A_PARAM_CATEGORY_PRECHECK = "IP_RETRY_PRECHECK";
	private static final String A_PARAM_CATEGORY_PRESUBMIT = "IP_RETRY_PRESUBMIT";
	private static final String A_PARAM_CATEGORY_CSM = "IP_RETRY_CSM";

	// Define the action name
	private static String ACTION_NAME;
	
	//connection to the database used while processing
	private Connection dbCon 		= null;

	/**
	 * Both are set in ActionInit from ACTION/PARAM and read by ActionObj for each object.
	 */
	private String actionParam;
	private String categoryParam;

	/**
	 * Set only when the action is START; for other actions it keeps its previous value.
	 */
	private java.util.Date ftmTimestamp;
	/**
	 * Parses RETRY_TIME as 17 digits: year, month, day, hour, minute, second and millisecond.
	 */
	private java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS");
		
	/**
	 * Provides the symbolic name that can be used for this instance.
	 */
	@Override
    public String getEventSourceName() {
        return ACTION_NAME;
    }
    
    

	
	// 
	// Init pseudo constants from configuration DB. 
	// 
	protected synchronized void InitPseudoConstants() throws MbException {
		Profile.trace("A_UpdatePfsRetryConfig.InitPseudoConstants() - entry");
		// ACTION_NAME is static, so each call overwrites the name returned by getEventSourceName
		// for every instance.
		ACTION_NAME = ElementHelper.getElementValueAsString(this.getTransition(), "ACTION", 0);

		//AbstractCodeInitializer is used to initialize pseudo-constants on 
		// the appropriate classes
		AbstractCodeInitializer aci = new AbstractCodeInitializer();
		try {
			// A failure here becomes an MbUserException with message 2951, carrying the database
			// error text.
			aci.init(getConnection(), null);
		} catch (DatabaseManagerException e) {
			Object[] params = new Object[] {e.getMessage()};
            throw new MbUserException(this.getClass().getName(), "InitPseudoConstants()",
                    "BIPmsgs", "2951",
                    "AbstractCodeInitializer.init()", 
                    params);
		}
		Profile.trace("A_UpdatePfsRetryConfig.InitPseudoConstants() - exit");
	}



	//get the connection to the database
	private Connection getConnection() throws MbException {
		Profile.trace("A_UpdatePfsRetryConfig.getConnection() - entry");
		try {
			Connection conn = dbHelper.getJDBCConnection();
			return conn; 
		}
		finally {
			Profile.trace("A_UpdatePfsRetryConfig.getConnection() - exit");
		}
	}
	
	/*********************************************************************************
	* Gets the DB connection, registers the JMS event processor and reads the
	* action parameters.
	* @throws MbException if an error occurred 
	**********************************************************************************/
	protected void ActionInit() throws MbException {
		Profile.trace("A_UpdatePfsRetryConfig.ActionInit() - entry");
		
		// Kept in dbCon so ActionObj and getErrorDescription use this same connection.
		dbCon = getConnection();

		try {
			// If registration fails, the error is logged and rethrown, and the parameters below
			// are never read.
			FTM_DP_JMSEventProcessor.getInstance().registerEventProcessor();
		} 
		catch (EventManagerException | IOException | AppBridgeException e) {
			Profile.error("Error initializing Retry update: " + e.toString());
			
			e.printStackTrace();
					
			throw new MbUserException("A_UpdatePfsRetryConfig",
					"ActionInit()",
					"WMQIv50",
					"2949", 
					"Exception raised in java node", 
					new String[] { e.toString() });
		}

		actionParam = ElementHelper.getElementValueAsString(
			this.getTransition(), "ACTION/PARAM/action", 0);

		categoryParam = ElementHelper.getElementValueAsString(
			this.getTransition(), "ACTION/PARAM/category", 0);

		// An unknown or missing action is only logged; ActionObj then matches none of its branches
		// and only writes the warning trace.
		if (actionParam == null || 
			(!A_PARAM_ACTION_COMPLETE.equals(actionParam) && 
			 !A_PARAM_ACTION_EXHAUSTED.equals(actionParam) &&
			 !A_PARAM_ACTION_START.equals(actionParam))) {
				 
			String msg = "Error: A_UpdatePfsRetryConfig invoked with unexpected action parameter " + 
							 (actionParam == null ? "(null)" : actionParam); 

			Profile.error(msg);
		}

		// The category is checked only for COMPLETE; START and EXHAUSTED use the object's own
		// RETRY_CATEGORY instead.
		if (A_PARAM_ACTION_COMPLETE.equals(actionParam) && 
			(!A_PARAM_CATEGORY_CSM.equals(categoryParam) && 
			 !A_PARAM_CATEGORY_PRECHECK.equals(categoryParam) &&
			 !A_PARAM_CATEGORY_PRESUBMIT.equals(categoryParam))) {
			
			String msg = "Error: A_UpdatePfsRetryConfig invoked with unexpected category parameter " + 
							(categoryParam == null ? "(null)" : categoryParam); 
			Profile.error(msg);
		}

		if (A_PARAM_ACTION_START.equals(actionParam))			
		{
			try {
				try (
					PreparedStatement stmt = dbCon.prepareCall(SQL_GET_FTM_TIMESTAMP);
					ResultSet rs = stmt.executeQuery()) 
				{
					// If no row is returned, ftmTimestamp keeps its earlier value.
					if(rs.next()){ 
						ftmTimestamp = rs.getTimestamp(1);
					}
				}
			} catch (SQLException e) {
				Object[] params = new Object[] {e.getMessage()};
	            throw new MbUserException(this.getClass().getName(), "ActionInit()",
	                    "BIPmsgs", "2951",
	                    "SQLException", 
	                    params);
			}
		}

		Profile.trace("A_UpdatePfsRetryConfig.ActionInit() - exit");
	}
	
	
	/*********************************************************************************
	* Action specific Logic Handling.
	* @throws MbException if an error occurred 
	**********************************************************************************/
	protected void ActionObj() throws MbException {
		Profile.trace("A_UpdatePfsRetryConfig.ActionObj() - entry ***");

		// The ID is copied into the PMP variables as CURRENT_ID before any retry call.
		Long id = ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0);
		ElementHelper.setValue(this.getPMPVars(), "CURRENT_ID", id);

		// Initialize the transactionId
		TransactionId transId = IdFactory.createTransactionId(id);

		RetryAPI rApi = new RetryAPI();

		String lastRetryCategory = ElementHelper.getElementValueAsString(transitionObjElem, "RETRY_CATEGORY", 0);

		String lastReasonCode = ElementHelper.getElementValueAsString(transitionObjElem, "RETRY_REASON_CODE", 0);

		String scheme = ElementHelper.getElementValueAsString(transitionObjElem, "SCHEME", 0);

		try {
			// START needs all three object fields; if any is null, control falls through to the
			// warning branch.
			if (A_PARAM_ACTION_START.equals(actionParam) && 
					(scheme != null && lastRetryCategory != null && lastReasonCode != null)) {

				// Determine elapsed time until next retry
				String retryTime = ElementHelper.getElementValueAsString(
					transitionObjElem, "RETRY_TIME", 0);

				// Stays 1 when RETRY_TIME is missing or cannot be parsed.
				int seconds = 1; // default to 1 second retry time

				if (retryTime != null) try {
					java.util.Date ts = sdf.parse(retryTime);
					
					// Integer division truncates, and past times clamp to 0: a RETRY_TIME 90,500
					// ms after ftmTimestamp gives 90 seconds, and one 2,000 ms before it gives 0.
					seconds =  (int)Math.max(0, (ts.getTime() - ftmTimestamp.getTime()) / 1000);

				} catch (java.text.ParseException e) {
					// leave the default
				}
				
				// Can be an empty string when the object has no matching ERROR row.
				String desc = getErrorDescription(id);

				Profile.trace(String.format("calling retryProtocol with ID: %1$s, "
				        + "SCHEME: %2$s, RETRY_CATEGORY: %3$s, RETRY_REASON_CODE: %4$s,"
				        + " SECONDS: %5$s, DESCRIPTION: %6$s", 
					String.valueOf(id), scheme, lastRetryCategory, lastReasonCode, seconds, desc));

				// Entering the retry protocol marks the payment update as a validation error and
				// passes the error description.
				rApi.retryProtocol(dbCon, transId, PaymentSchemeId.valueOf(scheme), lastRetryCategory, lastReasonCode, seconds,
					new PaymentUpdateBean().setValidationError(true), desc);

			} else if (A_PARAM_ACTION_COMPLETE.equals(actionParam) && categoryParam != null && categoryParam.equals(lastRetryCategory)) {			
				
				Profile.trace(String.format("calling exitRetryProtocol with ID: %1$s, "
                        + "RETRY_CATEGORY: %2$s, STATUS: COMPLETED",
					String.valueOf(id), lastRetryCategory));
				// Reached only when the configured category equals the object's RETRY_CATEGORY;
				// for example, category IP_RETRY_CSM with a stored IP_RETRY_PRECHECK gets only the
				// warning trace. No description is passed and the validation error flag is false.
				rApi.exitRetryProtocol(dbCon, transId, lastRetryCategory, "COMPLETED", 
					new PaymentUpdateBean().setValidationError(false), null);

			} else if (A_PARAM_ACTION_EXHAUSTED.equals(actionParam) && lastRetryCategory != null) {

				String desc = getErrorDescription(id);
	
				Profile.trace(String.format("calling exitRetryProtocol with ID: %1$s, RETRY_CATEGORY:"
                        + " %2$s, STATUS: EXHAUSTED, DESCRIPTION: %3$s",
					String.valueOf(id), lastRetryCategory, desc));

				// EXHAUSTED ignores categoryParam and exits whatever category the object holds,
				// with the validation error flag set.
				rApi.exitRetryProtocol(dbCon, transId, lastRetryCategory, "EXHAUSTED",
					new PaymentUpdateBean().setValidationError(true), desc);

			} else {
				// Written at trace level only, so skipped objects do not show up as errors.
				Profile.trace(String.format("Warning: retryAPI not called. "
				                        + "ID: %1$s, action: %2$s, SCHEME: %3$s, "
				                        + "RETRY_CATEGORY: %4$s, LAST_RETRY_CATEGORY: %5$s, "
				+ "RETRY_REASON_CODE: %6$s", 
					String.valueOf(id), actionParam, scheme, categoryParam, lastRetryCategory, lastReasonCode));
			}

		} catch (RetryException e) {

			Profile.error("Error applying Retry update: " + e.toString());
			
			e.printStackTrace();
			
			// Only RetryException is wrapped here, as message 2949; other exceptions propagate
			// unchanged.
			throw new MbUserException("A_UpdatePfsRetryConfig",
					"ActionObj()",
					"WMQIv50",
					"2949", 
					"Exception raised in java node", 
					new String[] { e.toString() });
		}
		Profile.trace("A_UpdatePfsRetryConfig.ActionObj() - exit");
	}

	/*********************************************************************************
	* Tasks to do at the end of the message processing. 
	* @throws MbException if an error occurred 
	**********************************************************************************/
	protected void ActionFinalize() throws MbException {
		Profile.trace("A_UpdatePfsRetryConfig.ActionFinalize() - entry");

		// The connection is traced only under full trace, and the exit trace is written only in
		// that case too.
		if (Profile.isFullTrace()) {
			dbHelper.traceConnection(dbCon);
			Profile.trace("A_UpdatePfsRetryConfig.ActionFinalize() - exit");
		}
		// Only the reference is cleared; ActionInit gets a connection again before the next use.
		dbCon = null;
	}


	/**
	 * Returns the newest matching description, "" when there is no row or a SQLException is
	 * traced, or null when the row's DESCRIPTION is SQL NULL.
	 */
	private String getErrorDescription (final Long id) {

		String result = "";

		try {

			try ( PreparedStatement qry = dbCon.prepareStatement(SQL_GET_ERROR_DESC) ) {
				// The object ID binds to OBJ_ID, so the lookup is limited to this transaction's
				// errors.
				qry.setLong(1, id);

				try ( ResultSet rslt = qry.executeQuery() ) {

					if (rslt.next()) {
						result = rslt.getString("DESCRIPTION");
					}
				}
			}
			
		} catch (SQLException e) {
			Profile.trace("A_UpdatePfsRetryConfig.getErrorDescription() - SQLException: " + e.getMessage());
		}

		return result;	
	}  

}
