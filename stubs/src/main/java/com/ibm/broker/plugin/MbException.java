// Stand-in for IIB's com.ibm.broker.plugin.MbException: the checked exception of the broker API.
package com.ibm.broker.plugin;

public class MbException extends Exception {

	public MbException(String message) {
		super(message);
	}
}
