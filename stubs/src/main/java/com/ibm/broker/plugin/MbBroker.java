// Stand-in for IIB's com.ibm.broker.plugin.MbBroker: the broker the flows run in. Its queue manager
// name is this host's setting, the system property broker.qmgr.
package com.ibm.broker.plugin;

public class MbBroker {

	private static final MbBroker BROKER = new MbBroker();

	public static MbBroker getBroker() {
		return BROKER;
	}

	public String getQueueManagerName() {
		return System.getProperty("broker.qmgr", "FXRQM");
	}
}
