// Stand-in for FTM's com.ibm.ftm.base.util.constants.UsageConstants.
package com.ibm.ftm.base.util.constants;

public class UsageConstants {

	public enum ProductType {
		EXTERNAL
	}
}
