// Stand-in for FTM's participant directory ContactAccessor; FXR opens and closes it and reads nothing.
package com.ibm.fxh.participantdirectory.database.accessors;

import java.sql.Connection;

public class ContactAccessor {

	public ContactAccessor(Connection conn) {
	}

	public void close() {
	}
}
