/*
 * Screens an incoming transaction against participant-directory risk-management blocking filters,
 * then raises either a check-complete or a check-failed event. InitPseudoConstants loads code
 * tables and resolves the pacs.008 and pain.013 message type codes. ActionInit stores the MandOpt
 * setting under the check type and opens the ParticipantAccessor; ActionObj uses that accessor for
 * each object, and ActionFinalize closes it. For each object, the subtype decides whether it is a
 * credit transfer or a request for payment, and that choice fixes which account is looked up and
 * which side counts as the sender. A block writes an RJCT error with a reason code taken from the
 * cache.
 */
package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.action.Constants;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class A_CheckAccountParticipant extends ActionInstance
{
        private static final String COPYRIGHT =
                "Licensed Materials - Property of IBM "
            +   "Copyright IBM Corporation 2018, 2019. All Rights Reserved. "
            +   "US Government Users Restricted Rights- Use, duplication or disclosure "
            +   "restricted by GSA ADP Schedule Contract with IBM Corp.";
        
        // used to make calls to the persist cache for the check type used with logging and events
        private static final String PRE_CHECK_REQUEST_TYPE = "IP_CHECK_ACCOUNT_PARTICIPANT";
        /**
         * Prefix of the event request type for credit transfers; ActionObj appends _WAIT when
         * blocked or _NOWAIT when passed.
         */
        private static final String CHECK_TYPE_CT    = "IP_INCOMING_PRE_CHECK";
        /**
         * Same as CHECK_TYPE_CT but for requests for payment, giving for example
         * IP_INCOMING_RFP_PRE_CHECK_WAIT.
         */
        private static final String CHECK_TYPE_RFP   = "IP_INCOMING_RFP_PRE_CHECK";
 
        /**
         * Immutable one-element list passed to getParticipantDetail, so the lookup asks only for
         * the risk-management extension.
         */
        private static final List<ParticipantExtension.Extension> RISK__MANAGEMENT_LIST =
                Collections.singletonList(ParticipantExtension.Extension.RISK__MANAGEMENT);
        
	/**
	 * Static, so it is shared by every instance; it holds the transition's ACTION element once
	 * InitPseudoConstants has run.
	 */
	private static String ACTION_NAME;
	private E_CheckRequestComplete e_CheckRequestComplete = new E_CheckRequestComplete();
	private E_CheckRequestFailed e_CheckRequestFailed = new E_CheckRequestFailed();
        
        /**
         * Stays null until ActionInit runs; ActionObj and ActionFinalize both dereference it, so
         * ActionInit must come first.
         */
        private ParticipantAccessor pa = null;
        
        /**
         * Static codes that stay 0 until InitPseudoConstants resolves them, so that method must
         * run before ActionObj compares message types.
         */
        private static short PACS008_TYPE;
        private static short PAIN013_TYPE;
                        
	/**
	 * Returns null until InitPseudoConstants has set ACTION_NAME.
	 */
	public String getEventSourceName()
	{
		return ACTION_NAME;
	}
	
	/**
	 * Runs AbstractCodeInitializer on a schema-set connection before the PaymentMessageTypeId
	 * lookups, so the code lookups follow the init. The method is synchronized on the instance
	 * while it writes the static fields.
	 */
	protected synchronized void InitPseudoConstants() throws MbException
	{
        Profile.trace("A_CheckAccountParticipant.InitPseudoConstants() - entry");
        
		ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);
                
        AbstractCodeInitializer aci = new AbstractCodeInitializer();
        try
        {
            aci.init(getConnection(), null);
        }
        catch (DatabaseManagerException e)
        {
            // The database error text is the only parameter of the BIPmsgs 2951 user exception, so
            // the caller sees the message but not the original exception object.
            Object[] params = {e.getMessage()};
            throw new MbUserException(this.getClass().getName(),
                    "InitPseudoConstants()",
                    "BIPmsgs",
                    "2951",
                    "AbstractCodeInitializer.init()",
                    params);
        }
        
        PACS008_TYPE = PaymentMessageTypeId.valueOf("pacs.008").getCode();
        PAIN013_TYPE = PaymentMessageTypeId.valueOf("pain.013").getCode();
        
        Profile.trace("A_CheckAccountParticipant.InitPseudoConstants() - exit");
	}
        
    /**
     * Gets the JDBC connection from dbHelper, then sets CURRENT SCHEMA and CURRENT PATH to the
     * configured schema so unqualified names resolve there. Each SET statement is closed by
     * try-with-resources, while the connection itself is returned open. Any SQLException becomes a
     * BIPmsgs 2951 MbUserException.
     */
    private Connection getConnection() throws MbException
    {
        Profile.trace("A_CheckAccountParticipant.getConnection() - entry");
            
        try 
        {
            Connection conn = this.dbHelper.getJDBCConnection();
            String schema = this.dbHelper.getSchema();
                
            try (PreparedStatement stmt = conn.prepareCall("SET CURRENT SCHEMA = '" + schema + "'"))
            {
                stmt.execute();
            }
                
            try (PreparedStatement stmt = conn.prepareCall("SET CURRENT PATH = '" + schema + "'"))
            {
                stmt.execute();
            }
                
            return conn;
        } 
        catch (SQLException e) 
        {
            Object[] params = {e.getMessage()};
            throw new MbUserException(this.getClass().getName(),
                    "getConnection()",
                    "BIPmsgs",
                    "2951",
                    "SQLException",
                    params);

        } 
        finally 
        {
            // Runs on both the return path and the exception path, so the exit trace always pairs
            // with the entry trace.
            Profile.trace("A_CheckAccountParticipant.getConnection() - exit");
        }
    }
        
	/**
	 * Copies the value at A_DoChecks/Chks/MandOpt into a sibling element named
	 * IP_CHECK_ACCOUNT_PARTICIPANT, creating Chks first if it is absent. It then opens the
	 * accessor used by every ActionObj call.
	 */
	protected void ActionInit() throws MbException
	{
        Profile.trace("A_CheckAccountParticipant.ActionInit() - entry");
        
		String mandOpt = ElementHelper.getElementValueAsString(this.getREnv(), "A_DoChecks/Chks/MandOpt", 0);
		MbElement elem = ElementHelper.getOrCreateElement(this.getREnv(), "A_DoChecks/Chks", 0);
		ElementHelper.setValue(elem, PRE_CHECK_REQUEST_TYPE, mandOpt);
                
        pa = new ParticipantAccessor(getConnection());
        
        Profile.trace("A_CheckAccountParticipant.ActionInit() - exit");
	}
	
	protected void ActionObj() throws MbException
	{
        Profile.trace("A_CheckAccountParticipant.ActionObj() - entry");
		
		Long id = ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0);
               	// Records the object id in the PMP variables before any lookup, so the id is
               	// already set if a later step throws.
               	ElementHelper.setValue(getPMPVars(), "CURRENT_ID", id);
                String subType = ElementHelper.getElementValueAsString(transitionObjElem, Constants.XP_SUBTYPE, 0);

                // Get Information from the Current Transaction
                String bankCode = ElementHelper.getElementValueAsString(transitionObjElem, Constants.XP_BANK_CODE, 0);
                String account = ElementHelper.getElementValueAsString(transitionObjElem, Constants.XP_ACCOUNT, 0);
                String destBankCode = ElementHelper.getElementValueAsString(transitionObjElem, Constants.XP_DEST_BANK_CODE, 0);
                String destAccount = ElementHelper.getElementValueAsString(transitionObjElem, Constants.XP_DEST_ACCOUNT, 0);
                Double amount = ElementHelper.getElementValueAsDouble(transitionObjElem, Constants.XP_AMOUNT, 0);
                String currency = ElementHelper.getElementValueAsString(transitionObjElem, Constants.XP_CURRENCY, 0);
                
                // Any subtype that does not start with IP_FROM_CSM_RFP counts as a credit
                // transfer.
                boolean credit = ! subType.startsWith("IP_FROM_CSM_RFP");
                 // Sets the account number for direction of the transaction and if its a Credit Transfer or Request for Payment
                String accountNumber;
                String accountBankCode;
                String sendingAccountNumber;
                String sendingAccountBankCode;
                String checkType;
                short msgType;
                
                Profile.trace("A_CheckAccountParticipant.ActionObj() - 1");
                // For a credit transfer the destination account is the one screened and the
                // originator is the sender; a request for payment reverses this. For example,
                // subtype IP_FROM_CSM_RFP_X makes credit false, screens the own account, and uses
                // PAIN013_TYPE with IP_INCOMING_RFP_PRE_CHECK.
                if (credit == true) 
                {
                    accountNumber = destAccount;
                    accountBankCode = destBankCode;
                    sendingAccountNumber = account;
                    sendingAccountBankCode = bankCode;
                    checkType = CHECK_TYPE_CT;
                    msgType = PACS008_TYPE; 
                } 
                else 
                {
                    accountNumber = account;
                    accountBankCode = bankCode;
                    sendingAccountNumber = destAccount;
                    sendingAccountBankCode = destBankCode;
                    checkType = CHECK_TYPE_RFP;
                    msgType = PAIN013_TYPE;
                }
                // Stays false when participants are found but no filter on the screened account
                // matches.
                boolean riskMatches = false;
                
                Profile.trace("A_CheckAccountParticipant.ActionObj() - 2");
                try 
                {
                    // Looks up by account number and bank code, asking only for risk-management
                    // data.
                    List<ParticipantEntityView> entities = pa.getParticipantDetail(accountNumber, null, accountBankCode, RISK__MANAGEMENT_LIST, null);
                    Profile.trace("A_CheckAccountParticipant.ActionObj() - 3");
                    if (entities != null && entities.isEmpty() == false) 
                    {
                        Profile.trace("A_CheckAccountParticipant.ActionObj() - 4");
                        Iterator iterator = entities.iterator();
                        while (iterator.hasNext()) 
                        {
                            ParticipantEntityView entity = (ParticipantEntityView) iterator.next();
                            // Entities without account rules are skipped; the chained getters are
                            // not null-checked.
                            List<AccountRule> rules = entity.getParticipantExtension().getRiskManagement().getAccountRules();
                            Profile.trace("A_CheckAccountParticipant.ActionObj() - 5");
                            if (rules == null) 
                            {
                                continue;
                            } 
                            else 
                            {
                                for (AccountRule rule : rules) 
                                {
                                    // Only blocking filters are evaluated, and a rule without them
                                    // is skipped.
                                    List<RiskFilterView> filters = rule.getBlockingFilters();
                                    Profile.trace("A_CheckAccountParticipant.ActionObj() - 6");
                                    if (filters == null) 
                                    {
                                        continue;
                                    } 
                                    else 
                                    {
                                        // Iterate Filters
                                        for (RiskFilterView filter : filters) 
                                        {
                                            // Test Account
                                            if (filter.getAccountNum().equals(accountNumber)) 
                                            {
                                                RiskFilterMatch match = new RiskFilterMatch();
                                                Profile.trace("A_CheckAccountParticipant.ActionObj() - 7");
                                                // A fresh RiskFilterMatch is passed for each filter.
                                                // The Double amount goes through BigDecimal.valueOf,
                                                // and the null arguments leave those criteria unset.
                                                boolean matched = filter.doesMatch(credit, msgType, currency, BigDecimal.valueOf(amount.doubleValue()), null, null, null, sendingAccountNumber, sendingAccountBankCode, match);
                                                Profile.trace("A_CheckAccountParticipant.ActionObj() - 8");
                                                if (matched) 
                                                {
                                                    Profile.trace("filter " + filter.getIdentificationNumber() + " matched");
                                                }
                                                // OR-accumulates, so one match blocks the
                                                // transaction. Later filters are still evaluated,
                                                // which lets every match be traced.
                                                riskMatches |= matched;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } 
                    else 
                    {
                        // No Accounts Found Use the Default blocking value from the cache
                        String suffix = (credit == true ? "_CT" : "_RFP");
                        // Reads BLOCK_UNKNOWN_CT or BLOCK_UNKNOWN_RFP from the
                        // IP_CHECK_ACCOUNT_PARTICIPANT category. Only a case-insensitive Y blocks;
                        // a missing or other value lets an unknown participant pass.
                        String block = getCache().getObjectValues().getValueInCategory(PRE_CHECK_REQUEST_TYPE, "BLOCK_UNKNOWN" + suffix);
                        riskMatches = ((block != null) && block.equalsIgnoreCase("Y"));
                        Profile.trace("no participants found, using default blocking value (" + String.valueOf(riskMatches) + ")");
                    }

                } catch (DatabaseAccessorException e) 
                {
                    // Lookup failures abort the object with a user exception instead of falling
                    // back to the default block value.
                    Profile.trace("A_CheckAccountParticipant.ActionObj() - DatabaseAccessorException");
                    Object[] params = {e.getMessage()};
                    throw new MbUserException(this.getClass().getName(),
                            "ActionObj()",
                            "BIPmsgs",
                            "2951",
                            "DatabaseAccessorException",
                            params);
                }

                if (riskMatches) 
                {
                    String suffix = (credit == true ? "_CT" : "_RFP");
                    // Uses REASON_CODE_CT or REASON_CODE_RFP, and falls back to NARR when the
                    // cache has no value.
                    String code = getCache().getObjectValues().getValueInCategory(PRE_CHECK_REQUEST_TYPE, "REASON_CODE" + suffix);
                    logError(id, (code != null ? code : "NARR"));
                    e_CheckRequestFailed.raise(null, null, checkType + "_WAIT", PRE_CHECK_REQUEST_TYPE, id.toString());
                } 
                else 
                {
                    // Unlike the failed event, the complete event also carries the transaction
                    // subtype.
                    e_CheckRequestComplete.raise(null, null, null, checkType + "_NOWAIT", PRE_CHECK_REQUEST_TYPE, id.toString(), subType);
                }
                Profile.trace("A_CheckAccountParticipant.ActionObj() - exit");
        } 


	/**
	 * Releases the accessor opened in ActionInit.
	 */
	protected void ActionFinalize() throws MbException
	{
		    pa.close();
	}
       
        /**
         * Builds an RJCT error linked to the object id and hands it to PersistCache under the ERR
         * key. The Long id is unboxed when it is passed in.
         */
        private void logError(long id, String code) 
        {
                
            com.ibm.fxh.persistence.Error err = new com.ibm.fxh.persistence.Error();
            err.setOBJ_ID(new ObjId(id));
            err.setTYPE("RJCT");
            err.setCODE(code);
            err.setDESCRIPTION("Transaction rejected by Check Account Participant service");
            PersistCache.getInstance().store(err, "ERR");
        }    
}
