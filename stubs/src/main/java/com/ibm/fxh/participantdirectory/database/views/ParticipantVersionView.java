// Stand-in for FTM's participant directory ParticipantVersionView: a participant found by its id, with
// its default address (null when it has none).
package com.ibm.fxh.participantdirectory.database.views;

import com.ibm.fxh.participantdirectory.database.objects.Address;

public class ParticipantVersionView {

	private final Address defaultAddress;

	public ParticipantVersionView(Address defaultAddress) {
		this.defaultAddress = defaultAddress;
	}

	public Address getDefaultAddress() {
		return defaultAddress;
	}
}
