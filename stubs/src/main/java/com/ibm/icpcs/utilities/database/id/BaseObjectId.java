// Stand-in for FTM's id of a base object (com.ibm.icpcs.utilities.database.id).
package com.ibm.icpcs.utilities.database.id;

public class BaseObjectId {

	private final Long identifier;

	BaseObjectId(Long identifier) {
		this.identifier = identifier;
	}

	public long getIdentifier() {
		return identifier;
	}
}
