// Stand-in for FTM's com.ibm.paydir.ima.txacc.app.bridge.PresentmentUpdateBean: updates of a presentment.
package com.ibm.paydir.ima.txacc.app.bridge;

import java.sql.Timestamp;

public class PresentmentUpdateBean {

	private Long presentmentId;
	private Timestamp fraudDetection;
	private Timestamp ofacChecked;
	private Timestamp fraudReviewed;
	private Timestamp ofacReviewed;

	public PresentmentUpdateBean() {
	}

	public PresentmentUpdateBean(long presentmentId) {
		this.presentmentId = presentmentId;
	}

	public long getPresentmentId() {
		return presentmentId;
	}

	public void setPresentmentId(Long presentmentId) {
		this.presentmentId = presentmentId;
	}

	public void setFraudDetection(Timestamp time) {
		fraudDetection = time;
	}

	public void setOfacChecked(Timestamp time) {
		ofacChecked = time;
	}

	public void setFraudReviewed(Timestamp time) {
		fraudReviewed = time;
	}

	public void setOfacReviewed(Timestamp time) {
		ofacReviewed = time;
	}
}
