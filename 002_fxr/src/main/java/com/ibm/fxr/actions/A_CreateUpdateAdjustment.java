/*
 * Turns one transition object's environment context into database updates for a payment and its
 * processing-batch presentment. The context supplies ids, emitter result, network id and status,
 * error data and acknowledgement and outbound transaction types. Two inner proxies wrap the update
 * beans and record whether any setter ran, so untouched beans are never sent. ActionInit opens the
 * connection held in con, ActionObj uses it for each object through UpdateServices, and
 * ActionFinalize drops the reference. InitPseudoConstants reads the action name and loads database
 * code constants over a connection of its own.
 */
package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.profiling.Profile;
import com.ibm.fxh.utilities.data.types.FundsStatus;
import com.ibm.fxh.utils.ElementHelper;
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.database.id.IdFactory;
import com.ibm.icpcs.utilities.database.id.PaymentId;
import com.ibm.icpcs.utilities.database.id.PresentmentId;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;
import com.ibm.icpcs.utilities.normalized.ValidationCheck;
import com.ibm.paydir.appbridge.AppBridgeException;
import com.ibm.paydir.ima.txacc.app.bridge.PresentmentUpdateBean;
import com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean;
import com.ibm.paydir.ima.txacc.database.services.UpdateServices;
import com.ibm.paydir.ima.txacc.event.EventManagerException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class A_CreateUpdateAdjustment extends ActionInstance
{	
	private static final String COPYRIGHT =
		"Licensed Materials - Property of Sample Vendor " +
	    "Copyright Sample Vendor 2020, 2021. All Rights Reserved. " +
	    "US Government Users Restricted Rights- Use, duplication or disclosure " +
	    "restricted by GSA ADP Schedule Contract with Sample Vendor.";
	
	/**
	 * Static, so every instance shares it; it is written by InitPseudoConstants from the
	 * transition's ACTION element and returned by getEventSourceName, so it stays null until that
	 * method has run.
	 */
	private static String ACTION_NAME;
	  
	/**
	 * Every setter writes through to the bean and raises bModified, which SendPaymentUpdate checks
	 * before applying anything; writing to the bean obtained from getBean bypasses the flag and
	 * would leave such a change unsent.
	 */
	private class PaymentProxy
	{
		private PaymentUpdateBean updateBean = null;
		/**
		 * Never reset once true; ActionObj builds a new proxy for each object, so the flag covers
		 * one object only.
		 */
		private boolean	bModified = false;

		PaymentProxy(PaymentId paymentId)
		{ updateBean = new PaymentUpdateBean(paymentId); }
		
		boolean isModified()
		{ return bModified; }
		
		PaymentUpdateBean getBean()
		{ return updateBean; }
		
		long getPaymentId()
		{ return updateBean.getPaymentId(); }
		
		void setNetworkId(String networkId)
		{
			updateBean.setNetworkId(networkId);
			bModified = true;
		}
		
		void setNetworkStatus(String networkStatus)
		{
			updateBean.setNetworkStatus(networkStatus);
			bModified = true;
		}
		
		void setDuplicate(short val)
		{
			updateBean.setDuplicate(val);
			bModified = true;
		}
		
		void setFraud(short val)
		{
			updateBean.setFraud(val);	
			bModified = true;
		}
		
		void setOfacMatch(short val)
		{
			updateBean.setOfacMatch(val);
			bModified = true;
		}
		
		void setValidationAdditions(List<ValidationCheck> val)
		{
			updateBean.setValidationAdditions(val);
			bModified = true;
		}
		
		void setValidationError(boolean val)
		{
			updateBean.setValidationError(val);
			bModified = true;
		}
		
		void setFundsTransferred(FundsStatus val)
		{
			updateBean.setFundsTransferred(val);
			bModified = true;
		}
		
		void setFundsReversed(FundsStatus val)
		{
			updateBean.setFundsReversed(val);
			bModified = true;
		}
	}
		
	/**
	 * Same pattern as PaymentProxy, limited to the fraud and sanction review timestamps that
	 * SendPresentmentUpdate applies when bModified is true.
	 */
	private class PresentmentProxy
	{
		private PresentmentUpdateBean updateBean = null;
		private boolean	bModified = false;

		PresentmentProxy(long val)
		{ updateBean = new PresentmentUpdateBean(val); }
		
		boolean isModified()
		{ return bModified; }
		
		PresentmentUpdateBean getBean()
		{ return updateBean; }
		
		long getPresentmentId()
		{ return updateBean.getPresentmentId(); }
		
		void setFraudReviewed(Timestamp timestamp)
		{
			updateBean.setFraudReviewed(timestamp);	
			bModified = true;
		}
		
		void setOfacReviewed(Timestamp timestamp)
		{
			updateBean.setOfacReviewed(timestamp);
			bModified = true;
		}
	}
    
 	/**
 	 * Opened once in ActionInit and reused by every ActionObj call through UpdateServices;
 	 * ActionFinalize only nulls it and does not close it.
 	 */
 	private Connection	con = null;

	public String getEventSourceName() {
    	// return the name of this ActionInstance object
        return ACTION_NAME;
    }
	
    /**
     * A DatabaseManagerException from the code initializer is rethrown as MbUserException message
     * 2951, carrying the original message as its single parameter.
     */
    protected synchronized void InitPseudoConstants() throws MbException 
    {
       if(Profile.isFullTrace()) Profile.trace("A_CreateUpdateAdjustment.InitPseudoConstants() - entry"); //$NON-NLS-1$

    	ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0); //$NON-NLS-1$
    	
       	// Load Database Pseudo Constants
    	AbstractCodeInitializer aci = new AbstractCodeInitializer();
    	try 
    	{ aci.init(getConnection(), null); }
       	catch( DatabaseManagerException e )
       	{
 			Object[] params = new Object[1];
 			params[0] = e.getMessage();
 			throw new MbUserException( this.getClass().getName(), "InitPseudoConstants()", "BIPmsgs", "2951", "AbstractCodeInitializer.init()", params);  //$NON-NLS-1$
      	}
     
    	if(Profile.isFullTrace()) Profile.trace("A_CreateUpdateAdjustment.InitPseudoConstants() - exit"); //$NON-NLS-1$
    }
       
    /**
     * Returns an open connection from dbHelper that the caller owns. The two statements are closed
     * by try-with-resources whether or not they succeed, any SQLException becomes MbUserException
     * 2951, and the finally block traces the exit on both paths.
     */
    private Connection getConnection() throws MbException {
    	
		if(Profile.isFullTrace()) Profile.trace("A_CreateUpdateAdjustment.getConnection() - entry"); //$NON-NLS-1$
		try {
			Connection conn = dbHelper.getJDBCConnection();
			
			// now set the schema to match the database
			String schema = dbHelper.getSchema();            
			// Sets the default schema so unqualified table names in later statements on this
			// connection resolve to the helper's schema.
			try (CallableStatement stmt = conn.prepareCall("SET CURRENT SCHEMA = '" + schema + "'")) { //$NON-NLS-1$ //$NON-NLS-2$
				stmt.execute();
			}
			
			// also set the path
			try (CallableStatement stmt = conn.prepareCall("SET CURRENT PATH = '" + schema + "'")) { //$NON-NLS-1$ //$NON-NLS-2$
				stmt.execute();
			}

			return	conn;
		} catch (SQLException e) {
			Object[] params = new Object[1];
			params[0] = e.getMessage();
			throw new MbUserException( this.getClass().getName(), "getConnection()", "BIPmsgs", "2951", "SQLException", params);           //$NON-NLS-1$
		} finally {
		   	if(Profile.isFullTrace()) Profile.trace("A_CreateUpdateAdjustment.getConnection() - exit"); //$NON-NLS-1$
		}
	}

	protected void ActionInit() throws MbException {
        if(Profile.isFullTrace()) {
		   	Profile.trace("A_CreateUpdateAdjustment.ActionInit() - entry"); //$NON-NLS-1$
            Profile.trace("A_CreateUpdateAdjustment.ActionInit() - exit"); //$NON-NLS-1$
        }
       	// One connection per action instance; every object handled later by ActionObj shares it.
       	con = getConnection();
	}

    protected void ActionObj() throws MbException {
        boolean bTrace = Profile.isFullTrace();
        
    	if(bTrace)
    		Profile.trace("A_CreateUpdateAdjustment.ActionObj() - entry ***"); //$NON-NLS-1$
    	
    	// The current object's ID is copied into the PMP variables as CURRENT_ID before any other
    	// check, so it is recorded even when the method returns early below.
    	Long id = ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0); //$NON-NLS-1$
    	ElementHelper.setValue(getPMPVars(), "CURRENT_ID", id);
    	
    	// extract all object possible Attribute values
		HashMap<String,String> rObjMap = new HashMap<String,String>();
		for (MbElement iter = transitionObjElem.getFirstChild(); iter != null; iter = iter.getNextSibling())
			rObjMap.put( iter.getName(), iter.getValueAsString() );
    	
		// Both ids come from the environment context. If either is absent, or no presentment id
		// can be built from the batch id, nothing is updated and the method returns normally. The
		// error is logged only when full tracing is on.
		Long pmntId = ElementHelper.getElementValueAsLong(getREnvContext(), "DP_PAYMENT_ID", 0);
    	Long batchId = ElementHelper.getElementValueAsLong(getREnvContext(), "DP_PROCESSING_BATCH_ID", 0);
    	PresentmentId presentmentId = null;
    	if (batchId != null) presentmentId = IdFactory.createPresentmentId(batchId);		
    	if ((pmntId == null) || (batchId == null) || (presentmentId == null))
    	{
        	// The empty catch keeps any failure while logging from preventing the early return.
        	try
        	{
        		if(bTrace)
        			Profile.error("A_CreateUpdateAdjustment.ActionObj() - NULL DP IDs Error [pmntId="+String.valueOf(pmntId)+", batchId="+String.valueOf(batchId)+", presentmentId="+String.valueOf(presentmentId)+"]"); //$NON-NLS-1$
        	} 
        	catch (Throwable e) {}
        	
    	    if(bTrace)
        		Profile.trace("A_CreateUpdateAdjustment.ActionObj() - exit"); //$NON-NLS-1$
    	    return;
    	}
    	
    	// Each of these values may be null when its element is missing; later steps test for null
    	// before use, except where noted.
    	String cAckTxnType = ElementHelper.getElementValueAsString(getREnvContext(), "ACK_TXN_TYPE", 0);
    	String cOutTxnType = ElementHelper.getElementValueAsString(getREnvContext(), "OUT_TXN_TYPE", 0);    				
    	String cEmitterResult = ElementHelper.getElementValueAsString(getREnvContext(), "EmitterResult", 0);
    	String cNetworkId = ElementHelper.getElementValueAsString(getREnvContext(), "NetworkId", 0);
    	String cNetworkStatus = ElementHelper.getElementValueAsString(getREnvContext(), "NetworkStatus", 0);
    	MbElement mbErrorData = ElementHelper.getElement(getREnvContext(), "ErrorData", 0);

    	PaymentId paymentId = IdFactory.createPaymentId(pmntId);
    	Boolean isDuplicate =  ElementHelper.getElementValueAsBoolean(getREnvContext(), "Duplicate", 0);
    	// Any emitter result other than exactly "Ok" counts as a failure. For example, "OK" or
    	// "Error" gives bFailed true. EmitterResult is dereferenced here, so it must be present in
    	// the context.
    	Boolean bFailed = (!cEmitterResult.equals("Ok")); //$NON-NLS-1$
    	UpdateServices updServices = null;
    	
    	try
    	{
			// create payments data store and apply updates 
            FTM_DP_JMSEventProcessor.getInstance().registerEventProcessor(); // add an event processor
			PaymentProxy payUpdBean = new PaymentProxy(paymentId);
			// The presentment proxy is keyed by the identifier derived from the batch id, not by
			// the payment id.
			PresentmentProxy presUpdBean = new PresentmentProxy(presentmentId.getIdentifier()); 									
	    			
	        if(bTrace)
	        {
        		String msg = (cNetworkId != null) ? "payUpdBean.setNetworkId "+cNetworkId : "No networkId"; //$NON-NLS-1$
        		Profile.trace(msg); 
	        }	     
	        // Network values are set only when present, so a missing value neither overwrites the
	        // stored field nor marks the payment as modified.
	        if( cNetworkId != null )
	        	payUpdBean.setNetworkId(cNetworkId);

	        if(bTrace)
	        {
	        	String msg = (cNetworkStatus != null) ? "payUpdBean.setNetworkStatus "+cNetworkStatus : "No networkStatus"; //$NON-NLS-1$
	        	Profile.trace(msg); 
	        }
	        if( cNetworkStatus != null )
	        	payUpdBean.setNetworkStatus( cNetworkStatus );
	        
	        // On failure, error data becomes validation checks, which also set the validation
	        // error. Without error data, only the validation error flag is set. The duplicate flag
	        // is applied only on this failure path.
	        if( bFailed ) {
		        if(bTrace)
		        {
		        	String msg = (mbErrorData  != null) ? "payUpdBean.addValidationChecks "+cNetworkStatus : "No addValidationChecks";
		        	Profile.trace(msg); 
		        }
	        	if( mbErrorData != null )
	        		addValidationChecks(payUpdBean, mbErrorData);
	        	else
	        		payUpdBean.setValidationError( true ); // send payment reject
	        
	        	if(bTrace)
		        {
		        	String msg = isDuplicate ? "payUpdBean.setDuplicate "+cNetworkStatus : "No setDuplicate"; //$NON-NLS-1$
		        	Profile.trace(msg);
		        }        	
	        	if( isDuplicate )
	        		payUpdBean.setDuplicate((short)1);
	        }			

	        // Response types act only when the outbound type belongs to the matching request
	        // family, tested by suffix. For example, ack IP_FRAUD_RESPONSE with outbound
	        // IP_FRAUD_REQUEST stamps the fraud review time, but with IP_SANCTION_REQUEST nothing
	        // changes. Ack types not listed leave both beans untouched.
	        if (cAckTxnType != null) {
	        				
	        	switch (cAckTxnType)
	        	{
	        	case "IP_FRAUD_RESPONSE":
	        		if (cOutTxnType.endsWith("FRAUD_REQUEST"))
	        		{
	        			if (bTrace) Profile.trace("IP_FRAUD_RESPONSE presUpdBean.setFraudReviewed");
	        			presUpdBean.setFraudReviewed(new Timestamp(System.currentTimeMillis()));
	        		}
	        		break;
	        	// A reject sets the payment's fraud flag to 1 and still stamps the review time on
	        	// the presentment, so both updates become modified.
	        	case "IP_FRAUD_RESPONSE_REJECT":
	        		if (cOutTxnType.endsWith("FRAUD_REQUEST"))
	        		{
	        			if (bTrace) Profile.trace("IP_FRAUD_RESPONSE_REJECT presUpdBean.setFraud");
	        			payUpdBean.setFraud((short)1);
	        			// Fraud Review Date
	        			if (bTrace) Profile.trace("IP_FRAUD_RESPONSE_REJECT presUpdBean.setFraudReviewed");
	        			presUpdBean.setFraudReviewed(new Timestamp(System.currentTimeMillis()));
	        		}
	        		break;
	        	case "IP_SANCTION_RESPONSE":
	        		if (cOutTxnType.endsWith("SANCTION_REQUEST"))
	        		{
	        			if (bTrace) Profile.trace("IP_SANCTION_RESPONSE presUpdBean.setOfacReviewed");
	        			presUpdBean.setOfacReviewed(new Timestamp(System.currentTimeMillis()));
	        		}
	        		break;
	        	case "IP_SANCTION_RESPONSE_REJECT":
	        		if (cOutTxnType.endsWith("SANCTION_REQUEST"))
	        		{
	        			if (bTrace) Profile.trace("IP_SANCTION_RESPONSE_REJECT presUpdBean.setOfacMatch");
	        			payUpdBean.setOfacMatch((short)1);
	        			// OFAC Review Date
	        			if (bTrace) Profile.trace("IP_SANCTION_RESPONSE_REJECT presUpdBean.setOfacReviewed");
	        			presUpdBean.setOfacReviewed(new Timestamp(System.currentTimeMillis()));
	        		}
	        		break;
	        	// For credit or debit requests, the transfer is marked SUCCESSFUL only when the
	        	// emitter result was "Ok". Reversal requests are marked SUCCESSFUL whatever
	        	// bFailed is. Any other outbound type leaves the funds fields unchanged.
	        	case "IP_ACC_RESPONSE":
	        		switch(cOutTxnType)
	        		{
	        		case "IP_ACC_CREDIT_REQUEST":
	        		case "IP_ACC_DEBIT_REQUEST":
	        			if (!bFailed) {
	        				if (bTrace) Profile.trace("IP_ACC_RESPONSE payUpdBean.setFundsTransferred(FundsStatus.SUCCESSFUL)");
	        				payUpdBean.setFundsTransferred(FundsStatus.SUCCESSFUL);
	        			}
	        			break;
	        		case "IP_ACC_CREDITREVERSAL_REQUEST":
	        		case "IP_ACC_DEBITREVERSAL_REQUEST":
	        			if (bTrace) Profile.trace("IP_ACC_RESPONSE payUpdBean.setFundsReversed(FundsStatus.SUCCESSFUL)");
	        			payUpdBean.setFundsReversed(FundsStatus.SUCCESSFUL);
	        			break;
	        		}
	        		break;
	        	// Mirrors the accept case. A transfer is marked FAILED only when bFailed is true,
	        	// while a reversal is marked FAILED unconditionally.
	        	case "IP_ACC_RESPONSE_REJECT":
	        		switch(cOutTxnType)
	        		{
	        		case "IP_ACC_CREDIT_REQUEST":
	        		case "IP_ACC_DEBIT_REQUEST":
	        			if (bFailed)  {
	        				if (bTrace) Profile.trace("IP_ACC_RESPONSE_REJECT payUpdBean.setFundsTransferred(FundsStatus.FAILED)");
	        				payUpdBean.setFundsTransferred(FundsStatus.FAILED);
	        			}
	        			break;
	        		case "IP_ACC_CREDITREVERSAL_REQUEST":
	        		case "IP_ACC_DEBITREVERSAL_REQUEST":
	        			if (bTrace) Profile.trace("IP_ACC_RESPONSE_REJECT payUpdBean.setFundsReversed(FundsStatus.FAILED)");
	        			payUpdBean.setFundsReversed(FundsStatus.FAILED);
	        			break;
	        		}
	        		break;
	        	// Sets the validation error whatever the outbound type, which alone is enough to
	        	// make the payment update be sent.
	        	case "IP_FROM_CSM_MSGREJECT":
    				if (bTrace) Profile.trace("IP_FROM_CSM_MSGREJECT payUpdBean.setVFundsReversed(FundsStatus.FAILED)");
    				payUpdBean.setValidationError( true ); // send payment reject
    				break;
	        	}
	        }			
    		        		            
   			// The payment update is applied before the presentment update, so a failure in the
   			// payment update throws before the presentment update is attempted.
   			updServices = new UpdateServices(con, (short) 8);
   			SendPaymentUpdate(updServices, payUpdBean, presentmentId);
   			SendPresentmentUpdate(updServices, presUpdBean);	
    	}
    	catch( IOException ioe ) {
    		Profile.error( "Error applying update: " + ioe.toString() );
   			throw new MbUserException( "A_CreateUpdateAdjustment", "ActionObj()",
									   "WMQIv50", "2949", "Exception raised in java node",
									   new String[] { ioe.toString() } );
    	}
    	catch( AppBridgeException ae ) {
    		Profile.error( "Error applying update: " + ae.toString() );
   			throw new MbUserException( "A_CreateUpdateAdjustment", "ActionObj()",
									   "WMQIv50", "2949", "Exception raised in java node",
									   new String[] { ae.toString() } );
    	}
    	catch( EventManagerException eme ) {
    		Profile.error( "Error applying update: " + eme.toString() );
   			throw new MbUserException( "A_CreateUpdateAdjustment", "ActionObj()",
									   "WMQIv50", "2949", "Exception raised in java node",
									   new String[] { eme.toString() } );
    	}
    	catch( UpdateServices.UpdateException ue ) {
    		Profile.error( "Error applying update: " + ue.toString() );
   			throw new MbUserException( "A_CreateUpdateAdjustment", "ActionObj()",
									   "WMQIv50", "2949", "Exception raised in java node",
									   new String[] { ue.toString() } );
    	}
    	finally
    	{
	       	// release resources
			if( updServices != null )
	    	{
				updServices.close();
	    	}
    	}

        if(bTrace)
	       	Profile.trace("A_CreateUpdateAdjustment.ActionObj() - exit"); //$NON-NLS-1$
    }

    /**
     * Does nothing when no setter ran on the proxy. Otherwise it applies the bean together with an
     * adjustment resource built from the presentment id and a fixed source label, and it logs and
     * rethrows any update failure.
     */
    protected void SendPaymentUpdate(UpdateServices updServices, PaymentProxy updBean, PresentmentId presentmentId)
    throws UpdateServices.UpdateException
	{
		if( updBean.isModified() )
		{
			try
			{
				if(Profile.isFullTrace()) Profile.trace("A_CreateUpdateAdjustment.SendPaymentUpdate(" + updBean.getBean().toString() + ")"); //$NON-NLS-1$
				updServices.applyUpdates( updBean.getBean(), adjResource(updServices, presentmentId, "FTM for Interac Engine") );
			}
			catch( UpdateServices.UpdateException e)
			{
				Profile.error( "Error applying Payment update: " + e.toString() );
				throw e;
			}
		}
	}
		
	/**
	 * Same rule as SendPaymentUpdate, but the presentment bean is applied without an adjustment
	 * resource.
	 */
	protected void SendPresentmentUpdate(UpdateServices updServices, PresentmentProxy updBean)
	throws UpdateServices.UpdateException
	{
		if( updBean.isModified() )
		{
			try
			{
				if(Profile.isFullTrace()) Profile.trace("A_CreateUpdateAdjustment.SendPresentmentUpdate(" + updBean.getPresentmentId() + ")"); //$NON-NLS-1$
				updServices.applyUpdates( updBean.getBean() );
			}
			catch( UpdateServices.UpdateException e)
			{
				Profile.error( "Error applying Presentment update: " + e.toString() );
				throw e;
			}
		}
	}
	
	/**
	 * Turns each Result child of errorData into a ValidationCheck. A missing CODE becomes "NARR",
	 * a missing DESCRIPTION becomes "Unknown" and a missing TYPE becomes "UNKNOWN", each trimmed
	 * when present. The check is named by TYPE when IP_ERROR_MODE is "DualPFS" and by the code
	 * otherwise. Example: CODE " AC04 " with no TYPE, outside DualPFS mode, gives a check named
	 * "AC04" with actual "AC04" and detail "Unknown".
	 */
	protected void addValidationChecks(PaymentProxy payUpdBean, MbElement errorData) throws MbException {
		if(Profile.isFullTrace()) Profile.traceParams("A_CreateUpdateAdjustment.addValidationChecks(): -entry " + payUpdBean.toString() , errorData);
		if(errorData != null) {		
			final List<MbElement> results = (List<MbElement>) errorData.evaluateXPath("Result");
			final List<ValidationCheck> checks = new ArrayList<ValidationCheck>( results.size() );
	
			if(Profile.isFullTrace()) Profile.trace("addValidationChecks: adding "+results.size()+" checks");
			for (MbElement mbElement : results) {
				String code = ElementHelper.getElementValueAsString(mbElement, "CODE", 0);
				code = code != null ? code.trim() : "NARR";
				String desc = ElementHelper.getElementValueAsString(mbElement, "DESCRIPTION", 0);
				desc = desc != null ? desc.trim() : "Unknown";
				String eType = ElementHelper.getElementValueAsString(mbElement, "TYPE", 0);
				eType = eType != null ? eType.trim() : "UNKNOWN";
				
				if(Profile.isFullTrace()) Profile.trace("addValidationChecks: ACTUAL: "+eType+" ERRORCODE: "+code+" DETAIL: " + desc);
				ValidationCheck check = new ValidationCheck( eType, (short)1, 'N' );
				
		        // Read inside the loop, so the mode is looked up again for each Result element.
		        String cIpErrorMode  = ElementHelper.getElementValueAsString(getREnvContext(), "IP_ERROR_MODE", 0);
		        if ("DualPFS".equals(cIpErrorMode)) {
		        	check = new ValidationCheck( eType, (short)1, 'N' );
		        } else {
		        	code = (code != null) ? code.trim() : "";
		        	check = new ValidationCheck( code, (short)1, 'N' );
		        }
		        // The actual value is always the code, even when the check is named by its type.
		        check.setActual( code );
				check.setDetailMessage(desc);
				
				checks.add( check );
			}
	
			// An empty Result list leaves the additions unset, but the next line still marks the
			// payment with a validation error.
			if( !checks.isEmpty() ){
				payUpdBean.setValidationAdditions(checks);
			}
			payUpdBean.setValidationError( true ); // send payment reject
		}
		if(Profile.isFullTrace()) Profile.trace("A_CreateUpdateAdjustment.addValidationChecks(): -exit "  );
	}

    protected void ActionFinalize() throws MbException {
        if(Profile.isFullTrace()) {
		   Profile.trace("A_CreateUpdateAdjustment.ActionFinalize() - entry"); //$NON-NLS-1$
           Profile.trace("A_CreateUpdateAdjustment.ActionFinalize() - exit"); //$NON-NLS-1$
        }
 		// Drops only this instance's reference; the connection object is not closed here.
 		con = null;
    }
    
   // adjustment resource describing the source of the payment update
   private UpdateServices.UpdateAdjustmentResource adjResource(final UpdateServices updServices, final PresentmentId presid, final String id) {
		// A new resource is built for each payment update, binding this action, the update
		// services, the presentment id and the source label passed in by SendPaymentUpdate.
		return new ACreateUpdateAdjustmentClosure(this, updServices, presid, id);
	}
    
}
