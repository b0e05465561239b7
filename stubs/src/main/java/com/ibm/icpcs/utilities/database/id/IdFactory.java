// Stand-in for FTM's com.ibm.icpcs.utilities.database.id.IdFactory.
package com.ibm.icpcs.utilities.database.id;

public class IdFactory {

	public static PaymentId createPaymentId(Long id) {
		return new PaymentId(id);
	}

	public static PresentmentId createPresentmentId(Long id) {
		return new PresentmentId(id);
	}

	public static BaseObjectId createBaseObjectId(Long id) {
		return new BaseObjectId(id);
	}
}
