// Stand-in for FTM's com.ibm.icpcs.utilities.normalized.ValidationCheck: a validation check on a payment.
package com.ibm.icpcs.utilities.normalized;

public class ValidationCheck {

	private final String code;
	private final short count;
	private final char passed;
	private String actual;
	private String detailMessage;

	public ValidationCheck(String code, short count, char passed) {
		this.code = code;
		this.count = count;
		this.passed = passed;
	}

	public void setActual(String actual) {
		this.actual = actual;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
}
