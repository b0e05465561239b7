// Stand-in for FTM's com.ibm.icpcs.utilities.logging.MessageLevel.
package com.ibm.icpcs.utilities.logging;

public enum MessageLevel {
	WARNING
}
