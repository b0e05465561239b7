// Stand-in for IIB's com.ibm.broker.plugin.MbUserException: an exception a node raises with a message
// catalogue key, its trace text and its inserts.
package com.ibm.broker.plugin;

import java.util.Arrays;

public class MbUserException extends MbException {

	public MbUserException(String className, String methodName, String messageSource, String messageKey,
			String traceText, Object[] inserts) {
		super(className + "." + methodName + " " + messageSource + "/" + messageKey + ": " + traceText + " "
				+ Arrays.toString(inserts));
	}
}
