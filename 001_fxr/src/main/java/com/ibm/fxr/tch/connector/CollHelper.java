/*
 * Static entry points that message flows call to pass or block outgoing messages by routing code.
 * init records our own participant id and loads the routing file through RTPRoutingFile. The
 * set... methods turn a local timestamp string into an Instant in RTPCollHelper.tz and hand
 * per-participant state changes to RTPCollHelper, copying changes for our own id into
 * weAreSignedOff and weAreSuspended. A network-wide suspend flag is kept here with its own
 * timestamp. isAllowed checks these three flags first and only then asks RTPCollHelper about the
 * routing code, so init must run before the other calls.
 */
package com.ibm.fxr.tch.connector;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

/*****************************************************************
*
* Entry Points to work with RTP Message Blocking based on routing files
* for TCH Connectors.
* 
* CollHelper provides the entry points for the messageflows.
* RTPCollHelper handles the management of the routing file (element) cache
* RTPRoutingFile takes care of parsing the routing file and provides 
*		the element cache
*/
public class CollHelper {
	
	private final static String COPYRIGHT = 
		  "Licensed Materials - Property of IBM "
		+ "Copyright IBM Corporation 2017, 2022. All Rights Reserved. "
		+ "US Government Users Restricted Rights- "
		+ "Use, duplication or disclosure restricted by GSA ADP "
		+ "Schedule Contract with IBM Corp.";

	/**
	 * Set only by init; updateParticipantCache calls equals on it, so it must be non-null before
	 * that runs.
	 */
	protected static String ourParticipantId = null;
	protected static Boolean weAreSignedOff = false;
	protected static Boolean weAreSuspended = false;
	protected static Boolean tchSuspended = false;
	/**
	 * Starts at LocalDateTime.MIN so the first setTCHNormal or setTCHSuspended always takes
	 * effect.
	 */
	protected static LocalDateTime tchLastUpdated = LocalDateTime.MIN;
	
	/**
	 * LogStr needs at least one slot; its first entry gets the activation message and is then
	 * passed to loadTCHRoutingFile, whose result is returned.
	 */
	public static Boolean init( String participantId, String rtpRoutingFilePath, String[] LogStr ) {
		ourParticipantId = participantId;
		LogStr[0] = "Message Blocking activated using " + rtpRoutingFilePath;
		RTPRoutingFile.init( rtpRoutingFilePath );
		return RTPRoutingFile.loadTCHRoutingFile( LogStr );
	}
	
	public static Boolean reloadRTF( String[] logString ) {
		// Clears the just-updated marks through RTPCollHelper and blanks the log slot before
		// reloading, so no text from an earlier call is left behind.
		RTPCollHelper.resetJustUpdated();
		logString[0] = "";
		return RTPRoutingFile.loadTCHRoutingFile(logString);
	}

	public static Boolean setAvailable( String rtpId, String ts ) {
		// ts is an ISO local date-time such as 2022-02-23T14:09:33, read as wall time in
		// RTPCollHelper.tz; a malformed string throws DateTimeParseException to the caller.
		Instant in = LocalDateTime.parse( ts ).atZone( RTPCollHelper.tz ).toInstant();
		return RTPCollHelper.setAvailable(rtpId, in );
	}
	
	public static Boolean setUnavailable( String rtpId, String ts ) {
		Instant in = LocalDateTime.parse( ts ).atZone( RTPCollHelper.tz ).toInstant();
		return RTPCollHelper.setUnavailable(rtpId, in);
	}
	
	public static Boolean setSignedOn( String rtpId, String ts ) {
		Instant in = LocalDateTime.parse( ts ).atZone( RTPCollHelper.tz ).toInstant();
		boolean updated = RTPCollHelper.setSignedOn(rtpId, in);
		// Our own flag follows only a change the helper reports as applied; when it returns false,
		// weAreSignedOff is left as it was.
		if ( updated && rtpId.equals( ourParticipantId ) ) { weAreSignedOff = false; };
		return updated;
	}
	
	public static Boolean setSignedOff( String rtpId, String ts ) {
		Instant in = LocalDateTime.parse( ts ).atZone( RTPCollHelper.tz ).toInstant();
		boolean updated =  RTPCollHelper.setSignedOff(rtpId, in);
		if ( updated && rtpId.equals( ourParticipantId ) ) { weAreSignedOff = true; };
		return updated;
	}
	
	public static Boolean setNormal( String rtpId, String ts ) {
		Instant in = LocalDateTime.parse( ts ).atZone( RTPCollHelper.tz ).toInstant();
		boolean updated =  RTPCollHelper.setNormal(rtpId, in);
		if ( updated && rtpId.equals( ourParticipantId ) ) { weAreSuspended = false; };
		return updated;
	}
	
	public static Boolean setSuspended( String rtpId, String ts ) {
		Instant in = LocalDateTime.parse( ts ).atZone( RTPCollHelper.tz ).toInstant();
		boolean updated =  RTPCollHelper.setSuspended(rtpId, in);
		if ( updated && rtpId.equals( ourParticipantId ) ) { weAreSuspended = true; };
		return updated;
	}
	
	/**
	 * The event with the latest timestamp wins: an event at the same or an earlier time than
	 * tchLastUpdated is dropped, so a delayed 14:09:33 suspend arriving after a 14:19:33 normal
	 * does not suspend again. The lock keeps the compare and both assignments together. Unlike
	 * participant events, these times are compared as plain local date-times with no zone.
	 */
	private static void updateTCHState( boolean suspended, LocalDateTime ts ) {
		synchronized (CollHelper.class) {
			if ( ts.isAfter( tchLastUpdated ) ) {
				tchLastUpdated = ts;
				tchSuspended = suspended;
			}
		}
	}
	
	public static void setTCHNormal( String ts ) {
		updateTCHState( false, LocalDateTime.parse( ts ) );
	}
	
	public static void setTCHSuspended( String ts ) {
		updateTCHState( true, LocalDateTime.parse( ts ) );
	}
	
	public static Boolean newRoutingFile () { return RTPRoutingFile.newRoutingFile(); }
	
	
	/**
	 * Rebuilds state from a full availability snapshot. Ids under Cnnctn/CnnctnId go to the
	 * unavailable set, ids under the sign-off and suspend lists go to their own sets, and the
	 * other three sets start empty. Our own flags are overwritten from the snapshot before the
	 * cache update, so being absent from a list means signed on or normal, even when the method
	 * later returns false. When RTPCollHelper reports changes, the ids the six sets then hold are
	 * appended under a new "updated" child of input. Returns false on MbException or when nothing
	 * was updated.
	 */
	public static Boolean updateParticipantCache(MbElement input,  String ts ) {
		
		Set<String> avlbl = new HashSet<String>();
		Set<String> unavl = new HashSet<String>();
		Set<String> sgnon = new HashSet<String>();
		Set<String> sgnof = new HashSet<String>();
		Set<String> nrml = new HashSet<String>();
		Set<String> susp = new HashSet<String>();
		
		try {
			// Loop over the Unavailable List and add the ids to the set
			MbElement el = input.getFirstElementByPath("Cnnctn/CnnctnId");
			while( el != null ) {
				unavl.add( el.getValueAsString() );
				// getNextSibling moves to the next sibling whatever its name, so the loop runs to
				// the last sibling of the first match.
				el = el.getNextSibling();
			}

			// Loop over the SignedOff List and add the ids to the set
			el = input.getFirstElementByPath("AvlbtyPtcpt/PtcptSgnOff/PtcptId");
			boolean weAreFound=false;
			while( el != null ) {
				String ptcptId = el.getValueAsString();
				sgnof.add( ptcptId );
				weAreFound |= ourParticipantId.equals( ptcptId );
				el = el.getNextSibling();
			}
			weAreSignedOff = weAreFound;

			// Loop over the Suspended List and add the ids to the set
			weAreFound=false;
			el = input.getFirstElementByPath("AvlbtyPtcpt/PtcptSspd/PtcptId");
			while( el != null ) {
				String ptcptId = el.getValueAsString();
				susp.add( ptcptId );
				weAreFound |= ourParticipantId.equals( ptcptId );
				el = el.getNextSibling();
			}
			weAreSuspended = weAreFound;
			
			Instant instant = LocalDateTime.parse( ts ).atZone( RTPCollHelper.tz ).toInstant();
			if ( RTPCollHelper.updateRoutingCollection( avlbl, unavl, sgnon, sgnof, nrml, susp, instant ) ) {
				// Write the updated elements to the message tree
				MbElement rslt = input.createElementAsLastChild(MbElement.TYPE_NAME, "updated", null );
				createUpdateResult(rslt,avlbl, RTPCollElement.RTPState.Available);
				createUpdateResult(rslt,unavl, RTPCollElement.RTPState.Unavailable);
				createUpdateResult(rslt,sgnon, RTPCollElement.RTPState.SignedOn);
				createUpdateResult(rslt,sgnof, RTPCollElement.RTPState.SignedOff);
				createUpdateResult(rslt,nrml, RTPCollElement.RTPState.Normal);
				createUpdateResult(rslt,susp, RTPCollElement.RTPState.Suspended);
			
				return true;
			}
		} catch (MbException e) {
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Writes one child per id, named after the state and valued with the id; because the ids come
	 * from a HashSet, the output order is not fixed.
	 */
	private static void createUpdateResult( MbElement rslt
			                              ,Set<String> set
			                              ,RTPCollElement.RTPState state) 
			throws MbException {
		for ( String id : set ) {
			rslt.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, state.toString(), id );
		}
	}
	
	public static void dumpRoutingCollection(String logDir, String cacheDumpFile) {
		RTPCollHelper.dumpRoutingCollection(logDir, cacheDumpFile );
	}
	
	/**
	 * Checks run in this order: our own sign-off, our own suspension, the network suspend flag,
	 * then the routing-code format. The first failure sets error[0] and returns false, so error
	 * needs at least one slot. Only a nine-character numeric code reaches RTPCollHelper:
	 * "111222333" is passed on as 111222333 together with the original string, while "12345678A"
	 * stops at the parse.
	 */
	public static Boolean isAllowed( String routingCode, String msgType, String[] error ) {
		try {
			if ( weAreSignedOff ) {
				error[0] = "Our participant is in SignedOff-State";
				return false;
			}
			
			if ( weAreSuspended ) {
				error[0] = "Our participant is suspended by TCH";
				return false;
			}
			
			if ( tchSuspended ) {
				error[0] = "TCH/RTPS in suspend state";
				return false;
			}
			
			if ( 9 != routingCode.length() ) {
				error[0] = "Length of target TCH Routing Code not 9 but "+routingCode.length()+" characters";
				return false;
			}
			
			// Nine characters give at most 999999999, which fits an int; a leading sign such as
			// "-12345678" also parses.
			Integer intRoutingCode = 0;
			try {
				intRoutingCode = Integer.parseInt( routingCode );
			} catch (  java.lang.NumberFormatException nfe) {
				error[0] = "Destination Routing Number '"+ routingCode + "' is not numeric";
				return false;  // behave as if not in RTP Routing File
			}
			return RTPCollHelper.isAllowed(intRoutingCode, routingCode, msgType, error);
		} catch ( Exception e ) {
			error[0] = "Technical Exception in MsgBlocking";
			return false;  // behave as if not in RTP Routing File
		}
	}
}
