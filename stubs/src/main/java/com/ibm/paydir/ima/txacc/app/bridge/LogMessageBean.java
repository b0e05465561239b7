// Stand-in for FTM's com.ibm.paydir.ima.txacc.app.bridge.LogMessageBean: payload of a logMessage request.
// FXR passes null for its fourth and fifth arguments; they are not kept here.
package com.ibm.paydir.ima.txacc.app.bridge;

import com.ibm.icpcs.utilities.logging.MessageLevel;
import com.ibm.paydir.ima.txacc.data.objects.LoggingAppData;

public class LogMessageBean {

	private final MessageLevel level;
	private final String messageId;
	private final String messageText;
	private final LoggingAppData appData;

	public LogMessageBean(MessageLevel level, String messageId, String messageText, Object unused4, Object unused5,
			LoggingAppData appData) {
		this.level = level;
		this.messageId = messageId;
		this.messageText = messageText;
		this.appData = appData;
	}
}
