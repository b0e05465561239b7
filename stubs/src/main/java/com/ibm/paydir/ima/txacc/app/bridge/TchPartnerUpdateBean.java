// Stand-in for FTM's com.ibm.paydir.ima.txacc.app.bridge.TchPartnerUpdateBean: payload of a TCH
// participant status update.
package com.ibm.paydir.ima.txacc.app.bridge;

import java.sql.Timestamp;

public class TchPartnerUpdateBean {

	private final String participantId;
	private Boolean suspend;
	private Timestamp suspendTime;
	private Boolean unavailable;
	private Timestamp unavailableTime;
	private Boolean signoff;
	private Timestamp signoffTime;

	public TchPartnerUpdateBean(String participantId) {
		this.participantId = participantId;
	}

	public void setSuspend(Timestamp time, boolean value) {
		suspendTime = time;
		suspend = value;
	}

	public void setUnavailable(Timestamp time, boolean value) {
		unavailableTime = time;
		unavailable = value;
	}

	public void setSignoff(Timestamp time, boolean value) {
		signoffTime = time;
		signoff = value;
	}
}
