// Stand-in for FTM's com.ibm.icpcs.utilities.dataobj.PaymentMessageTypeId: a pseudo-constant whose
// codes AbstractCodeInitializer loads from the PAYMENT_MESSAGE_TYPE table.
package com.ibm.icpcs.utilities.dataobj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentMessageTypeId {

	static final Map<String, PaymentMessageTypeId> CODES = new ConcurrentHashMap<>();

	private final short code;

	PaymentMessageTypeId(short code) {
		this.code = code;
	}

	public static PaymentMessageTypeId valueOf(String name) {
		PaymentMessageTypeId id = CODES.get(name);
		if (id == null) {
			throw new IllegalArgumentException("no payment message type " + name);
		}
		return id;
	}

	public short getCode() {
		return code;
	}
}
