// Stand-in for FTM's com.ibm.ftm.base.util.database.id.PaymentSchemeId: a payment scheme, by its name.
package com.ibm.ftm.base.util.database.id;

public class PaymentSchemeId {

	private final String name;

	private PaymentSchemeId(String name) {
		this.name = name;
	}

	public static PaymentSchemeId valueOf(String name) {
		return new PaymentSchemeId(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
