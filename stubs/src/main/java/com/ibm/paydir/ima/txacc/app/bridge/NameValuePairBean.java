// Stand-in for FTM's com.ibm.paydir.ima.txacc.app.bridge.NameValuePairBean: payload setting one value.
package com.ibm.paydir.ima.txacc.app.bridge;

public class NameValuePairBean {

	private final String name;
	private final Object value;

	public NameValuePairBean(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
