package com.ibm.fxr.tch.connector;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbTimestamp;

import java.util.HashSet;
import java.util.Set;

/*
 * Collection Helper Utility Class -- wrapper class around RTPCollHelper
 * 
 * Provides the envelope for (de)activating the filtering functions 
 * 
 * Also serves as translator to BAR API types, like MbTimestamp etc.
 */
public class CollHelper {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM Copyright IBM Corporation 2017, 2021. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static String ourParticipantId = null;
	private static Boolean weAreSignedOff = false;
	private static Boolean weAreSuspended = false;
	private static Boolean tchSuspended   = false;
	
	// Static one-time init -- required as a first step
	/**
	 * 
	 * @param weAreId			the ID of the "our" TCH participant
	 * @param rtpRoutingFilePath	Fully qualified Path of the TCH Routing File
	 * @param LogStr[]				(out) log string (for initialization "Success-String" or error message)
	 * @return	true indicates success
	 */
	public static Boolean init(String weAreId, String rtpRoutingFilePath, String LogStr[])
	{
		ourParticipantId=weAreId;
		LogStr[0] = "Message Blocking activated using " + rtpRoutingFilePath;
		RTPRoutingFile.init(rtpRoutingFilePath);
		return RTPRoutingFile.loadTCHRoutingFile(LogStr);
	}
	
	// Reloads the routing file
	public static Boolean reloadRTF(String logString[]) {
		RTPCollHelper.resetJustUpdated();
		logString[0] = "";	// avoid issues with error messages 
		return RTPRoutingFile.loadTCHRoutingFile(logString);
	}

	
	// Marks a participant as available
	public static Boolean setAvailable(String identity, MbTimestamp ts) {
		return RTPCollHelper.setAvailable(identity, ts.getTime());
	}
	
	// Marks a participant as unavailable
	public static Boolean setUnavailable(String identity, MbTimestamp ts) {
		return RTPCollHelper.setUnavailable(identity, ts.getTime());
	}
	
	public static Boolean setSignedOn(String identity, MbTimestamp ts) {
		if(identity.equals(ourParticipantId))
			weAreSignedOff = false;
		return RTPCollHelper.setSignedOn(identity, ts.getTime());
	}
	
	public static Boolean setSignedOff(String identity, MbTimestamp ts) {
		if(identity.equals(ourParticipantId))
			weAreSignedOff = true;
		return RTPCollHelper.setSignedOff(identity, ts.getTime());
	}
	
	public static Boolean setNormal(String identity, MbTimestamp ts) {
		if(identity.equals(ourParticipantId))
			weAreSuspended = false;
		return RTPCollHelper.setNormal(identity, ts.getTime());
	}
	
	public static Boolean setSuspended(String identity, MbTimestamp ts) {
		if(identity.equals(ourParticipantId))
			weAreSuspended = true;
		return RTPCollHelper.setSuspended(identity, ts.getTime());
	}
	public static void setTCHNormal() {
		tchSuspended = false;
	}
	
	public static void setTCHSuspended() {
		tchSuspended = true;
	}
	
	public static Boolean newRoutingFile ( ) {
		return RTPRoutingFile.newRoutingFile();
	}

	/*
	 * Updates the participant cache and adds the "update result" message (content) to the input element
	 */
	public static Boolean updateParticipantCache(MbElement inputRoot,MbTimestamp ts) {

		
		Set<String> avlbl = new HashSet<String>();
		Set<String> unavl = new HashSet<String>();
		Set<String> sgnon = new HashSet<String>();
		Set<String> sgnof = new HashSet<String>();
		Set<String> nrml  = new HashSet<String>();
		Set<String> susp  = new HashSet<String>();

		try {			

			/*
			 * Disconnected participants are treated as unavailable
			 */			
			MbElement el = inputRoot.getFirstElementByPath("Cnnctn/CnnctnId");
			while (el!=null) {
				unavl.add(el.getValueAsString());
				el=el.getNextSibling();
			}
			
			/*
			 * Now as SignedOff from Entities
			 */
			el = inputRoot.getFirstElementByPath("AvlbtyPtcpt/PtcptSgnOff/PtcptId");
			while (el!=null) {
				sgnof.add(el.getValueAsString());
				el=el.getNextSibling();
			}
			
			el = inputRoot.getFirstElementByPath("AvlbtyPtcpt/PtcptSspd/PtcptId");
			while (el!=null) {
				susp.add(el.getValueAsString());
				el=el.getNextSibling();
			}

			if (RTPCollHelper.updateRoutingCollection(avlbl, unavl, sgnon, sgnof, nrml, susp,ts.getTime())) {
				
				// collection changed: report the updates under "updated"
			    MbElement rslt = inputRoot.createElementAsLastChild(MbElement.TYPE_NAME,"updated",null);
			    createUpdateResult(rslt, avlbl, RTPCollElement.RTPState.Available);
			    createUpdateResult(rslt, unavl, RTPCollElement.RTPState.Unavailable);
			    createUpdateResult(rslt, sgnon, RTPCollElement.RTPState.SignedOn);
			    createUpdateResult(rslt, sgnof, RTPCollElement.RTPState.SignedOff);
			    createUpdateResult(rslt, nrml,  RTPCollElement.RTPState.Normal);
			    createUpdateResult(rslt, susp,  RTPCollElement.RTPState.Suspended);
			    return true;
			 }
		} catch (MbException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void createUpdateResult(MbElement rslt, Set<String> set, RTPCollElement.RTPState state) throws MbException {
		for(String id : set) {
	        rslt.createElementAsLastChild(MbElement.TYPE_NAME_VALUE,state.toString(),id);
		}
		return;
	}
	
	/*
	 * Dumps the cache into a file
	 */
	public static void dumpRoutingCollection(String logDir,String cacheDumpFile) {
		RTPCollHelper.dumpRoutingCollection(logDir,cacheDumpFile);
	}

	/*
	 * Is a given target participant (based on the Routing number) in a state allowing to receive this message?
	 */
	public static Boolean isAllowed (String receivingParticipant,String msgType, String err[]) 
	{
		try {
			if (weAreSignedOff) {
				err[0] = "Our participant is in SignedOff-State";
				return false;
			}
			
			if (weAreSuspended) {
				err[0] = "Our participant is suspended by TCH";
				return false;
			}
			
			if (tchSuspended) {
				err[0] = "TCH/RTPS in suspend state";
				return false;
			}


			if (receivingParticipant.length() != 9) {
				err[0] = "Length of target TCH Routing Code not 9 but " + receivingParticipant.length() + " characters";
				return false;
			}

			Integer receivingParticipantRoutingNr;
			try {
				receivingParticipantRoutingNr = Integer.parseInt(receivingParticipant);
			} catch (NumberFormatException e) {
				err[0] = "Destination Routing Number '" + receivingParticipant + "' is not numeric";
				return false;
			}
	
			return RTPCollHelper.isAllowed(receivingParticipantRoutingNr,receivingParticipant,msgType,err);
		} catch (Exception e) {
			err[0] = "Technical Exception in MsgBlocking";
			return false;
		}
	}
}
