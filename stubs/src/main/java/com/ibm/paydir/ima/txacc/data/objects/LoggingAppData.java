// Stand-in for FTM's com.ibm.paydir.ima.txacc.data.objects.LoggingAppData: the application a logged
// message comes from. FXR sets only the application name and its location id.
package com.ibm.paydir.ima.txacc.data.objects;

public class LoggingAppData {

	private final String applName;
	private final String appLocId;

	public LoggingAppData(String applName, String unused2, String unused3, String appLocId, String unused5,
			String unused6, String unused7) {
		this.applName = applName;
		this.appLocId = appLocId;
	}
}
