/*
 * Finds the first payment of the batch whose id is the current object id, then looks up that
 * payment's participant along with its custom attributes. For each SecondaryStatusChannelRank
 * attribute that has a value, it creates an IP_CORE SECONDARY_STATUS_RANK object value on the
 * batch id. InitPseudoConstants, ActionInit and ActionFinalize follow the same lifecycle as the
 * account participant check: static setup first, then the accessor is opened per init and closed
 * on finalize. ActionObj raises no events; it only writes object values.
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
import com.ibm.icpcs.utilities.database.DatabaseManagerException;
import com.ibm.icpcs.utilities.dataobj.AbstractCodeInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class A_CheckForSecondaryStatusChannel extends ActionInstance
{
        private static final String COPYRIGHT =
                "Licensed Materials - Property of IBM "
            +   "Copyright IBM Corporation 2019. All Rights Reserved. "
            +   "US Government Users Restricted Rights- Use, duplication or disclosure "
            +   "restricted by GSA ADP Schedule Contract with IBM Corp.";

        /**
         * Key under which ActionInit copies the MandOpt setting, the same key the account
         * participant check uses.
         */
        private static final String PRE_CHECK_REQUEST_TYPE = "IP_CHECK_ACCOUNT_PARTICIPANT";
 
        /**
         * Built by getParticipantDirList during static initialization, so the lookup requests only
         * custom attributes.
         */
        private static final List<ParticipantExtension.Extension>  PD__MANAGEMENT_LIST = getParticipantDirList();
        /**
         * Uses the object id as BATCH_ID and takes only the row with TXN_SEQUENCE 1, the first
         * payment of the batch.
         */
        private static final String SQL_SELECT_FIRST_PAY = "SELECT BANK_CODE, ACCOUNT FROM $DBSchema.TXN_PAYMENT_V WHERE BATCH_ID = ? AND TXN_SEQUENCE = 1";

	/**
	 * Static and shared by every instance; it is null until InitPseudoConstants reads the
	 * transition's ACTION element.
	 */
	private static String ACTION_NAME;
        
        private ParticipantAccessor pa = null;
        
	public String getEventSourceName()
	{
		return ACTION_NAME;
	}
	
	/**
	 * Loads the code tables on a schema-set connection; a DatabaseManagerException becomes a
	 * BIPmsgs 2951 user exception.
	 */
	protected synchronized void InitPseudoConstants() throws MbException
	{
        Profile.trace("A_CheckForSecondaryStatusChannel.InitPseudoConstants() - entry");
        
	ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);

        AbstractCodeInitializer aci = new AbstractCodeInitializer();
        try
        {
            aci.init(getConnection(), null);
        }
        catch (DatabaseManagerException e)
        {
            Object[] params = {e.getMessage()};
            throw new MbUserException(this.getClass().getName(),
                    "InitPseudoConstants()",
                    "BIPmsgs",
                    "2951",
                    "AbstractCodeInitializer.init()",
                    params);
        }
        
        Profile.trace("A_CheckForSecondaryStatusChannel.InitPseudoConstants() - exit");
	}
        
        /**
         * Gets the dbHelper connection and points CURRENT SCHEMA and CURRENT PATH at the
         * configured schema, closing each SET statement but returning the connection open.
         */
        private Connection getConnection() throws MbException
        {
        Profile.trace("A_CheckForSecondaryStatusChannel.getConnection() - entry");
            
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
            Profile.trace("A_CheckForSecondaryStatusChannel.getConnection() - exit");
        }
        }
        
	/**
	 * Stores MandOpt under A_DoChecks/Chks, creating the element if needed, and opens the accessor
	 * that ActionObj and ActionFinalize rely on.
	 */
	protected void ActionInit() throws MbException
	{
        Profile.trace("A_CheckForSecondaryStatusChannel.ActionInit() - entry");
        
		String mandOpt = ElementHelper.getElementValueAsString(this.getREnv(), "A_DoChecks/Chks/MandOpt", 0);
		MbElement elem = ElementHelper.getOrCreateElement(this.getREnv(), "A_DoChecks/Chks", 0);
		ElementHelper.setValue(elem, PRE_CHECK_REQUEST_TYPE, mandOpt);
                
                pa = new ParticipantAccessor(getConnection());
        
            Profile.trace("A_CheckForSecondaryStatusChannel.ActionInit() - exit");
	}
	
	protected void ActionObj() throws MbException
	{
            Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - entry");
		
		Long id = ElementHelper.getElementValueAsLong(transitionObjElem, "ID", 0);
                ElementHelper.setValue(getPMPVars(), "CURRENT_ID", id);
                
                // The schema and path are set again for each object before the batch query runs.
                Connection conn = getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                
                try
                {
                    stmt = conn.prepareStatement(SQL_SELECT_FIRST_PAY);
                    stmt.setLong(1, id);
                    rs  = stmt.executeQuery();
                
                    // Only the first row is read; with no row, no participant lookup happens and
                    // nothing is written.
                    if (rs.next())
                    { 
                        Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Result");
                        String bankCode = rs.getString("BANK_CODE");
                        String account = rs.getString("ACCOUNT");
                        
                        // Account comes before bank code in the lookup arguments, matching the
                        // order used by the risk check.
                        List<ParticipantEntityView> entities = pa.getParticipantDetail(account, null, bankCode, PD__MANAGEMENT_LIST, null);

                        if (entities != null && entities.isEmpty() == false) 
                        {
                            Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Entities");
                            
                            // Every entity and every attribute is visited, so several matching
                            // attributes create several object values for the same id.
                            for (ParticipantEntityView entity : entities)
                            {
                                List<AttributeReferenceView> attributes =
                                    entity.getParticipantExtension().getCustomAttributes();
                                
                                if (attributes != null)
                                {
                                    Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - Got Attributes");
                                    
                                    for (AttributeReferenceView attribute : attributes)
                                    {
                                        PartnerCustomAttribute partnerAttribute = attribute.getPartnerCustomAttribute();
                                        
                                        // The name comparison is exact and case-sensitive; null
                                        // attributes and null values are skipped.
                                        if (partnerAttribute != null &&
                                            "SecondaryStatusChannelRank".equals(partnerAttribute.getAttributeName()) &&
                                            partnerAttribute.getValue() != null)
                                        {
                                            // The value is stored as it comes from the directory,
                                            // keyed by the batch id with category IP_CORE and name
                                            // SECONDARY_STATUS_RANK.
                                            ObjValue secondaryRankOV = new ObjValue(new ObjId(id),
                                                    "IP_CORE",
                                                    "SECONDARY_STATUS_RANK",
                                                    partnerAttribute.getValue());
                                            
                                            secondaryRankOV.create();
                                        }
                                    }
                                }
                            }
                        } else            
                        {
                            Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - No Entities");
                        }
                    }
                }
                catch (SQLException e) 
                {
                    // SQL failures in the query or the result read abort the object as a user
                    // exception; the finally block still runs.
                    Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
                    Object[] params = {e.getMessage()};
                    throw new MbUserException(this.getClass().getName(),
                    "ActionObj()",
                    "BIPmsgs",
                    "2951",
                    "SQLException",
                    params);
                } 
                catch (DatabaseAccessorException e) 
                {
                    Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - DatabaseAccessorException");
                    Object[] params = {e.getMessage()};
                    throw new MbUserException(this.getClass().getName(),
                    "ActionObj()",
                    "BIPmsgs",
                    "2951",
                    "DatabaseAccessorException",
                    params);
                }
                finally 
                {
                    // Closes the result set and the statement in separate try blocks, so a failure
                    // closing one still lets the other close; close errors are only traced.
                    try 
                    {
                        if (rs != null) 
                        {
                            rs.close();
                        }
                    }
                    catch (SQLException e) 
                    {
                        Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
                    }
                    try 
                    {
                        if (stmt != null) 
                        {
                            stmt.close();
                        }
                    }
                    catch (SQLException e) 
                    {
                        Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - SQLException");
                    }
                }
                
                Profile.trace("A_CheckForSecondaryStatusChannel.ActionObj() - exit");
        } 


	/**
	 * Releases the accessor opened in ActionInit.
	 */
	protected void ActionFinalize() throws MbException
	{
        pa.close();
	}
       
        /**
         * Builds an RJCT error tied to the object id and stores it in PersistCache under ERR.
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
        
        /**
         * Returns an unmodifiable list holding just CUSTOM__ATTRIBUTE, so callers cannot change
         * the shared static list.
         */
        private static List<ParticipantExtension.Extension> getParticipantDirList()
    {
        List<ParticipantExtension.Extension> list = new ArrayList<ParticipantExtension.Extension>(2);
        list.add(ParticipantExtension.Extension.CUSTOM__ATTRIBUTE);
        
        return Collections.unmodifiableList(list);
    }
}
