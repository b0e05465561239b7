// Stand-in for FTM's com.ibm.fxh.profiling.Profile: the trace log. Full trace is on when the system
// property fxh.trace is "full"; trace lines and errors go to standard error.
package com.ibm.fxh.profiling;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;

public class Profile {

	public static boolean isFullTrace() {
		return "full".equals(System.getProperty("fxh.trace"));
	}

	public static void trace(String text) {
		if (isFullTrace()) {
			System.err.println("TRACE " + text);
		}
	}

	public static void traceParams(String text, MbElement element) {
		try {
			trace(text + " " + (element == null ? "null" : element.toXML()));
		} catch (MbException e) {
			trace(text + " " + e.getMessage());
		}
	}

	public static void error(String text) {
		System.err.println("ERROR " + text);
	}
}
