// Stand-in for FTM's com.ibm.ftm.base.util.database.id.IdFactory.
package com.ibm.ftm.base.util.database.id;

public class IdFactory {

	public static TransactionId createTransactionId(Long id) {
		return new TransactionId(id);
	}
}
