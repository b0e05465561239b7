package com.ibm.fxr.tch.connector;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Class to define a single element on the RTP Part of the Concentrator
 */
public class RTPCollElement {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM Copyright IBM Corporation 2017, 2021. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private String					  participantId;			// TCH Code of the participant
	private HashSet<String>			  receiveServices;			// Services the participant receives
	private String					  receivingConnection;		// Connection Name 
	private Date					  participantActivationDate;// Go-Live Date
	
	// Participant states
	protected enum RTPState { Available, Unavailable, SignedOn, SignedOff, Normal, Suspended}
	private RTPState signedOnState = RTPState.SignedOn;
	private RTPState availState;
	private RTPState suspendState;
	private Date signedOnDate     = new Date(0);
	private Date availDate;
	private Date suspendDate;
	
	protected Boolean justUpdated;

	
	static final DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

	// Prepares the list of services out of the comma-separated list
	private HashSet<String> prepReceiveServicesList(String serviceList) {
		// Empty tokens are skipped and tokens are not trimmed: "CRDT,,RFP" gives {CRDT, RFP},
		// while " RFP" stays distinct from "RFP". An empty list gives an empty set.
		StringTokenizer tokenizer = new StringTokenizer(serviceList, ",");
		HashSet<String> servicesList = new HashSet<String>();
		while (tokenizer.hasMoreElements()) {
			servicesList.add(tokenizer.nextToken());
		}
		return servicesList;
	}

	/**
	 * Epoch dates let any update stamped after 1970 apply. States start as Available and Normal,
	 * and signedOnState starts as SignedOn.
	 */
	RTPCollElement() {
		availState = RTPState.Available;
		availDate = new Date(0);
		suspendState = RTPState.Normal;
		suspendDate = new Date(0);
		justUpdated = true;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	protected RTPCollElement unsetJustUpdated () 
	{
		justUpdated = false;
		return this;
	}
	
	protected void set_participantId(String partId) {
		participantId = partId;
	}
	
	protected void set_receiveServices(String serviceList) {
		receiveServices = prepReceiveServicesList(serviceList);
	}

	protected void set_receivingConnection(String connName) {
		receivingConnection = connName;
	}

	protected void set_participantActivationDate(String dateStr) {
		Date goLiveDate = new Date(Long.MAX_VALUE); // not activated while the date can't be read
		try {
			// Default lenient parsing rolls over: "13/01/2021" reads as January 1, 2022. The
			// result is local midnight of that day.
			goLiveDate = formatter.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		participantActivationDate = goLiveDate;
	}

	/*
	 *  Getters
	 */
	public String getParticipantId() {
		return participantId;
	}

	public String getConnectionId() {
		return receivingConnection;
	}
	

	/**
	 * Exact, case-sensitive match on the message type. Any type not listed is allowed.
	 */
	public boolean allowedService (String msgType) {
		switch (msgType) {
		case "pacs.008":		// Credit Tranfers
			return receiveServices.contains("CRDT");
		case "pain.013":		// Request to Pay
			return receiveServices.contains("RFP");
		case "pain.014":		// Request to Pay Response
			return receiveServices.contains("RFPR");
		case "camt.035":		// RFP Response Acknowledgement
			return receiveServices.contains("ACK");
		case "camt.026":		// Request for Information
			return receiveServices.contains("RFI");
		case "camt.056":		// Request Return Funds
			return receiveServices.contains("RFRF");
		case "camt.028":		// Return Information Response
			return receiveServices.contains("RFIR");
		case "camt.029":		// Reject Return Reply
			return receiveServices.contains("RFRFR");
		case "remt.001":		// Remittance Information
			return receiveServices.contains("RMT");
		}
		return true;			// unhandled or new message
	}


	public boolean isActivated() {
		// Strictly before now, so active from the parsed midnight onward. An unreadable date
		// (Long.MAX_VALUE) never activates.
		return participantActivationDate.before(new Date());
	}

	public boolean isSignedOn() {
		return (signedOnState == RTPState.SignedOn);
	}
	/*
	 *  Update SignedOn state
	 *  returns
	 *  true if really updated
	 */
	public boolean setSignedOnState(RTPState newState, Date updateTS) {
		// allow only if timestamp increases
		if ((updateTS.after(signedOnDate))){
			// Only strictly later timestamps are applied. The stored date advances even when the
			// state is unchanged. So after a same-state update at T2 (returns false), a differing
			// update stamped before T2 is rejected. The same rule holds in setAvailState and
			// setSuspendState.
			signedOnDate    = updateTS;
			if (signedOnState != newState) {
					signedOnState   = newState;
					return true;
			}
		}
		return false;
	}
	public Date signedOnUpdated() {
		return signedOnDate;
	}
	
	
	public boolean isAvailable() {
		return (availState == RTPState.Available);
	}

	/**
	 * sets the state
	 * @param newState
	 * @param updateTS
	 * @return true if the state changed
	 */
	public boolean setAvailState(RTPState newState, Date updateTS) {
		// allow only if timestamp increases
		if ((updateTS.after(availDate))){
			availDate    = updateTS;
			if (availState != newState) {
				availState   = newState;
				return true;
			}
		}
		return false;
	}

	public Date availUpdated() {
		return availDate;
	}
	

	public boolean isSuspended() {
		return (suspendState == RTPState.Suspended);
	}

	public boolean setSuspendState(RTPState newState, Date updateTS) {
		// allow only if timestamp increases
		if ((updateTS.after(suspendDate))){
			suspendDate    = updateTS;
			if (suspendState != newState) {
				suspendState   = newState;
				return true;
			}
		}
		return false;
	}
	public Date suspendUpdated() {
		return suspendDate;
	}


}
