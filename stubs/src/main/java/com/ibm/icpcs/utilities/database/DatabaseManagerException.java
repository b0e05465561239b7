// Stand-in for FTM's com.ibm.icpcs.utilities.database.DatabaseManagerException.
package com.ibm.icpcs.utilities.database;

public class DatabaseManagerException extends Exception {

	public DatabaseManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
