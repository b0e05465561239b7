// Stand-in for FTM's participant directory ParticipantEntityView: a participant found by its account,
// with the extensions the lookup asked for.
package com.ibm.fxh.participantdirectory.database.views;

import com.ibm.fxh.participantdirectory.database.objects.Participant;
import com.ibm.fxh.participantdirectory.database.participantExtension.ParticipantExtension;

public class ParticipantEntityView {

	private final Participant participant;
	private final ParticipantExtension participantExtension;

	public ParticipantEntityView(Participant participant, ParticipantExtension participantExtension) {
		this.participant = participant;
		this.participantExtension = participantExtension;
	}

	public Participant getParticipant() {
		return participant;
	}

	public ParticipantExtension getParticipantExtension() {
		return participantExtension;
	}
}
