// Stand-in for FTM's com.ibm.ftm.base.util.database.id.TransactionId: the id of a transaction.
package com.ibm.ftm.base.util.database.id;

public class TransactionId {

	private final long identifier;

	TransactionId(long identifier) {
		this.identifier = identifier;
	}

	public long getIdentifier() {
		return identifier;
	}
}
