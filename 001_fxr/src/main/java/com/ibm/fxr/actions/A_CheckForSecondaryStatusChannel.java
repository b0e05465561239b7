/*
 * Registers a secondary status check on the request's check list and, for each object, reads the
 * first payment's bank code and account, looks that participant up in the directory and saves any
 * "SecondaryStatusChannelRank" custom attribute value against the object's id. InitPseudoConstants
 * sets the shared action name and loads code tables, ActionInit opens the connection and
 * participant accessor that ActionObj needs, and ActionFinalize closes the accessor and clears the
 * connection. ActionObj raises a check-complete event once the lookup finishes without an
 * exception, whether or not a rank was found.
 */
package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.participantdirectory.database.accessors.ParticipantAccessor;
import com.ibm.fxh.participantdirectory.database.objects.PartnerCustomAttribute;
import com.ibm.fxh.participantdirectory.database.participantExtension.ParticipantExtension;
import com.ibm.fxh.participantdirectory.database.views.AttributeReferenceView;
import com.ibm.fxh.participantdirectory.database.views.ParticipantEntityView;
import com.ibm.fxh.persistence.ObjId;
import com.ibm.fxh.persistence.ObjValue;
import com.ibm.fxh.persistence.PersistCache;
import com.ibm.fxh.profiling.Profile;
import com.ibm.fxh.utils.ElementHelper;
import com.ibm.fxr.events.E_CheckRequestComplete;
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class A_CheckForSecondaryStatusChannel extends ActionInstance {

	@SuppressWarnings("unused")
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "Copyright IBM Corporation 2019, 2022. All Rights Reserved. "
			+ "US Government Users Restricted Rights- Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.";

	/** Name of the pre check */
	private static final String PRE_CHECK_REQUEST_TYPE = "IP_CHECK_SECOND_STATUS";

	/**
	 * Gets the suffix "_NOWAIT" appended when the completion event is raised.
	 */
	private static final String CHECK_TYPE_CT_OUT = "IP_OUTGOING_PRE_CHECK";
	
	/**
	 * Built once when the class loads and cannot be changed; it asks the participant lookup for
	 * custom attributes only.
	 */
	private static final List<ParticipantExtension.Extension> PD__MANAGEMENT_LIST = getParticipantDirList() ;
	
	/**
	 * Only the row with sequence 1 is read, so the batch's first payment decides which participant
	 * is looked up.
	 */
	private static final String SQL_SELECT_FIRST_PAY = "SELECT " +
			"BANK_CODE, " +
			"ACCOUNT " +
			"FROM TXN_PAYMENT_V " +
			"WHERE BATCH_ID = ? " +
			"AND TXN_SEQUENCE = 1" ;	
	
	/** Name of the action we are presently in. */
	private static String ACTION_NAME;

	/**
	 * One event object is kept per action instance and reused for every object processed.
	 */
	private E_CheckRequestComplete e_CheckRequestComplete = new E_CheckRequestComplete();

	/**
	 * Set in ActionInit and cleared in ActionFinalize, so ActionObj only works between those two
	 * calls.
	 */
	private Connection dbCon = null;

	private ParticipantAccessor pa = null;

	/**
	 * Retrieves the name of the action we are presently within.
	 *
	 */
	@Override
	public String getEventSourceName() {
		return ACTION_NAME;
	}

	@Override
	protected synchronized void InitPseudoConstants() throws MbException {

		Profile.trace("A_CheckForSecondaryStatusChannel.InitPseudoConstants() - entry");

		// The name is static, so every instance shares it, and the method is synchronized while it
		// is set.
		ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);
		
		AbstractCodeInitializer aci = new AbstractCodeInitializer();

		try {

			// A database failure here is rethrown as a broker user exception carrying message 2951
			// and the original text.
			aci.init(this.getConnection(), null);
		} catch (DatabaseManagerException e) {

			Object[] params = new Object[] { e.getMessage() };

			throw new MbUserException(this.getClass()
					.getName(), "InitPseudoConstants()", "BIPmsgs", "2951", "AbstractCodeInitializer.init()", params);
		}

		Profile.trace("A_CheckForSecondaryStatusChannel.InitPseudoConstants() - exit");
	}

	/*
	 * Retrieves a JDBC connection for use by the action.
	 */
	private Connection getConnection() throws MbException {

		Profile.trace("A_CheckForSecondaryStatusChannel.getConnection() - entry");

		try {

			Connection conn = dbHelper.getJDBCConnection();

			return (conn);
		} finally {

			Profile.trace("A_CheckForSecondaryStatusChannel.getConnection() - exit");
		}
	}

	/**
	 * Perform any required action initialization. This method adds the check
	 * type to the check list and opens the participant accessor.
	 *
	 */
	@Override
	protected void ActionInit() throws MbException {

		Profile.trace("A_CheckForSecondaryStatusChannel.ActionInit() - entry");

		// Add the check type to the check lists so that the parent action knows
		String mandOpt = ElementHelper.getElementValueAsString(getREnv(), "A_DoChecks/Chks/MandOpt", 0);
		// The MandOpt value read just above is stored under a child named after this check, so the
		// parent action sees this check with the same mandatory or optional setting.
		MbElement elem = ElementHelper.getOrCreateElement(getREnv(), "A_DoChecks/Chks", 0);
		ElementHelper.setValue(elem, PRE_CHECK_REQUEST_TYPE, mandOpt);

		this.dbCon = this.getConnection();

		this.pa = new ParticipantAccessor(this.dbCon);

		Profile.trace("A_CheckForSecondaryStatusChannel.ActionInit() - exit");
	}

	@Override
	protected void ActionObj() throws MbException {

		Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - entry ***");

		// This one id keys the SQL batch lookup, the saved rank value and the event.
		Long id = ElementHelper.getElementValueAsLong(this.transitionObjElem, "ID", 0);
		// store id in pmp for Log
		ElementHelper.setValue(this.getPMPVars(), "CURRENT_ID", id);
		String subType = ElementHelper.getElementValueAsString(this.transitionObjElem, "SUBTYPE", 0);

		/* Query the TXN_PAYMENT_V database view to get the payment details */
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			stmt = this.dbCon.prepareStatement(SQL_SELECT_FIRST_PAY);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			String bankCode, account; 
			// When no first payment exists, the directory lookup is skipped but the completion
			// event below is still raised.
			if (rs.next()){
				Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Result");
				bankCode = rs.getString("BANK_CODE");
				account = rs.getString("ACCOUNT");
				
				/* Query Participant Directory to see if there is an Attribute with a name of "SecondaryStatusChannelRank" */ 

				List<ParticipantEntityView> entities = pa.getParticipantDetail(account, null, bankCode, PD__MANAGEMENT_LIST, null);

				// A null or empty result only writes a trace line, and no rank is saved.
				if (entities != null && !entities.isEmpty()) {
					Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Entities");
					for (ParticipantEntityView entity : entities) {

						List<AttributeReferenceView> attributes = entity.getParticipantExtension().getCustomAttributes();

						if(attributes != null){
							Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Attributes");

							for (AttributeReferenceView attribute : attributes) {
								PartnerCustomAttribute partnerAttribute = attribute.getPartnerCustomAttribute();
								if(partnerAttribute != null){
									// Every matching attribute with a non-null value creates its
									// own value record, so two matching entities produce two
									// records for the same id.
									if("SecondaryStatusChannelRank".equals(partnerAttribute.getAttributeName())
											&& partnerAttribute.getValue() != null) {
										ObjValue secondaryRankOV = new ObjValue(new ObjId(id), "IP_CORE", "SECONDARY_STATUS_RANK",
												partnerAttribute.getValue());
										secondaryRankOV.create();
									}

								}
							}
						}	
					}
				}else{
					Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - No Entities");
				}
			}	
		
			// The check type becomes "IP_OUTGOING_PRE_CHECK_NOWAIT" and the id is passed as text.
			this.e_CheckRequestComplete.raise(null, null, null, CHECK_TYPE_CT_OUT + "_NOWAIT", PRE_CHECK_REQUEST_TYPE, id.toString(), subType);
		} catch (SQLException e) {

			Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");

			Object[] params = new Object[] { e.getMessage() };
			// SQL failures are reported as message 2951 tagged "SQLException"; the finally block
			// still closes the result set and statement.
			throw new MbUserException(this.getClass()
					.getName(), "ActionObj()", "BIPmsgs", "2951", "SQLException", params);

		} catch (DatabaseAccessorException e) {

			Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - DatabaseAccessorException");

			Object[] params = new Object[] { e.getMessage() };
			throw new MbUserException(this.getClass()
					.getName(), "ActionObj()", "BIPmsgs", "2951", "DatabaseAccessorException", params);
		} finally {

			// Errors while closing are only traced, so they cannot replace an exception already
			// being thrown.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
			}
		}

		Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - exit");
	}

	/**
	 * Performs finalization for the Action.
	 *
	 */
	@Override
	protected void ActionFinalize() throws MbException {

		Profile.trace("A_CheckForSecondaryStatusChannel.ActionFinalize() - entry");

		// Only the accessor is closed here; the connection reference is dropped without being
		// closed by this class.
		this.pa.close();

		// The connection trace and the exit trace are both written only under full tracing.
		if (Profile.isFullTrace()) {

			this.dbHelper.traceConnection(this.dbCon);

			Profile.trace("A_CheckForSecondaryStatusChannel.ActionFinalize() - exit");
		}

		this.dbCon = null;
	}

	/**
	 * Builds a rejection error of type "RJCT" for the given object id and code and hands it to the
	 * persistence cache under "ERR".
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
	
	/**
	 * Returns a read-only list holding only the custom attribute extension.
	 */
	private static List<ParticipantExtension.Extension> getParticipantDirList(){

		List<ParticipantExtension.Extension> list = new ArrayList<>(2);

		list.add(ParticipantExtension.Extension.CUSTOM__ATTRIBUTE);

		return Collections.unmodifiableList(list);

	}
}
