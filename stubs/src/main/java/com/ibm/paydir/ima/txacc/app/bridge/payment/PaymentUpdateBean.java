// Stand-in for FTM's com.ibm.paydir.ima.txacc.app.bridge.payment.PaymentUpdateBean: updates of a payment.
package com.ibm.paydir.ima.txacc.app.bridge.payment;

import com.ibm.fxh.utilities.data.types.FundsStatus;
import com.ibm.icpcs.utilities.database.id.PaymentId;
import com.ibm.icpcs.utilities.normalized.ValidationCheck;

import java.util.List;

public class PaymentUpdateBean {

	private Long paymentId;
	private Short fraud;
	private Short ofacMatch;
	private Short duplicate;
	private String networkId;
	private String networkStatus;
	private FundsStatus fundsTransferred;
	private FundsStatus fundsReversed;
	private Boolean validationError;
	private List<ValidationCheck> validationAdditions;

	public PaymentUpdateBean() {
	}

	public PaymentUpdateBean(PaymentId paymentId) {
		this.paymentId = paymentId.getIdentifier();
	}

	public Long getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(Long paymentId) {
		this.paymentId = paymentId;
	}

	public void setFraud(short fraud) {
		this.fraud = fraud;
	}

	public void setOfacMatch(short ofacMatch) {
		this.ofacMatch = ofacMatch;
	}

	public void setDuplicate(short duplicate) {
		this.duplicate = duplicate;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public void setNetworkStatus(String networkStatus) {
		this.networkStatus = networkStatus;
	}

	public void setFundsTransferred(FundsStatus status) {
		fundsTransferred = status;
	}

	public void setFundsReversed(FundsStatus status) {
		fundsReversed = status;
	}

	public PaymentUpdateBean setValidationError(boolean validationError) {
		this.validationError = validationError;
		return this;
	}

	public void setValidationAdditions(List<ValidationCheck> checks) {
		validationAdditions = checks;
	}
}
