/*
 * Holds one participant's cached routing data and three independent state pairs: signed on or off,
 * available or unavailable, and normal or suspended. Each pair keeps the Instant of its last
 * accepted event, starting at the epoch. A setter applies a new state only when its timestamp is
 * newer, and returns true only if the state actually changed. The package-private setters fill the
 * static data, and allowedService, isActivated and the is... methods answer per-participant
 * routing checks.
 */
package com.ibm.fxr.tch.connector;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.StringTokenizer;

/*****************************************************************
*
* RTPCollElement is the element of the RTPCollHelper cache, holding all 
*		relevant data of one participant.
* 
*/
public class RTPCollElement {
	
	private final static String COPYRIGHT = 
		  "Licensed Materials - Property of IBM "
		+ "Copyright IBM Corporation 2017, 2022. All Rights Reserved. "
		+ "US Government Users Restricted Rights- "
		+ "Use, duplication or disclosure restricted by GSA ADP "
		+ "Schedule Contract with IBM Corp.";

	/**
	 * Values come in pairs, one pair for each state dimension; CollHelper uses their toString
	 * names as element names in update results.
	 */
	protected enum RTPState { Available, Unavailable, 
			                  SignedOn, SignedOff, 
			                  Normal, Suspended };
	private String participantId;
	private HashSet<String> receiveServices;
	private String receivingConnection;
	private LocalDate participantActivationDate;
	private RTPState signedOnState = RTPState.SignedOn;
	private RTPState availState;
	private RTPState suspendState;
	private Instant signedOnDate = java.time.Instant.EPOCH;
	private Instant availDate;
	private Instant suspendDate;
	// use receivingConnection as CnnctnId

	protected Boolean justUpdated;

	
	/**
	 * Activation dates are month/day/year, e.g. 03/15/2021.
	 */
	static final DateTimeFormatter formatter = 
            DateTimeFormatter.ofPattern("MM/dd/yyyy");
	/**
	 * StringTokenizer drops empty tokens but keeps spaces, so "CRDT,,RFP" gives {CRDT, RFP}, while
	 * "CRDT, RFP" stores " RFP", which allowedService would not match.
	 */
	private HashSet<String>  prepReceiveServicesList( String serviceList ) {
		StringTokenizer st = new StringTokenizer(serviceList, ",");
		HashSet<String> servicesList = new HashSet<String>();
		while ( st.hasMoreElements() ) {
			servicesList.add(st.nextToken());
		}
		return servicesList;
	}
	
	/**
	 * A new element starts signed on, available and normal with every date at the epoch, so any
	 * later event overrides the defaults; it also starts marked justUpdated, which
	 * unsetJustUpdated clears while returning this for chaining.
	 */
	RTPCollElement() {
		this.availState = RTPState.Available;
		this.availDate = java.time.Instant.EPOCH;
		this.suspendState = RTPState.Normal;
		this.suspendDate = java.time.Instant.EPOCH;
		this.justUpdated = true;
	}
	
	protected RTPCollElement unsetJustUpdated() {
		this.justUpdated = false;
		return this;
	}

	protected void set_participantId(String s) {
		this.participantId = s;
	}

	protected void set_receiveServices(String s) {
		this.receiveServices = prepReceiveServicesList(s);
	}

	protected void set_receivingConnection(String s) {
		this.receivingConnection = s;
	}

	protected void set_participantActivationDate(String s) {
		LocalDate d = LocalDate.MAX; // not activated while the date can't be read
		try {
			// On a parse failure the trace is printed and d stays LocalDate.MAX, a date
			// isActivated never reaches.
			d = LocalDate.parse(s, formatter);
		} catch ( DateTimeParseException e ) {
			e.printStackTrace();
		}
		this.participantActivationDate = d;
	}
	
	public String getParticipantId() {
		return participantId;
	}
	public String getConnectionId() {
		return this.receivingConnection;
	}
	/**
	 * Maps each listed message type to the service code the participant must receive; any other
	 * type, e.g. pacs.002, is allowed. set_receiveServices must have run first for the listed
	 * types, and a null msgtype throws from the switch.
	 */
	public boolean allowedService( String msgtype ) {
		switch ( msgtype ) {
		case "pacs.008":  // payment
			return receiveServices.contains( "CRDT" );
		case "pain.013":  // request for payment
			return receiveServices.contains( "RFP" );
		case "pain.014":  // request for payment response
			return receiveServices.contains( "RFPR" );
		case "camt.035":  // proprietary ACK msg
			return receiveServices.contains( "ACK" );
		case "camt.026":  // request for information
			return receiveServices.contains( "RFI" );
		case "camt.056":  // req for recall
			return receiveServices.contains( "RFRF" );
		case "camt.028":  // req for info reply
			return receiveServices.contains( "RFIR" );
		case "camt.029":  // req for recall reply
			return receiveServices.contains( "RFRFR" );
		case "remt.001":
			return receiveServices.contains( "RMT" );
		default:
			return true;
		}
	}
	public boolean isActivated() {
		// A participant whose activation date is today in RTPCollHelper.tz already counts as
		// activated.
		return !participantActivationDate.isAfter(ZonedDateTime.now( RTPCollHelper.tz ).toLocalDate() );
	}
	public boolean isSignedOn() {
		return signedOnState == RTPState.SignedOn; 
	}
	/**
	 * The timestamp must be strictly newer. An accepted event moves signedOnDate even when the
	 * state is unchanged, so a later repeat of the same state still blocks older events of the
	 * opposite state.
	 */
	public boolean setSignedOnState( RTPState st, Instant ts ) {
		if ( ts.isAfter( this.signedOnDate ) ) {
			this.signedOnDate = ts;
			if ( this.signedOnState != st ) {
				this.signedOnState = st;
				return true;
			}
		}
		return false;
	}
	public Instant signedOnUpdated() {
		return this.signedOnDate;
	}
	
	public boolean isAvailable() {
		return availState == RTPState.Available; 
	}
	public boolean setAvailState( RTPState st, Instant ts ) {
		// An Available event is checked as one second later than its stamp, so it wins a tie.
		// After Unavailable at 14:09:33, Available at 14:09:33 is checked as 14:09:34, which is
		// later, so it applies. Unavailable at the same second as an earlier Available is dropped.
		// The stored date is the unshifted ts.
		Instant tsChk = st == RTPState.Available ? ts.plusSeconds( 1 ) : ts;
		if ( tsChk.isAfter( this.availDate ) ) {
			this.availDate = ts;
			if ( this.availState != st ) {
				this.availState = st;
				return true;
			}
		}
		return false;
	}
	public Instant availUpdated() {
		return this.availDate;
	}
	
	public boolean isSuspended() {
		return suspendState == RTPState.Suspended; 
	}
	/**
	 * Same rule as setSignedOnState, with no allowance for ties.
	 */
	public boolean setSuspendState( RTPState st, Instant ts ) {
		if ( ts.isAfter( this.suspendDate ) ) {
			this.suspendDate = ts;
			if ( this.suspendState != st ) {
				this.suspendState = st;
				return true;
			}
		}
		return false;
	}
	public Instant suspendUpdated() {
		return this.suspendDate;
	}
	
}
