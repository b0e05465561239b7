// Stand-in for FTM's com.ibm.fxh.persistence.ObjId: the id of an FTM object.
package com.ibm.fxh.persistence;

public class ObjId {

	final long id;

	public ObjId(long id) {
		this.id = id;
	}
}
