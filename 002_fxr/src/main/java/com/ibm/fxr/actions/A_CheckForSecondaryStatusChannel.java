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
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This Action determines which secondary status channel to use based on the account
 * participant of the first payment in a batch.
 *
 */
public final class A_CheckForSecondaryStatusChannel extends ActionInstance {
	
    /**
     * This is a constant text string that the action's logic never reads.
     */
    private static final String COPYRIGHT = 
    	"Licensed Materials - Property of Acme Software " +
    	"Copyright Acme Software 2019, 2021. All Rights Reserved. " +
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

    private Connection con = null;
	private ParticipantAccessor pa = null;
    
	// the type of this check
	private static final String PRE_CHECK_REQUEST_TYPE = "IP_CHECK_ACCOUNT_PARTICIPANT";
	
	/** The list of extensions for the participant directory check */
	private static final List<ParticipantExtension.Extension> PD__MANAGEMENT_LIST =
		getParticipantDirList();
	
	// The sql statement for getting the first payment
	private static final String SQL_SELECT_FIRST_PAY = "SELECT " +
		"BANK_CODE, ACCOUNT " +
		"FROM TXN_PAYMENT_V " +
		"WHERE BATCH_ID = ? AND TXN_SEQUENCE = 1";
    
	/**
	 * Initialize the constants for this Action
	 */
	@Override
	protected synchronized void InitPseudoConstants() throws MbException {
		Profile.trace("A_CheckForSecondaryStatusChannel.InitPseudoConstants() - entry");
		
		// Read the Action name from the transition
		ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);
		
		// Initialize Foundation Pseudo Constants
		AbstractCodeInitializer aci = new AbstractCodeInitializer();
		try {
			// The connection obtained here serves only the initializer and is not kept in a field.
			aci.init(getConnection(), null);
		} catch (DatabaseManagerException e) {
			Object[] ia_arrormSubValues = { e.getMessage() };
			throw new MbUserException(getClass().getName(), "InitPseudoConstants()", "BIPmsgs", 
					"2951", "AbstractCodeInitializer.init()" , ia_arrormSubValues);			
		}
		
		Profile.trace("A_CheckForSecondaryStatusChannel.InitPseudoConstants() - exit");
	}
	
	/**
	 * Get the connection to use within the Action.
	 * @return the Connection to use for this Action
	 * @throws MbException Any issues connecting.
	 */
	private Connection getConnection() throws MbException {
		Profile.trace("A_CheckForSecondaryStatusChannel.getConnection() - entry");
		
		try
		{
			Connection conn = dbHelper.getJDBCConnection();
			String schema = dbHelper.getSchema();
			
			// Setting both the schema and the path makes unqualified names on this connection,
			// including the TXN_PAYMENT_V query, resolve against the configured schema.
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
			Profile.trace("A_CheckForSecondaryStatusChannel.getConnection() - exit");
		}
	}
	
	/**
	 * Initialize the Action instance
	 * - Record the mandatory/optional setting of this check and open the participant accessor
	 */
	@Override
	protected void ActionInit() throws MbException {
		Profile.trace("A_CheckForSecondaryStatusChannel.ActionInit() - entry");
		
	    String mandOpt = ElementHelper.getElementValueAsString(getREnv(), 
				"A_DoChecks/Chks/MandOpt", 0);

		MbElement elem = ElementHelper.getOrCreateElement(getREnv(), "A_DoChecks/Chks", 0);
		// The mandatory/optional flag is stored under IP_CHECK_ACCOUNT_PARTICIPANT, the same check
		// type name used by the account participant check.
		ElementHelper.setValue(elem, PRE_CHECK_REQUEST_TYPE, mandOpt);

		// The connection and accessor are opened per action instance and released in
		// ActionFinalize.
		con = getConnection();
		pa = new ParticipantAccessor(con);
		
		Profile.trace("A_CheckForSecondaryStatusChannel.ActionInit() - exit");
	}

	/**
	 * Store the secondary status channel rank of the participant of the first payment in the batch.
	 */
	@Override
	protected void ActionObj() throws MbException {
		Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - entry ***");
		
		// extract the fields from the transaction object
		Long id = ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0);
		// This is recorded before the query, so CURRENT_ID is set even if the lookup throws.
		ElementHelper.setValue(getPMPVars(), "CURRENT_ID", id);
						
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// get the details of the first payment in the batch
			stmt = con.prepareStatement(SQL_SELECT_FIRST_PAY);
			// The transaction id is bound as BATCH_ID, so the object processed here is a batch.
			// Its first payment is the row with TXN_SEQUENCE 1.
			stmt.setLong(1, id);

			rs = stmt.executeQuery();
			
			// Only the first row is used. If the batch has no such payment, nothing is stored and
			// the action ends without error.
			if(rs.next()){
				Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Result");
				String bankCode = rs.getString("BANK_CODE");
				String account = rs.getString("ACCOUNT");
				
				// get the payment participant
				List<ParticipantEntityView> entities =
						pa.getParticipantDetail(account, null, bankCode, PD__MANAGEMENT_LIST, null);
				
				// An unknown participant is not an error; no rank is stored.
				if(entities==null || entities.isEmpty())
				{
					// no participants found.
					Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - No Entities");
				}
				else 
				{	
					Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Entities");
					// see if a custom attribute exists with the value for the secondary status
					for(ParticipantEntityView entity : entities )
					{
						List<AttributeReferenceView> attributes = entity.getParticipantExtension().getCustomAttributes();
						if(attributes!=null)
						{
							Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Attributes");
							for(AttributeReferenceView attribute : attributes)
							{
								PartnerCustomAttribute partnerAttribute = attribute.getPartnerCustomAttribute();
								// The attribute name must match exactly, including case, and an
								// attribute without a value is skipped.
								if(partnerAttribute!=null 
										&& "SecondaryStatusChannelRank".equals(partnerAttribute.getAttributeName())
										&& partnerAttribute.getValue()!=null )
								{
									// we found the default secondary status rank value
									ObjValue secondaryRankOV = new ObjValue(new ObjId(id),
											"IP_CORE", "SECONDARY_STATUS_RANK", partnerAttribute.getValue());
									// One value is created per matching attribute across all
									// participants, so several matches create several
									// SECONDARY_STATUS_RANK records for the same id.
									secondaryRankOV.create();
								}
							}
						}
					}
				}
			}
		} 
		catch (SQLException e) 
		{
			Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
			Object[] ia_arrormSubValues = { e.getMessage() };
			// SQL or lookup failures end the action with MbUserException message 2951, and no rank
			// is stored.
			throw new MbUserException(getClass().getName(), "ActionObj()", "BIPmsgs", 
			"2951", "SQLException", ia_arrormSubValues);
		}
		catch (DatabaseAccessorException e)
		{
			Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - DatabaseAccessorException");
			Object[] ia_arrormSubValues = { e.getMessage() };
			throw new MbUserException(getClass().getName(), "ActionObj()", "BIPmsgs", 
					"2951", "DatabaseAccessorException", ia_arrormSubValues);
		}
		finally {
			// Each close is attempted separately and a failure is only traced. That way the
			// statement is still closed and no close error replaces an exception from the try
			// block.
			try {
				if( rs != null )
					rs.close();
			}
			catch (SQLException e) {
				Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
			}
			
			try {
				if( stmt != null )
					stmt.close();
			}
			catch (SQLException e) {
				Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
			}
		}
		
		Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - exit");
	}

	/**
	 * Release all resources used by the Action instance.
	 */
	@Override
	protected void ActionFinalize() throws MbException {
		Profile.trace("A_CheckAccountParticipant.ActionFinalize() - entry");
		
		pa.close();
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

		PersistCache.getInstance().store(err, "ERR");
	}
	
	/**
	 * Get the participant directory list.
	 * @return the list of extensions.
	 */
	private static List<ParticipantExtension.Extension> getParticipantDirList() {
		// The list is wrapped unmodifiable because it is held in a shared static constant.
		List<ParticipantExtension.Extension> list = new ArrayList<ParticipantExtension.Extension>(2);

		//The Custom Attribute needed to have what the secondary status channel should be
		list.add(ParticipantExtension.Extension.CUSTOM__ATTRIBUTE);

		return Collections.unmodifiableList(list);
	}
}
