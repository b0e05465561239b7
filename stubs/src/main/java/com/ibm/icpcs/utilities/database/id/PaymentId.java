// Stand-in for FTM's com.ibm.icpcs.utilities.database.id.PaymentId.
package com.ibm.icpcs.utilities.database.id;

public class PaymentId extends BaseObjectId {

	PaymentId(Long identifier) {
		super(identifier);
	}
}
