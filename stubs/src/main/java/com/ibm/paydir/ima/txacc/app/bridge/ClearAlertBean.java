// Stand-in for FTM's com.ibm.paydir.ima.txacc.app.bridge.ClearAlertBean: payload of a clearAlert request.
package com.ibm.paydir.ima.txacc.app.bridge;

import com.ibm.ftm.base.util.constants.UsageConstants;

public class ClearAlertBean {

	private final String productName;
	private final UsageConstants.ProductType productType;
	private final String messageId;
	private final String clearedBy;
	private final String messageText;

	public ClearAlertBean(String productName, UsageConstants.ProductType productType, String messageId,
			String clearedBy, String messageText) {
		this.productName = productName;
		this.productType = productType;
		this.messageId = messageId;
		this.clearedBy = clearedBy;
		this.messageText = messageText;
	}
}
