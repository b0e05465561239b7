// Stand-in for FTM's com.ibm.ftm.base.database.exceptions.RetryException.
package com.ibm.ftm.base.database.exceptions;

public class RetryException extends Exception {

	public RetryException(String message, Throwable cause) {
		super(message, cause);
	}
}
