// Stand-in for FTM's com.ibm.icpcs.utilities.database.id.PresentmentId.
package com.ibm.icpcs.utilities.database.id;

public class PresentmentId extends BaseObjectId {

	PresentmentId(Long identifier) {
		super(identifier);
	}
}
