// Stand-in for FTM's com.ibm.paydir.ima.txacc.event.EventManagerException.
package com.ibm.paydir.ima.txacc.event;

public class EventManagerException extends Exception {

	public EventManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
