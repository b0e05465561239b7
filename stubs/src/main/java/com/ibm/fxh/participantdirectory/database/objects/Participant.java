// Stand-in for FTM's participant directory participant: a row of PD_PARTICIPANT.
package com.ibm.fxh.participantdirectory.database.objects;

public class Participant {

	private final String participantName;
	private final boolean active;

	public Participant(String participantName, boolean active) {
		this.participantName = participantName;
		this.active = active;
	}

	public String getParticipantName() {
		return participantName;
	}

	public boolean isActive() {
		return active;
	}
}
