// Stand-in for FTM's com.ibm.paydir.appbridge.AppBridgeException.
package com.ibm.paydir.appbridge;

public class AppBridgeException extends Exception {

	public AppBridgeException(String message, Throwable cause) {
		super(message, cause);
	}
}
