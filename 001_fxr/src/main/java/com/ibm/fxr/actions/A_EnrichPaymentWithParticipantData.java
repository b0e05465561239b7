/*
 * Adds participant directory data to a payment object when a configuration flag turns it on, then
 * reports the check request as complete. InitPseudoConstants runs first, setting the action name
 * and code values. For each message, ActionInit opens a connection and the accessors, ActionObj
 * uses them, and ActionFinalize closes the accessors. ActionObj reads the flag, looks up the
 * debtor and initiating party of the transaction, and fetches the debtor's default address and the
 * interac ids of both parties. Each value it finds goes to the persist cache as an object value
 * under category IP_ENRICH_FROM_PD, through logObjVal.
 */
package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.participantdirectory.database.accessors.ContactAccessor;
import com.ibm.fxh.participantdirectory.database.accessors.ParticipantAccessor;
import com.ibm.fxh.participantdirectory.database.accessors.PartnerInteracAccessor;
import com.ibm.fxh.participantdirectory.database.objects.Address;
import com.ibm.fxh.participantdirectory.database.objects.PartnerInterac;
import com.ibm.fxh.participantdirectory.database.views.ParticipantVersionView;
import com.ibm.fxh.persistence.ObjId;
import com.ibm.fxh.persistence.ObjValue;
import com.ibm.fxh.persistence.PersistCache;
import com.ibm.fxh.profiling.Profile;
import com.ibm.fxh.utils.ElementHelper;
import com.ibm.fxr.events.E_CheckRequestComplete;
import com.ibm.fxr.events.E_CheckRequestFailed;
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Enriches a payment with participant directory data: the debtor's default address and the interac ids of the
 * debtor and the initiating party.
 */
public final class A_EnrichPaymentWithParticipantData extends ActionInstance {
	/** Copyright */
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "Copyright IBM Corporation 2020, 2022. All Rights Reserved. "
			+ "US Government Users Restricted Rights- Use, duplication or disclosure restricted by "
			+ "GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Used as the element name written under A_DoChecks/Chks in ActionInit, and as the request
	 * type in both check events.
	 */
	private static final String PRE_CHECK_REQUEST_TYPE = "IP_ENRICH_FROM_PARTICIPANT";
	/**
	 * Gets the suffix "_NOWAIT" when the complete event is raised and "_WAIT" when the failed
	 * event is raised.
	 */
	private static final String CHECK_TYPE_CT = "IP_OUTGOING_PRE_CHECK";

	/**
	 * Stays null until InitPseudoConstants sets it from the transition's ACTION element, so
	 * getEventSourceName returns null before that.
	 */
	private static String ACTION_NAME = null;

	// sql queries
	private static final String SQL_SELECT_FLAG = "SELECT VALUE FROM VALUE V WHERE V.CATEGORY = 'IP_CONFIG' AND V.KEY = 'PD_DATA_ENRICH' WITH UR";
	/**
	 * Takes one parameter, the transaction object id. It joins the transaction to its DebtorId
	 * extension value and to the base record of its transmission, whose SENDER becomes the
	 * initiating party. A transaction with no DebtorId row yields no result, and enrichment is
	 * then skipped.
	 */
	private static final String SQL_SELECT_DEBTOR = "SELECT O.SMALL_VALUE DebtorId, PT.SENDER InitPartyId "
			+ "FROM TRANSACTION_BASE T, OBJ_VALUE O, OBJ_BASE PT " + "WHERE T.OBJ_ID = ? " + "AND O.OBJ_ID = T.OBJ_ID "
			+ "AND O.CATEGORY = 'GPY_TXN_EXT' " + "AND O.KEY = 'DebtorId' "
			+ "AND PT.ID = T.TRANSMISSION_ID WITH UR";

	// events
	private E_CheckRequestComplete e_CheckRequestComplete = new E_CheckRequestComplete();
	private E_CheckRequestFailed e_CheckRequestFailed = new E_CheckRequestFailed();

	// db connection
	private Connection dbCon = null;
	/**
	 * All three accessors share dbCon; they are created per message in ActionInit and closed in
	 * ActionFinalize.
	 */
	private ParticipantAccessor pac = null;
	private ContactAccessor cac = null;
	private PartnerInteracAccessor piac = null;

	/** @see com.ibm.fxh.action.ActionInstance#getEventSourceName() */
	@Override
	public String getEventSourceName() {
		return ACTION_NAME;
	}

	/**
	 * Initialize all pseudo-constants in the action.
	 *
	 * @throws MbException
	 *             Pass any Mb Exceptions through
	 */
	@Override
	protected synchronized void InitPseudoConstants() throws MbException {
		Profile.trace("A_EnrichPaymentWithParticipantData.InitPseudoConstants() - entry");

		ACTION_NAME = com.ibm.fxh.utils.ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);

		// Now initialize the Category Code initializer to make sure that all
		// Category Code values are initialized
		final AbstractCodeInitializer aci = new AbstractCodeInitializer();
		try {
			// Runs the code initializer on a fresh connection so category code values are loaded
			// before any message is processed.
			aci.init(getConnection(), null);
		} catch (final DatabaseManagerException e) {
			final Object[] params = { e.getMessage() };
			// Wraps the DatabaseManagerException in an MbUserException whose only parameter is the
			// original message.
			throw new MbUserException(this.getClass().getName(), "InitPseudoConstants()", "BIPmsgs", "2951",
					"AbstractCodeInitializer.init()", params);
		}

		Profile.trace("A_EnrichPaymentWithParticipantData.InitPseudoConstants() - exit");
	}

	/**
	 * Gets a JDBC connection from the inherited dbHelper; the finally block writes the exit trace
	 * even when the call throws.
	 */
	private Connection getConnection() throws MbException {
		Profile.trace("A_EnrichPaymentWithParticipantData.getConnection() - entry");
		try {
			Connection conn = dbHelper.getJDBCConnection();
			return conn;
		} // try
		finally {
			Profile.trace("A_EnrichPaymentWithParticipantData.getConnection() - exit");
		} // finally
	}

	/**
	 * Initialize the action for each message
	 *
	 * @throws MbException
	 *             Pass any Mb Exceptions through
	 */
	@Override
	protected void ActionInit() throws MbException {
		Profile.trace("A_EnrichPaymentWithParticipantData.ActionInit() - entry");

		// Copy the MandOpt setting of the checks to this check's entry
		String mandOpt = com.ibm.fxh.utils.ElementHelper.getElementValueAsString(getREnv(), "A_DoChecks/Chks/MandOpt", 0);

		// Creates A_DoChecks/Chks if it is absent, so the following setValue always has a parent
		// element.
		MbElement e = com.ibm.fxh.utils.ElementHelper.getOrCreateElement(getREnv(), "A_DoChecks/Chks", 0);

		// Stores the copied MandOpt value in a child named after this check's request type.
		com.ibm.fxh.utils.ElementHelper.setValue(e, PRE_CHECK_REQUEST_TYPE, mandOpt);

		// Open the DB connection
		dbCon = getConnection();

		// Create the accessors
		pac = new ParticipantAccessor(dbCon);
		cac = new ContactAccessor(dbCon);
		piac = new PartnerInteracAccessor(dbCon);

		Profile.trace("A_EnrichPaymentWithParticipantData.ActionInit() - exit");
	}

	/**
	 * Identify and maintain objects for the action
	 *
	 * @throws MbException
	 *             Pass any Mb Exceptions through
	 */
	@Override
	protected void ActionObj() throws MbException {
		Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - entry ***");

		// The ID becomes the query parameter and the key for every stored value; SUBTYPE is only
		// passed on in the complete event.
		Long id = com.ibm.fxh.utils.ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0);
		String subType = com.ibm.fxh.utils.ElementHelper.getElementValueAsString(transitionObjElem, "SUBTYPE", 0);

		// Put the object's ID into PMPVars as CURRENT_ID
		com.ibm.fxh.utils.ElementHelper.setValue(getPMPVars(), "CURRENT_ID", id);

		// Fetch the Debtor interacId and initiating party interac id JDBC
		PreparedStatement stmt_dbtr = null;
		ResultSet rs_dbtr = null;

		PreparedStatement stmt_flag = null;
		ResultSet rs_flag = null;

		// Set to true once enrichment has run or has been skipped because the flag is off
		boolean isSuccess = false;

		String chk_flag = null;

		// Fetch the is Enricher available flag
		try {
			// The flag query runs, and its statement is closed, before any enrichment query, so at
			// most one statement is open at a time.
			stmt_flag = dbCon.prepareStatement(SQL_SELECT_FLAG);
			rs_flag = stmt_flag.executeQuery();

			// Only the first row is read; when there is no row, chk_flag stays null and enrichment
			// is treated as switched off.
			if (rs_flag.next()) {
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - Got Result for flag fetch");

				chk_flag = rs_flag.getString("VALUE");
			} // if
			else {
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - No Entities for flag fetch");
			} // else
		} // try
		catch (SQLException e) {
			Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException in flag fetch");
			final Object[] params = { e.getMessage() };
			// SQL errors become an MbUserException carrying the message; the finally block still
			// closes the result set and statement.
			throw new MbUserException(this.getClass().getName(), "ActionObj()", "BIPmsgs", "2951", "SQLException",
					params);
		} // catch
		finally {
			// Close failures are only traced, so they cannot replace an exception already being
			// thrown.
			try {
				if (null != rs_flag)
					rs_flag.close();
			} // try
			catch (SQLException e) {
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException in flag fetch");
			} // catch
			try {
				if (null != stmt_flag)
					stmt_flag.close();
			} // try
			catch (SQLException e) {
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException in flag fetch");
			} // catch
		} // finally

		// Exact, case-sensitive match: only "Y" enables enrichment; null, "y" or any other value
		// skips it but still ends in success.
		if ("Y".equals(chk_flag)) {
			try {
				// Get the transaction base debtorId
				stmt_dbtr = dbCon.prepareStatement(SQL_SELECT_DEBTOR);
				stmt_dbtr.setLong(1, id);
				rs_dbtr = stmt_dbtr.executeQuery();

				// Only the first row is used; when there is no row, nothing is stored, yet the
				// action still reports success.
				if (rs_dbtr.next()) {
					Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - Got Result");

					String debtorId = rs_dbtr.getString("DebtorId");
					String initPartyId = rs_dbtr.getString("InitPartyId");

					// Look up the debtor's default address in the participant directory
					Address address = null;
					// A debtor missing from the directory gives a null view and hence no address;
					// the interac lookups below still run.
					ParticipantVersionView pView = pac.findPartnerByPID(debtorId);
					address = (null != pView) ? pView.getDefaultAddress() : null;

					if (null != address) {
						Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - Got Entities in address");

						// Each address field is stored under its own key only when non-null; for
						// example, an address with just a city and a country produces two values,
						// TOWNNAME and COUNTRY.
						if (null != address.getZipcode())
							logObjVal(id, "POSTCODE", address.getZipcode());

						if (null != address.getCity())
							logObjVal(id, "TOWNNAME", address.getCity());

						if (null != address.getState())
							logObjVal(id, "SUBDIV", address.getState());

						if (null != address.getCountry())
							logObjVal(id, "COUNTRY", address.getCountry());

						if (null != address.getAddress1())
							logObjVal(id, "ADDRESS1", address.getAddress1());

						if (null != address.getAddress2())
							logObjVal(id, "ADDRESS2", address.getAddress2());

						if (null != address.getAddress3())
							logObjVal(id, "ADDRESS3", address.getAddress3());
					} // if

					// Debtor customer
					{
						Profile.trace(
								"Start Enrich debtorId = " + ((null == debtorId) ? "null" : debtorId.toString()));
						// The debtor's interac id is stored under INTERAC_ID; when no customer is
						// found, only a trace line is written.
						PartnerInterac partnerInterac = piac.getCustomerByPartnerId(debtorId);

						if (null != partnerInterac) {
							String interacId = partnerInterac.getPartnerInteracId();

							Profile.trace(
									"Enriched debtorId = " + ((null == interacId) ? "null" : interacId.toString()));
							if (null != interacId)
								logObjVal(id, "INTERAC_ID", interacId);
						} // if
						else {
							Profile.trace("Enrich debtorId customer not found");
						}
					}

					// InitParty customer
					{
						Profile.trace(
								"Start Enrich initPartyId = " + ((null == initPartyId) ? "null" : initPartyId.toString()));
						// Skips the lookup when there is no initiating party or it is the debtor
						// itself, so the same partner is not fetched and stored a second time
						// under INIT_PARTY_INTERAC_ID.
						if (null == initPartyId || initPartyId.equals(debtorId)){
							Profile.trace("Enrich initPartyId id is null or equal to debtorId");
						} else {
							PartnerInterac partnerInterac = piac.getCustomerByPartnerId(initPartyId);

							if (null != partnerInterac) {
								String interacId = partnerInterac.getPartnerInteracId();

								Profile.trace(
										"Enriched initPartyId = " + ((null == interacId) ? "null" : interacId.toString()));
								if (null != interacId)
									logObjVal(id, "INIT_PARTY_INTERAC_ID", interacId);
							} // if
							else {
								Profile.trace("Enrich initPartyId customer not found");
							}
						}
					}
				}

				// Reached after all lookups, whether or not they found any data.
				isSuccess = true;
			} // try
			catch (SQLException e) {
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException");
				final Object[] params = { e.getMessage() };
				throw new MbUserException(this.getClass().getName(), "ActionObj()", "BIPmsgs", "2951", "SQLException",
						params);
			} // catch
			catch (DatabaseAccessorException e) {
				// Accessor errors are turned into an MbUserException in the same way as SQL
				// errors.
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - DatabaseAccessorException");
				final Object[] params = { e.getMessage() };
				throw new MbUserException(this.getClass().getName(), "ActionObj()", "BIPmsgs", "2951",
						"DatabaseAccessorException", params);
			} // catch
			finally {
				// Closes the debtor query resources on every path, including the exception paths
				// above.
				try {
					if (null != rs_dbtr)
						rs_dbtr.close();
				} // try
				catch (SQLException e) {
					Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException");
				} // catch
				try {
					if (null != stmt_dbtr)
						stmt_dbtr.close();
				}
				catch (SQLException e) {
					Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException");
				}
			} // finally
		} // if
		else {
			isSuccess = true;
		}

		// The complete event carries the object id as a string and the subtype; the failed event
		// carries only the id.
		if (isSuccess) {
			// Success
			e_CheckRequestComplete.raise(null, null, null, CHECK_TYPE_CT + "_NOWAIT", PRE_CHECK_REQUEST_TYPE, id.toString(), subType);
		} // if
		else {
			// Failed
			e_CheckRequestFailed.raise(null, null, CHECK_TYPE_CT + "_WAIT", PRE_CHECK_REQUEST_TYPE, id.toString());
		} // else

		Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - exit");
	}

	/**
	 * Finalize the event for each message
	 *
	 * @throws MbException
	 *             Pass any Mb Exceptions through
	 */
	@Override
	protected void ActionFinalize() throws MbException {
		Profile.trace("A_EnrichPaymentWithParticipantData.ActionFinalize() - entry");

		// Close the Accessor
		if (null != pac)
			pac.close();

		if (null != cac)
			cac.close();

		if (null != piac)
			piac.close();

		// The connection is traced only under full trace, and the exit trace is written only then
		// as well.
		if (Profile.isFullTrace()) {
			// Trace the DB connection
			dbHelper.traceConnection(dbCon);
			Profile.trace("A_EnrichPaymentWithParticipantData.ActionFinalize() - exit");
		} // if

		// Drops this instance's reference so the next message's ActionInit sets a new connection.
		dbCon = null;
	}

	/**
	 * Builds one object value for the given id, with category IP_ENRICH_FROM_PD, the given key and
	 * the value as its small value, and hands it to the shared persist cache.
	 */
	private void logObjVal(long id, String key, String value) {
		ObjValue objval = new ObjValue();
		objval.setOBJ_ID(new ObjId(id));
		objval.setCATEGORY("IP_ENRICH_FROM_PD");
		objval.setKEY(key);
		objval.setSMALL_VALUE(value);
		// The value goes to the singleton cache under "OV" rather than straight to the database
		// through dbCon.
		PersistCache.getInstance().store(objval, "OV");
	}
}
