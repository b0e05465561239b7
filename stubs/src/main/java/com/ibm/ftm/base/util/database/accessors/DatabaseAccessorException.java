// Stand-in for FTM's com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException.
package com.ibm.ftm.base.util.database.accessors;

public class DatabaseAccessorException extends Exception {

	public DatabaseAccessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
