// Stand-in for FTM's participant directory ParticipantExtension: the extensions of a participant that a
// lookup asked for (risk management, custom attributes); one not asked for is null.
package com.ibm.fxh.participantdirectory.database.participantExtension;

import com.ibm.fxh.participantdirectory.database.views.AttributeReferenceView;

import java.util.List;

public class ParticipantExtension {

	public enum Extension {
		RISK__MANAGEMENT, CUSTOM__ATTRIBUTE
	}

	private final RiskManagement riskManagement;
	private final List<AttributeReferenceView> customAttributes;

	public ParticipantExtension(RiskManagement riskManagement, List<AttributeReferenceView> customAttributes) {
		this.riskManagement = riskManagement;
		this.customAttributes = customAttributes;
	}

	public RiskManagement getRiskManagement() {
		return riskManagement;
	}

	public List<AttributeReferenceView> getCustomAttributes() {
		return customAttributes;
	}
}
