// Stand-in for FTM's participant directory AttributeReferenceView: a participant's custom attribute.
package com.ibm.fxh.participantdirectory.database.views;

import com.ibm.fxh.participantdirectory.database.objects.PartnerCustomAttribute;

public class AttributeReferenceView {

	private final PartnerCustomAttribute partnerCustomAttribute;

	public AttributeReferenceView(PartnerCustomAttribute partnerCustomAttribute) {
		this.partnerCustomAttribute = partnerCustomAttribute;
	}

	public PartnerCustomAttribute getPartnerCustomAttribute() {
		return partnerCustomAttribute;
	}
}
