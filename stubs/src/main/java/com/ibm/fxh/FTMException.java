// Stand-in for FTM's com.ibm.fxh.FTMException: FTM's exception, with its helper that prints a throwable.
package com.ibm.fxh;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FTMException extends Exception {

	public static String formatThrowableTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
