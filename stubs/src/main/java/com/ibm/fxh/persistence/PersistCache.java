// Stand-in for FTM's com.ibm.fxh.persistence.PersistCache: FTM's write cache; here each stored
// ERROR or OBJ_VALUE row is written at once.
package com.ibm.fxh.persistence;

import java.sql.SQLException;

public class PersistCache {

	private static final PersistCache INSTANCE = new PersistCache();

	public static PersistCache getInstance() {
		return INSTANCE;
	}

	public void store(Object row, String kind) {
		try {
			if (row instanceof Error) {
				((Error) row).create();
			} else {
				((ObjValue) row).create();
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot store " + kind + ": " + e.getMessage(), e);
		}
	}
}
