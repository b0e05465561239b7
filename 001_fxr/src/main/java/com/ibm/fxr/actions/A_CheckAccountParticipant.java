/*
 * Runs the account-participant pre-check on one transaction and raises a completed or failed check
 * event. InitPseudoConstants resolves the action name and the database codes for the pacs.008 and
 * pain.013 message types into static fields. ActionInit registers the check with the parent check
 * list and opens a ParticipantAccessor on a JDBC connection; ActionObj depends on that accessor,
 * so ActionInit must run first. ActionObj picks the participant account from the payment direction
 * and blocks on an inactive participant, a matching blocking filter, or a cached default when no
 * participant is found. ActionFinalize closes the accessor.
 */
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
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

public final class A_CheckAccountParticipant extends ActionInstance {

	@SuppressWarnings("unused")
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "Copyright IBM Corporation 2018, 2022. All Rights Reserved. "
			+ "US Government Users Restricted Rights- Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.";

	/** Name of the pre check */
	private static final String PRE_CHECK_REQUEST_TYPE = "IP_CHECK_ACCOUNT_PARTICIPANT";

	/**
	 * Check type names for the four direction and message combinations; ActionObj appends "_WAIT"
	 * or "_NOWAIT" to one of them when raising an event.
	 */
	private static final String CHECK_TYPE_CT_IN = "IP_INCOMING_PRE_CHECK";
	private static final String CHECK_TYPE_RFP_IN = "IP_INCOMING_RFP_PRE_CHECK";
	private static final String CHECK_TYPE_CT_OUT = "IP_OUTGOING_PRE_CHECK";
	private static final String CHECK_TYPE_RFP_OUT = "IP_OUTGOING_RFP_PRE_CHECK";
	
	/**
	 * One-element list, so getParticipantDetail is asked only for the risk management extension.
	 */
	private static final List<ParticipantExtension.Extension> RISK__MANAGEMENT_LIST = Collections.singletonList(ParticipantExtension.Extension.RISK__MANAGEMENT);
	
	/** Name of the action we are presently in. */
	private static String ACTION_NAME;

	/**
	 * Event objects are created once per instance and reused for every transaction that ActionObj
	 * processes.
	 */
	private E_CheckRequestComplete e_CheckRequestComplete = new E_CheckRequestComplete();

	private E_CheckRequestFailed e_CheckRequestFailed = new E_CheckRequestFailed();

	/**
	 * Assigned in ActionInit and cleared in ActionFinalize; the accessor in pa runs its queries on
	 * this connection.
	 */
	private Connection dbCon = null;

	private ParticipantAccessor pa = null;

	/**
	 * Static and shared by all instances; these stay zero until InitPseudoConstants has run.
	 */
	private static short PACS008_TYPE;
	private static short PAIN013_TYPE;

	/**
	 * Retrieves the name of the action we are presently within.
	 *
	 */
	@Override
	public String getEventSourceName() {
		return ACTION_NAME;
	}

	/**
	 * Synchronized because it writes static fields that every instance shares.
	 */
	@Override
	protected synchronized void InitPseudoConstants() throws MbException {

		Profile.trace("A_CheckAccountParticipant.InitPseudoConstants() - entry");

		ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);
		/*
		 * Initialise the abstract code initializer so the data object uses the database values instead of enum constants.
		 */
		AbstractCodeInitializer aci = new AbstractCodeInitializer();

		try {

			// The initializer must load the database codes before the valueOf lookups below, or
			// getCode would not return the database values.
			aci.init(this.getConnection(), null);
		} catch (DatabaseManagerException e) {

			Object[] params = new Object[] { e.getMessage() };

			// Wraps the database failure in a broker user exception with message 2951 and passes
			// the cause's message as the parameter.
			throw new MbUserException(this.getClass()
					.getName(), "InitPseudoConstants()", "BIPmsgs", "2951", "AbstractCodeInitializer.init()", params);
		}
		PACS008_TYPE = PaymentMessageTypeId.valueOf("pacs.008").getCode() ;
		PAIN013_TYPE = PaymentMessageTypeId.valueOf("pain.013").getCode() ;

		Profile.trace("A_CheckAccountParticipant.InitPseudoConstants() - exit");
	}

	/*
	 * Retrieves a JDBC connection for use by the action.
	 */
	private Connection getConnection() throws MbException {

		Profile.trace("A_CheckAccountParticipant.getConnection() - entry");

		// The finally block writes the exit trace even when getting the connection throws.
		try {

			Connection conn = dbHelper.getJDBCConnection();

			return (conn);
		} finally {

			Profile.trace("A_CheckAccountParticipant.getConnection() - exit");
		}
	}

	/**
	 * Perform any required action initialization. This method adds the check
	 * type to the check list and opens the participant accessor.
	 *
	 */
	@Override
	protected void ActionInit() throws MbException {

		Profile.trace("A_CheckAccountParticipant.ActionInit() - entry");

		// Add the check type to the check lists so that the parent action knows
		String mandOpt = ElementHelper.getElementValueAsString(getREnv(), "A_DoChecks/Chks/MandOpt", 0);
		// Gets or creates the Chks element, then records this check's type under it using the
		// MandOpt value read just above.
		MbElement elem = ElementHelper.getOrCreateElement(getREnv(), "A_DoChecks/Chks", 0);
		ElementHelper.setValue(elem, PRE_CHECK_REQUEST_TYPE, mandOpt);

		this.dbCon = this.getConnection();

		// The accessor keeps this connection for the whole action and is closed in ActionFinalize.
		this.pa = new ParticipantAccessor(this.dbCon);

		Profile.trace("A_CheckAccountParticipant.ActionInit() - exit");
	}

	@Override
	protected void ActionObj() throws MbException {

		Profile.trace("A_CheckAccountParticipant.ActionObj() - entry ***");

		Long id = ElementHelper.getElementValueAsLong(this.transitionObjElem, "ID", 0);
		// store id in pmp for Log
		ElementHelper.setValue(this.getPMPVars(), "CURRENT_ID", id);
		String subType = ElementHelper.getElementValueAsString(this.transitionObjElem, "SUBTYPE", 0);
		String bankCode = ElementHelper.getElementValueAsString(this.transitionObjElem, "BANK_CODE", 0);
		String account = ElementHelper.getElementValueAsString(this.transitionObjElem, "ACCOUNT", 0);
		String destBankCode = ElementHelper.getElementValueAsString(this.transitionObjElem, "DEST_BANK_CODE", 0);
		String destAccount = ElementHelper.getElementValueAsString(this.transitionObjElem, "DEST_ACCOUNT", 0);
		Double amount = ElementHelper.getElementValueAsDouble(this.transitionObjElem, "AMOUNT", 0);
		String currency = ElementHelper.getElementValueAsString(this.transitionObjElem, "CURRENCY", 0);
		// Direction table. Incoming without "_CSM_RFP" is a credit (CT_IN, pacs.008), and incoming
		// with it is a debit (RFP_IN, pain.013). Outgoing flips the flag, so outgoing without it
		// is a debit (CT_OUT, pacs.008) and outgoing with it is a credit (RFP_OUT, pain.013).
		boolean credit = !subType.contains("_CSM_RFP");
		boolean bIncoming = subType.contains("_FROM_CSM");
		if (!bIncoming)
			credit = !credit;

		/*
		 * Pick the participant account to check and its counterparty from the
		 * direction of the payment.
		 */
		String accountNumber, accountBankCode, sendingAccountNumber, sendingAccountBankCode;
		String checkType;
		short msgType;
		Profile.trace("A_CheckAccountParticipant.ActionObj() - 1");

		// On credit the participant being checked owns the destination account and the
		// counterparty is the source; on debit the roles swap.
		if (credit) {
			Profile.trace("A_CheckAccountParticipant.ActionObj() - credit");

			accountNumber = destAccount;
			accountBankCode = destBankCode;
			sendingAccountNumber = account;
			sendingAccountBankCode = bankCode;
			checkType = bIncoming ? CHECK_TYPE_CT_IN : CHECK_TYPE_RFP_OUT;
			msgType = bIncoming ? PACS008_TYPE : PAIN013_TYPE;
		} else {
			Profile.trace("A_CheckAccountParticipant.ActionObj() - debit");

			accountNumber = account;
			accountBankCode = bankCode;
			sendingAccountNumber = destAccount;
			sendingAccountBankCode = destBankCode;
			checkType = bIncoming ? CHECK_TYPE_RFP_IN : CHECK_TYPE_CT_OUT;
			msgType = bIncoming ? PAIN013_TYPE : PACS008_TYPE;
		}

		// Set to true by any blocking condition; once true it is never reset, so one hit fails the
		// whole check.
		boolean riskMatches = false;

		Profile.trace("A_CheckAccountParticipant.ActionObj() - 2");

		try {

			// Looks up participants by account number and bank code only, with the second and
			// fifth arguments passed as null.
			List<ParticipantEntityView> entities = pa.getParticipantDetail(accountNumber, null, accountBankCode, RISK__MANAGEMENT_LIST, null);
			Profile.trace("A_CheckAccountParticipant.ActionObj() - getParticipantDetail(" + (accountNumber == null ? "null" : accountNumber) + "," + (accountBankCode == null ? "null" : accountBankCode) + ")");

			Profile.trace("A_CheckAccountParticipant.ActionObj() - 3");

			// A null or empty result goes to the configured default below instead of the rule
			// checks.
			if (entities != null && !entities.isEmpty()) {

				Profile.trace("A_CheckAccountParticipant.ActionObj() - 4");

				for (ParticipantEntityView entity : entities) {

					// check the status of the participant
					if (!entity.getParticipant().isActive()) {

						// An inactive participant blocks on its own, and the break skips every
						// remaining entity and its filters.
						riskMatches = true;

						Profile.trace("participant " + entity.getParticipant()
								.getParticipantName() + " is inactive");

						break;
					}

					List<AccountRule> rules = entity.getParticipantExtension()
							.getRiskManagement()
							.getAccountRules();

					Profile.trace("A_CheckAccountParticipant.ActionObj() - 5");

					// A participant with no account rules adds no block and the loop moves on to
					// the next entity.
					if (rules == null)
						continue;
					for (AccountRule rule : rules) {

						List<RiskFilterView> filters = rule.getBlockingFilters();
						Profile.trace("A_CheckAccountParticipant.ActionObj() - 6");
						if (filters == null)
							continue;
						for (RiskFilterView filter : filters) {
							// don't apply filter if it references a different
							// account number than the one in the message
							if (filter.getAccountNum()
									.equals(accountNumber)) {

								RiskFilterMatch match = new RiskFilterMatch();

								Profile.trace("A_CheckAccountParticipant.ActionObj() - 7");

								// Filters on direction, message type, currency and amount, plus
								// the counterparty account and bank code. BigDecimal.valueOf uses
								// the double's shortest string form, so an amount of 12.1 is
								// compared as 12.1 and not as its binary expansion.
								boolean matched = filter.doesMatch(credit, msgType, currency, BigDecimal.valueOf(amount), null, null, null, sendingAccountNumber, sendingAccountBankCode, match);

								Profile.trace("A_CheckAccountParticipant.ActionObj() - 8");

								if (matched) {

									Profile.trace("filter " + filter.getIdentificationNumber() + " matched");

								}

								// The OR does not stop the loop, so every matching filter is still
								// evaluated and traced.
								riskMatches |= matched;
							}
						}
					}
				}

			} else {

				// Look for default
				String block;
				// participant entities were not found at all, so get the
				// default value
				String suffix = msgType == PAIN013_TYPE ? "_RFP" : "_CT";

				// Reads BLOCK_UNKNOWN_CT or BLOCK_UNKNOWN_RFP. For example, an outgoing pain.013
				// with no known participant reads BLOCK_UNKNOWN_RFP.
				block = this.getCache()
						.getObjectValues()
						.getValueInCategory("IP_CHECK_ACCOUNT_PARTICIPANT", "BLOCK_UNKNOWN" + suffix);

				// Only "Y", in any case, blocks; a missing or other value lets the payment pass.
				riskMatches = block != null && block.equalsIgnoreCase("Y");

				Profile.trace("no participants found, using default blocking value (" + String.valueOf(riskMatches) + ")");

			}

		} catch (DatabaseAccessorException e) {

			Profile.trace("A_CheckAccountParticipant.ActionObj() - DatabaseAccessorException");

			Object[] params = new Object[] { e.getMessage() };
			// Database errors abort the action with message 2951 instead of choosing either event.
			throw new MbUserException(this.getClass()
					.getName(), "ActionObj()", "BIPmsgs", "2951", "DatabaseAccessorException", params);
		}

		if (riskMatches) {

			String suffix = msgType == PAIN013_TYPE ? "_RFP" : "_CT";

			// Reason code uses the same _CT or _RFP suffix as the default lookup.
			String code = this.getCache()
					.getObjectValues()
					.getValueInCategory("IP_CHECK_ACCOUNT_PARTICIPANT", "REASON_CODE" + suffix);

			// Falls back to "NARR" when no reason code is configured, and stores the rejection
			// before the failed event is raised.
			logError(id, code != null ? code : "NARR"); // NARR = Narrative

			// Not a successful pre-check - raise a failed event
			this.e_CheckRequestFailed.raise(null, null, checkType + "_WAIT", PRE_CHECK_REQUEST_TYPE, id.toString());

		} else {

			// Successful pre-check
			this.e_CheckRequestComplete.raise(null, null, null, checkType + "_NOWAIT", PRE_CHECK_REQUEST_TYPE, id.toString(), subType);

		}

		Profile.trace("A_CheckAccountParticipant.ActionObj() - exit");
	}

	/**
	 * Performs finalization for the Action.
	 *
	 */
	@Override
	protected void ActionFinalize() throws MbException {

		Profile.trace("A_CheckAccountParticipant.ActionFinalize() - entry");

		// pa is still null when ActionInit did not get as far as creating the accessor.
		if (this.pa != null)
			this.pa.close();

		// The connection trace and the exit trace are written only when full tracing is on.
		if (Profile.isFullTrace()) {

			this.dbHelper.traceConnection(this.dbCon);

			Profile.trace("A_CheckAccountParticipant.ActionFinalize() - exit");
		}

		this.dbCon = null;
	}

	/**
	 * Builds an RJCT error record tied to the transaction's object id, with the given reason code
	 * and a fixed description, and stores it in the shared PersistCache under "ERR". The Long id
	 * from ActionObj is unboxed at the call.
	 */
	private void logError(long id, String code) {

		com.ibm.fxh.persistence.Error err = new com.ibm.fxh.persistence.Error();
		err.setOBJ_ID(new ObjId(id));
		err.setTYPE("RJCT");
		err.setCODE(code);
		err.setDESCRIPTION("Transaction rejected by Check Account Participant service");

		PersistCache.getInstance()
				.store(err, "ERR");

	}
}
