/*
 * Enriches a payment object with the debtor's participant-directory data and then reports the
 * account-participant pre-check as complete. ActionInit opens one schema-bound JDBC connection and
 * builds the directory accessors on it, and ActionObj relies on those fields being set. For each
 * object, ActionObj reads a configuration flag. Only when the flag is exactly "Y" does it look up
 * the debtor and the sending party, then queue their address fields and Interac ids as object
 * values through PersistCache. ActionFinalize closes the accessors and drops the connection
 * reference.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Per-object action whose shared state is the connection and the accessors created in ActionInit;
 * ACTION_NAME is static, so it is shared across instances.
 */
public final class A_EnrichPaymentWithParticipantData extends ActionInstance
{
	private static final String COPYRIGHT = 
			"Licensed Materials - Property of Example Corp " + 
			"Copyright Example Corp 2020, 2021. " +
			"All Rights Reserved. US Government Users Restricted Rights- " + 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " +
			"Contract with Example Corp.";

	/**
	 * Check request type, written under A_DoChecks/Chks in ActionInit and passed with every raised
	 * check event.
	 */
	private static final String PRE_CHECK_REQUEST_TYPE = "IP_CHECK_ACCOUNT_PARTICIPANT";
	/**
	 * Base check type; ActionObj appends "_NOWAIT" for the complete event and "_WAIT" for the
	 * failed one.
	 */
	private static final String CHECK_TYPE_CT = "IP_OUTGOING_PRE_CHECK";
	/**
	 * Reads the enrichment switch with an uncommitted read (WITH UR); only the first returned row
	 * is used.
	 */
	private static final String SQL_SELECT_FLAG ="SELECT VALUE FROM VALUE V WHERE V.CATEGORY = 'IP_CONFIG' AND V.KEY = 'PD_DATA_ENRICH' WITH UR";
	/**
	 * Takes the debtor id from the transaction's GPY_TXN_EXT/DebtorId object value and the SENDER
	 * of the transmission the transaction belongs to. The single parameter is the transaction
	 * OBJ_ID. A transaction lacking either row returns nothing, and enrichment is skipped.
	 */
	private static final String SQL_SELECT_DEBTOR ="SELECT O.SMALL_VALUE DebtorId, PT.SENDER InitPartyId FROM TRANSACTION_BASE T, OBJ_VALUE O, OBJ_BASE PT WHERE T.OBJ_ID = ? AND O.OBJ_ID = T.OBJ_ID AND O.CATEGORY = 'GPY_TXN_EXT' AND O.KEY = 'DebtorId' AND PT.ID = T.TRANSMISSION_ID WITH UR";

	
	private E_CheckRequestComplete e_CheckRequestComplete = new E_CheckRequestComplete();
	private E_CheckRequestFailed e_CheckRequestFailed = new E_CheckRequestFailed();
	
	/**
	 * Set by InitPseudoConstants from the transition's ACTION element; getEventSourceName returns
	 * null until then.
	 */
	private static String ACTION_NAME;

	/**
	 * Opened once in ActionInit and shared by all three accessors and both per-object queries.
	 */
	private Connection con = null;
	private ParticipantAccessor pac = null;
	private ContactAccessor cac = null;
    private PartnerInteracAccessor piac = null;
   	
	@Override
	public String getEventSourceName()
	{
		return ACTION_NAME;
	}

	
	/**
	 * Synchronized because it writes the static ACTION_NAME. Any DatabaseManagerException from
	 * code-table initialisation is rethrown as MbUserException with message 2951.
	 */
	@Override
	protected synchronized void InitPseudoConstants() throws MbException
	  {
	    Profile.trace("A_EnrichPaymentWithParticipantData.InitPseudoConstants() - entry");
	    ACTION_NAME = ElementHelper.getElementValueAsString(getTransition(), "ACTION", 0);
	    AbstractCodeInitializer aci = new AbstractCodeInitializer();
	    try {
	      // Uses a fresh schema-bound connection from getConnection, separate from the one
	      // ActionInit stores.
	      aci.init(this.getConnection(),  null);
	    } catch (DatabaseManagerException e) {
	      Object[] params = {e.getMessage()};
	      throw new MbUserException(getClass().getName(),
	                                "InitPseudoConstants()",
	                                "BIPmsgs",
	                                "2951",
	                                "AbstractCodeInitializer.init()",
	                                params);
	    }
	    Profile.trace("A_EnrichPaymentWithParticipantData.InitPseudoConstants() - exit");
	  }

	  /**
	   * Takes a JDBC connection from dbHelper and points both its current schema and its function
	   * path at the configured schema. Unqualified table names in the SQL constants, such as VALUE
	   * and TRANSACTION_BASE, then resolve to it. Any SQLException becomes MbUserException 2951.
	   */
	  private Connection getConnection() throws MbException
	  {
	    Profile.trace("A_EnrichPaymentWithParticipantData.getConnection() - entry");
	    try
	    {
	      Connection       conn = dbHelper.getJDBCConnection();
	      String           schema = dbHelper.getSchema();
	      // The schema is concatenated into the SQL text, because SET statements take a literal
	      // here rather than a bind parameter.
	      try (CallableStatement stmt = conn.prepareCall("SET CURRENT SCHEMA = '" + schema + "'"))
	      {
	        stmt.execute();
	      }
	      try (CallableStatement stmt = conn.prepareCall("SET CURRENT PATH = '" + schema + "'"))
	      {
	        stmt.execute();
	      }
	      return conn;
	    } catch (SQLException e) {
	      Object[] params = {e.getMessage()};
	      throw new MbUserException(getClass().getName(),
	                                "getConnection()",
	                                "BIPmsgs",
	                                "2951",
	                                "SQLException",
	                                params);
	    } finally {
	      Profile.trace("A_EnrichPaymentWithParticipantData.getConnection() - exit");
	    }
	  }

	
	/**
	 * Must run before ActionObj, which dereferences con, pac and piac without null checks.
	 */
	@Override
	protected void ActionInit() throws MbException 
	{
	    Profile.trace("A_EnrichPaymentWithParticipantData.ActionInit() - entry");
	    
	    // Copies the mandatory/optional setting of the check into a child named after
	    // PRE_CHECK_REQUEST_TYPE, creating A_DoChecks/Chks if absent.
	    String mandOpt=ElementHelper.getElementValueAsString (getREnv(),"A_DoChecks/Chks/MandOpt", 0);

		MbElement elem = ElementHelper.getOrCreateElement(getREnv(), "A_DoChecks/Chks", 0);
		ElementHelper.setValue(elem,PRE_CHECK_REQUEST_TYPE, mandOpt);
		
		this.con = this.getConnection();
		this.pac = new ParticipantAccessor(this.con);
		this.cac = new ContactAccessor(this.con);
		this.piac = new PartnerInteracAccessor(this.con);
		
	    Profile.trace("A_EnrichPaymentWithParticipantData.ActionInit() - exit");
	}

	@Override
	protected void ActionObj() throws MbException 
	{
	    Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - entry ***");
	    
	    
	    // ID keys both the debtor query and every ObjValue written. SUBTYPE is only forwarded in
	    // the complete event.
	    Long id = ElementHelper.getElementValueAsLong(this.transitionObjElem, "ID", 0);
	    String subType = ElementHelper.getElementValueAsString(this.transitionObjElem, "SUBTYPE", 0);
	    
	    // Publishes the object being processed as CURRENT_ID in the PMP variables.
	    ElementHelper.setValue(this.getPMPVars(), "CURRENT_ID", id);
	    
	    PreparedStatement stmt_dbtr = null;
		ResultSet rs_dbtr = null;
		
		PreparedStatement stmt_flag = null;
		ResultSet rs_flag = null;
	
	    boolean isSuccess = false;
	    
	    String chk_flag = null;
	    // enrichment only runs when the PD_DATA_ENRICH flag is set to Y
	    try
		{
			// The flag is re-read for every object, so a change to the configuration row takes
			// effect on the next object without a restart.
			stmt_flag = this.con.prepareStatement(SQL_SELECT_FLAG);
			rs_flag = stmt_flag.executeQuery();
			
			if(rs_flag.next())
			{
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - Got Result for flag fetch");
				chk_flag =  rs_flag.getString("VALUE");
			}
			else
			{
				Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - No Entities for flag fetch");
			}
			
		  }
		  catch (SQLException e) 
		  {
			  Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException in flag fetch");
		      Object[] params = {e.getMessage()};
		      throw new MbUserException(getClass().getName(),
		                                "ActionObj()",
		                                "BIPmsgs",
		                                "2951",
		                                "SQLException",
		                                params);
		   } 
		  finally 
		  {
			    // Result set and statement are closed separately so a failure closing one still
			    // closes the other; close errors are only traced.
			    try 
			    {
					if (rs_flag != null) 
					{
							rs_flag.close();
					}
				} 
			    catch (SQLException e) 
			    {
			    	Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException in flag fetch");
				}
			    try 
			    {
					if (stmt_flag != null) 
					{
							stmt_flag.close();
					}
				} 
			    catch (SQLException e) 
			    {
			    	Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException in flag fetch");
				}
			    
		  } //End of finally block
    	

	    // Case-sensitive. A value of "y", any other value or no row leaves chk_flag not equal to
	    // "Y", so enrichment is skipped and the object still counts as a success.
	    if("Y".equals(chk_flag))
	    {
	    	try
			{
				// Same pattern as the flag query: any SQLException or DatabaseAccessorException is
				// rethrown as MbUserException 2951, and the finally block closes the result set
				// and statement either way.
				stmt_dbtr = this.con.prepareStatement(SQL_SELECT_DEBTOR);
				stmt_dbtr.setLong(1, id);
				rs_dbtr = stmt_dbtr.executeQuery();
				
				if(rs_dbtr.next())
				{
					Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - Got Result");
					String debtorId =  rs_dbtr.getString("DebtorId");
					String initPartyId =  rs_dbtr.getString("InitPartyId");
					
					Address address = null;
					
					 // A debtor unknown to the directory, or one with no default address, writes
					 // no address keys, but the Interac lookups below still run.
					 ParticipantVersionView pView = pac.findPartnerByPID(debtorId);
					 address = (pView != null) ? pView.getDefaultAddress() : null;

					if(address != null)
					{
						Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - Got Entities in address");

						//populate these fields and write to payment object
						
						//Contact POSTCODE	Address ZipCode
						//Contact TOWNNAME	Address  City
						//Contact SUBDIV	Address  State
						//Contact COUNTRY	Address Country
						//Contact ADDRESS1/2/3	Address  Address1/2/3
						
						if(address.getZipcode()!=null)
							logObjVal(id,"POSTCODE",address.getZipcode());
						if(address.getCity()!=null)
							logObjVal(id,"TOWNNAME",address.getCity());
						if(address.getState()!=null)
							logObjVal(id,"SUBDIV",address.getState());
						if(address.getCountry()!=null)
							logObjVal(id,"COUNTRY",address.getCountry());
						if(address.getAddress1()!=null)
							logObjVal(id,"ADDRESS1",address.getAddress1());
						if(address.getAddress2()!=null)
							logObjVal(id,"ADDRESS2",address.getAddress2());
						if(address.getAddress3()!=null)
							logObjVal(id,"ADDRESS3",address.getAddress3());
					}
					
					//call interac 
					//to retrieve interac id for debtor
					Profile.trace("Start Enrich debtorId = " + String.valueOf(debtorId));
					// The Interac id lookup for the debtor is independent of the address lookup,
					// so INTERAC_ID can be written even when no address was found.
					PartnerInterac partnerInterac = piac.getCustomerByPartnerId(debtorId);
					if(partnerInterac != null)
					{
						String interacId = partnerInterac.getPartnerInteracId();
						Profile.trace("Enriched debtorId = " + String.valueOf(interacId));
						if(interacId!=null)
							logObjVal(id,"INTERAC_ID",interacId);
					}
					else
						Profile.trace("Enrich debtorId customer not found");
					
					//to retrieve interac id for initating party
					Profile.trace("Start Enrich initPartyId = " + String.valueOf(initPartyId));
					// Avoids a duplicate lookup. For example, with debtor "P1" and sender "P1"
					// only INTERAC_ID is written. With sender "P2", INIT_PARTY_INTERAC_ID comes
					// from P2's record.
					if(initPartyId!=null&& !initPartyId.equals(debtorId))
					{
						partnerInterac = piac.getCustomerByPartnerId(initPartyId);
						if(partnerInterac != null)
						{
							String interacId = partnerInterac.getPartnerInteracId();
							Profile.trace("Enriched initPartyId = " + String.valueOf(interacId));
							if(interacId!=null)
								logObjVal(id,"INIT_PARTY_INTERAC_ID",interacId);
						}
						else
							Profile.trace("Enrich initPartyId customer not found");
					}
					else
						Profile.trace("Enrich initPartyId id is null or equal to debtorId");
				}
					
					
				// Reached both when the debtor row was found and when it was not, so a transaction
				// without a DebtorId value still completes the check.
				isSuccess = true;
			  }
			  catch (SQLException e) 
			  {
				  Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException");
			      Object[] params = {e.getMessage()};
			      throw new MbUserException(getClass().getName(),
			                                "ActionObj()",
			                                "BIPmsgs",
			                                "2951",
			                                "SQLException",
			                                params);
			   } 
			  catch (DatabaseAccessorException e) 
			  {
				  Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - DatabaseAccessorException");
			      Object[] params = {e.getMessage()};
			      throw new MbUserException(getClass().getName(),
			                                "ActionObj()",
			                                "BIPmsgs",
			                                "2951",
			                                "DatabaseAccessorException",
			                                params);
			   } 
			  finally
			  {
				    try 
				    {
						if (rs_dbtr != null) 
						{
								rs_dbtr.close();
						}
					} 
				    catch (SQLException e) 
				    {
				    	Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException");
					}
				    try 
				    {
						if (stmt_dbtr != null) 
						{
								stmt_dbtr.close();
						}
					} 
				    catch (SQLException e) 
				    {
				    	Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - SQLException");
					}	    
			   }
	    }//end of if for flag check
	    else
	    {
	    	//Dont process if flag is not set
	    	//No need to error out as well.
	    	isSuccess = true;
	    }
	    
	    // Within this method isSuccess is set true on every path that reaches here, because each
	    // caught exception is rethrown before this point.
	    if (isSuccess) 
	    {
	       // Reports the check as complete without waiting, using the object ID as a string and
	       // the subtype read from the transition.
	       this.e_CheckRequestComplete.raise(null, null,  null, CHECK_TYPE_CT + "_NOWAIT", PRE_CHECK_REQUEST_TYPE, id.toString(), subType);
	    }
	    else 
	    {
	       this.e_CheckRequestFailed.raise(null, null, CHECK_TYPE_CT + "_WAIT", PRE_CHECK_REQUEST_TYPE, id.toString());
	    }

	    Profile.trace("A_EnrichPaymentWithParticipantData.ActionObj() - exit");
	}

	/**
	 * Closes only the accessors that ActionInit managed to create. The connection field is only
	 * cleared, not closed here.
	 */
	@Override
	protected void ActionFinalize() throws MbException 
	{
		Profile.trace("A_EnrichPaymentWithParticipantData.ActionFinalize() - entry");
		
		if (this.pac != null) this.pac.close();
		if (this.cac != null) this.cac.close();
		if (this.piac != null) this.piac.close();
		
		this.con = null;
		Profile.trace("A_EnrichPaymentWithParticipantData.ActionFinalize() - exit");
	}
	
	/**
	 * Queues one enrichment value for the object under category IP_ENRICH_FROM_PD. Writing goes
	 * through the persistence cache with the "OV" tag rather than direct SQL on con.
	 */
	private void logObjVal(long id, String key, String value){
		ObjValue objval = new ObjValue();
		objval.setOBJ_ID(new ObjId(id));
		objval.setCATEGORY("IP_ENRICH_FROM_PD");
		objval.setKEY(key);
		objval.setSMALL_VALUE(value);
		PersistCache.getInstance().store(objval, "OV");
	}

}
