package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.participantdirectory.data.objects.RiskFilterMatch;
import com.ibm.fxh.participantdirectory.database.accessors.ParticipantAccessor;
import com.ibm.fxh.participantdirectory.database.participantExtension.AccountRule;
import com.ibm.fxh.participantdirectory.database.participantExtension.ParticipantExtension;
import com.ibm.fxh.participantdirectory.database.views.ParticipantEntityView;
import com.ibm.fxh.participantdirectory.database.views.RiskFilterView;
import com.ibm.fxh.persistence.ObjId;
import com.ibm.fxh.persistence.PersistCache;
import com.ibm.fxh.profiling.Profile;
import com.ibm.fxh.utils.ElementHelper;
import com.ibm.fxr.events.E_CheckRequestComplete;
import com.ibm.fxr.events.E_CheckRequestFailed;
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;
import com.ibm.icpcs.utilities.dataobj.PaymentMessageTypeId;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * This Action is responsible for evaluating account participants and then publishing either 
 * E_CheckRequestFailed or E_CheckRequestComplete based on the validity
 * of the account participant rules.
 *
 */
public final class A_CheckAccountParticipant extends ActionInstance {
	
    /**
     * This is a constant text string that the action's logic never reads.
     */
    private static final String COPYRIGHT = 
    	"Licensed Materials - Property of Acme Software " +
    	"Copyright Acme Software 2018, 2021. All Rights Reserved. " +
    	"US Government Users Restricted Rights- Use, duplication or disclosure " +
    	"restricted by GSA ADP Schedule Contract with Acme Software."; 

    // Return the Action name, used as the event source name
    public String getEventSourceName () {
        // ACTION_NAME is static and set in InitPseudoConstants, so it is null until that has run
        // and is shared by all instances.
        return ACTION_NAME;
    }
    
    // Action name read from the transition
    private static String ACTION_NAME;

	// the event raised when the check completes successfully
	private E_CheckRequestComplete e_CheckRequestComplete = new E_CheckRequestComplete();
	// the event raised when the check fails
	private E_CheckRequestFailed e_CheckRequestFailed = new E_CheckRequestFailed();

	private Connection con = null;
	private ParticipantAccessor pa = null;

	// The message type id for PACS008
	private static short PACS008_TYPE;
	// The message type id for PAIN013
	private static short PAIN013_TYPE;
	
	// the type of this check
	private static final String PRE_CHECK_REQUEST_TYPE = "IP_CHECK_ACCOUNT_PARTICIPANT";
	
	// the type for CT transactions
	private static final String CHECK_TYPE_CT = "IP_INCOMING_PRE_CHECK";
	
	// the type for RFP transactions
	private static final String CHECK_TYPE_RFP = "IP_INCOMING_RFP_PRE_CHECK";
	
	/** The list of extensions for the participant directory check */
	private static final List<ParticipantExtension.Extension> RISK__MANAGEMENT_LIST = 
		Collections.singletonList(ParticipantExtension.Extension.RISK__MANAGEMENT);
    
	/**
	 * Initialize the constants for this Action
	 */
	@Override
	protected synchronized void InitPseudoConstants() throws MbException {
		Profile.trace("A_CheckAccountParticipant.InitPseudoConstants() - entry");
		
		// Read the Action name from the transition
		ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);
		
		// Initialize Foundation Pseudo Constants
		AbstractCodeInitializer aci = new AbstractCodeInitializer();
		try {
			// The connection obtained here serves only the initializer and is not kept in a field.
			// Any DatabaseManagerException is rethrown as MbUserException message 2951 carrying
			// its text.
			aci.init(getConnection(), null);
		} catch (DatabaseManagerException e) {
			Object[] ia_arrormSubValues = { e.getMessage() };
			throw new MbUserException(getClass().getName(), "InitPseudoConstants()", "BIPmsgs", 
					"2951", "AbstractCodeInitializer.init()" , ia_arrormSubValues);			
		}
		
		// These codes are read only after the initializer has succeeded. If it throws, both keep
		// their previous values.
		PACS008_TYPE = PaymentMessageTypeId.valueOf("pacs.008").getCode();
		PAIN013_TYPE = PaymentMessageTypeId.valueOf("pain.013").getCode();
		Profile.trace("A_CheckAccountParticipant.InitPseudoConstants() - exit");
	}
	
	/**
	 * Get the connection to use within the Action.
	 * @return the Connection to use for this Action
	 * @throws MbException Any issues connecting.
	 */
	private Connection getConnection() throws MbException {
		Profile.trace("A_CheckAccountParticipant.getConnection() - entry");
		
		try
		{
			Connection conn = dbHelper.getJDBCConnection();
			String schema = dbHelper.getSchema();
			
			// Setting both the schema and the path makes unqualified table and routine names on
			// this connection resolve against the configured schema. The schema is inserted as a
			// quoted literal.
			try (CallableStatement stmt = conn.prepareCall("SET CURRENT SCHEMA = '" + schema + "'"))
			{
				stmt.execute();
			}
			
			try (CallableStatement stmt = conn.prepareCall("SET CURRENT PATH = '" + schema + "'"))
			{
				stmt.execute();
			}
			
			return conn;
			
		} 
		catch (SQLException e) 
		{
			Object[] ia_arrormSubValues = { e.getMessage() };
			throw new MbUserException(getClass().getName(), "getConnection()", "BIPmsgs", 
			"2951", "SQLException" , ia_arrormSubValues);
		}
		finally
		{
			Profile.trace("A_CheckAccountParticipant.getConnection() - exit");
		}
	}
	
	/**
	 * Initialize the Action instance
	 * - Record the mandatory/optional setting of this check and open the participant accessor
	 */
	@Override
	protected void ActionInit() throws MbException {
		Profile.trace("A_CheckAccountParticipant.ActionInit() - entry");
		
	    String mandOpt = ElementHelper.getElementValueAsString(getREnv(), 
				"A_DoChecks/Chks/MandOpt", 0);

		MbElement elem = ElementHelper.getOrCreateElement(getREnv(), "A_DoChecks/Chks", 0);
		// The mandatory/optional flag is copied under this check's type name so it can be read by
		// check type.
		ElementHelper.setValue(elem, PRE_CHECK_REQUEST_TYPE, mandOpt);

		// The connection and accessor belong to this action instance and are released in
		// ActionFinalize.
		con = getConnection();
		pa = new ParticipantAccessor(con);
		
		Profile.trace("A_CheckAccountParticipant.ActionInit() - exit");
	}

	/**
	 * Check the participants for a potential for a fail wait.
	 */
	@Override
	protected void ActionObj() throws MbException {
		Profile.trace("A_CheckAccountParticipant.ActionObj() - entry ***");
		
		// extract the fields from the transaction object
		Long id = ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0);
		// This is recorded before any lookup, so CURRENT_ID is already set if the check later
		// throws.
		ElementHelper.setValue(getPMPVars(), "CURRENT_ID", id);
		
		// the payment subtype
		String subType = ElementHelper.getElementValueAsString(transitionObjElem, "SUBTYPE", 0);
		// the source bank code
		String bankCode = ElementHelper.getElementValueAsString(transitionObjElem, "BANK_CODE", 0);
		// the source account
		String account = ElementHelper.getElementValueAsString(transitionObjElem, "ACCOUNT", 0);
		// the destination bank code
		String destBankCode = ElementHelper.getElementValueAsString(transitionObjElem, "DEST_BANK_CODE", 0);
		// the destination account
		String destAccount = ElementHelper.getElementValueAsString(transitionObjElem, "DEST_ACCOUNT", 0);
		// the amount of the payment
		Double amount = ElementHelper.getElementValueAsDouble(transitionObjElem, "AMOUNT", 0);
		// the currency of the payment
		String currency = ElementHelper.getElementValueAsString(transitionObjElem, "CURRENCY", 0);
		
		// determine if this is a CT or RFP
		boolean credit = !subType.startsWith("IP_FROM_CSM_RFP");
		
		Profile.trace("A_CheckAccountParticipant.ActionObj() - 1");
		
		// the bank code and account number looked up in the participant directory
		String accountNumber;
		String accountBankCode;
		// the bank code and account number of the counterpart, used in the filter match
		String sendingAccountNumber;
		String sendingAccountBankCode;
		// the type of check
		String checkType;
		// the message type. Either pacs.008 or pain.013
		short msgType;
		
		// set up the variables based on if the transaction is a CT or RFP
		if(credit){
			// For a credit transfer the recipient is the participant looked up, and the sender is
			// the counterpart passed to the filter match.
			Profile.trace("A_CheckAccountParticipant.ActionObj() - credit");
			// use the recipient account for the participant lookup
			accountNumber = destAccount;
			accountBankCode = destBankCode;

			// use the sending account for the account rules check
			sendingAccountNumber = account;
			sendingAccountBankCode = bankCode;
			
			checkType = CHECK_TYPE_CT;
			msgType = PACS008_TYPE;
		}
		else{
			// For a request for payment the roles are reversed: the sender is looked up and the
			// recipient is the counterpart.
			Profile.trace("A_CheckAccountParticipant.ActionObj() - debit");
			// use the sending account for the participant lookup
			accountNumber = account;
			accountBankCode = bankCode;

			// use the recipient account for the account rules check
			sendingAccountNumber = destAccount;
			sendingAccountBankCode = destBankCode;
			
			checkType = CHECK_TYPE_RFP;
			msgType = PAIN013_TYPE;
		}
		
		
		// iterate through the participants and look for a potential fail wait for each
		// participant. If a blocking filter matches, the transaction fails the check.
		boolean failed = false;
		
		Profile.trace("A_CheckAccountParticipant.ActionObj() - 2");
		
		try 
		{
			List<ParticipantEntityView> entities = pa.getParticipantDetail(accountNumber, null, accountBankCode, RISK__MANAGEMENT_LIST, null);

			Profile.trace("A_CheckAccountParticipant.ActionObj() - getParticipantDetail(" + 
					(accountNumber == null ? "null" : accountNumber) + "," + (accountBankCode == null ? "null" : accountBankCode) + ")");

			Profile.trace("A_CheckAccountParticipant.ActionObj() - 3");
			
			// When no participant matches, the outcome comes from the cached BLOCK_UNKNOWN_CT or
			// BLOCK_UNKNOWN_RFP setting rather than from any rules.
			if(entities==null || entities.isEmpty()){
				// get the default setting for unknown accounts
				String suffix = credit ? "_CT" : "_RFP";
				String block = getCache().getObjectValues().getValueInCategory(PRE_CHECK_REQUEST_TYPE, "BLOCK_UNKNOWN" + suffix );
				
				// Only a value of Y, in any case, blocks. A missing or different setting lets
				// unknown accounts pass.
				failed = block != null && block.equalsIgnoreCase("Y");
				Profile.trace("no participants found, using default blocking value (" + String.valueOf(failed) + ")");
			}
			else
			{
				Profile.trace("A_CheckAccountParticipant.ActionObj() - 4");		
			// loop thru all the accounts
			for(ParticipantEntityView entity : entities )
			{
				// check if the participant is inactive
				if(!entity.getParticipant().isActive()) 
				{
					// An inactive participant fails the check outright. The loop stops because no
					// later rule or participant can change that result.
					failed = true;
					Profile.trace("participant " + entity.getParticipant().getParticipantName() + " is inactive");
					break;
				}
								
				List<AccountRule> rules = entity.getParticipantExtension().getRiskManagement().getAccountRules();
				Profile.trace("A_CheckAccountParticipant.ActionObj() - 5");
				
				// A participant without account rules adds nothing and cannot fail the check.
				if (rules == null)
				{
					continue;
				}
				
				// iterate through all of the account rules for the account
				for (AccountRule rule : rules)
				{
					List<RiskFilterView> filters = rule.getBlockingFilters();
					Profile.trace("A_CheckAccountParticipant.ActionObj() - 6");
					
					// Likewise, a rule without blocking filters cannot fail the check.
					if (filters == null) 
					{
						continue;
					}
					
					for (RiskFilterView filter : filters)
					{
						// Only filters registered for the looked-up account itself are evaluated.
						// The comparison is exact String equality.
						if (filter.getAccountNum().equals(accountNumber))
						{	
							RiskFilterMatch match = new RiskFilterMatch();
							Profile.trace("A_CheckAccountParticipant.ActionObj() - 7");
							// amount is unboxed here, so the AMOUNT field must be present.
							// BigDecimal.valueOf uses the double's shortest decimal form, so 12.5
							// becomes 12.5 rather than its full binary expansion.
							boolean curr = filter.doesMatch(credit, msgType, currency, BigDecimal.valueOf(amount), 
									null, null, null, sendingAccountNumber, sendingAccountBankCode, match);
							Profile.trace("A_CheckAccountParticipant.ActionObj() - 8");
							
							if (curr) {
								Profile.trace("filter " + filter.getIdentificationNumber() + " matched");
							}

							// Matches are OR-ed in instead of breaking out, so every remaining
							// filter is still evaluated and traced. Once any filter has matched,
							// the check stays failed.
							failed |= curr;						
						}
					}				
				}				
			}
			}
		} 
		catch (DatabaseAccessorException e)
		{
			Profile.trace("A_CheckAccountParticipant.ActionObj() - DatabaseAccessorException");
			Object[] ia_arrormSubValues = { e.getMessage() };
			// Lookup failures end the action with MbUserException message 2951, so neither event
			// is raised.
			throw new MbUserException(getClass().getName(), "ActionObj()", "BIPmsgs", 
					"2951", "DatabaseAccessorException", ia_arrormSubValues);
		}
		
		if (failed) {
			// get the reason code to use
			String suffix = credit ? "_CT" : "_RFP";
			String code = getCache().getObjectValues().getValueInCategory(PRE_CHECK_REQUEST_TYPE, "REASON_CODE" + suffix);
			// The error record is stored before the failure event is raised. The reason code falls
			// back to NARR when no REASON_CODE_CT or REASON_CODE_RFP value is configured.
			logError(id, code != null ? code : "NARR");
			// The event name is the check type plus a suffix, e.g. IP_INCOMING_PRE_CHECK_WAIT for
			// a failed credit transfer.
			e_CheckRequestFailed.raise(null, null, checkType + "_WAIT", PRE_CHECK_REQUEST_TYPE, id.toString());			
		} else {
			// Success raises e.g. IP_INCOMING_RFP_PRE_CHECK_NOWAIT for a passing request for
			// payment, and also carries the payment subtype.
			e_CheckRequestComplete.raise(null, null, null, checkType + "_NOWAIT", PRE_CHECK_REQUEST_TYPE, id.toString(), subType);						
		}		

		
		Profile.trace("A_CheckAccountParticipant.ActionObj() - exit");
	}

	/**
	 * Release all resources used by the Action instance.
	 */
	@Override
	protected void ActionFinalize() throws MbException {
		Profile.trace("A_CheckAccountParticipant.ActionFinalize() - entry");
		
		// The guard covers the case where ActionInit failed before the accessor was created.
		if (pa != null) {
			pa.close();
		}
		
		con = null;
		
		Profile.trace("A_CheckAccountParticipant.ActionFinalize() - exit");
	}
	
	/**
	 * Log an error for the transaction.
	 * @param id		The id of the transaction.
	 * @param code		The reason code for the error.
	 */
	private void logError(long id, String code) {
		com.ibm.fxh.persistence.Error err = new com.ibm.fxh.persistence.Error();

		err.setOBJ_ID(new ObjId(id));
		err.setTYPE("RJCT");
		err.setCODE(code);
		err.setDESCRIPTION("Transaction rejected by Check Account Participant service");

		// The error record is handed to the persistence cache under the ERR key.
		PersistCache.getInstance().store(err, "ERR");
	}
}
