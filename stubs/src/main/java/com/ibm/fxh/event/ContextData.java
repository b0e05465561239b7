// Stand-in for FTM's com.ibm.fxh.event.ContextData: checks of an event's context values.
package com.ibm.fxh.event;

import com.ibm.broker.plugin.MbException;

public class ContextData {

	public static void assertNotNull(String value) throws MbException {
		if (value == null) {
			throw new MbException("mandatory event context value is null");
		}
	}
}
