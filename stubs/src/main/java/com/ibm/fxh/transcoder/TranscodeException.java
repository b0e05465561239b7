// Stand-in for FTM's com.ibm.fxh.transcoder.TranscodeException.
package com.ibm.fxh.transcoder;

public class TranscodeException extends Exception {

	public TranscodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
