// Stand-in for FTM's com.ibm.icpcs.utilities.dataobj.UOW: the unit of work of a request, by object id.
package com.ibm.icpcs.utilities.dataobj;

import com.ibm.icpcs.utilities.database.id.BaseObjectId;

public class UOW {

	private final BaseObjectId objectId;

	public UOW(BaseObjectId objectId) {
		this.objectId = objectId;
	}
}
