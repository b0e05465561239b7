// Stand-in for FTM's participant directory PartnerCustomAttribute: a row of PD_CUSTOM_ATTRIBUTE.
package com.ibm.fxh.participantdirectory.database.objects;

public class PartnerCustomAttribute {

	private final String attributeName;
	private final String value;

	public PartnerCustomAttribute(String attributeName, String value) {
		this.attributeName = attributeName;
		this.value = value;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getValue() {
		return value;
	}
}
