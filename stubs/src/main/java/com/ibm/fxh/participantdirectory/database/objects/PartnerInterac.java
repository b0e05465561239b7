// Stand-in for FTM's participant directory PartnerInterac: a row of PD_INTERAC, a customer's Interac id.
package com.ibm.fxh.participantdirectory.database.objects;

public class PartnerInterac {

	private final String partnerInteracId;

	public PartnerInterac(String partnerInteracId) {
		this.partnerInteracId = partnerInteracId;
	}

	public String getPartnerInteracId() {
		return partnerInteracId;
	}
}
