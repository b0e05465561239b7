// Stand-in for FTM's participant directory AccountRule: the blocking risk filters of a participant.
package com.ibm.fxh.participantdirectory.database.participantExtension;

import com.ibm.fxh.participantdirectory.database.views.RiskFilterView;

import java.util.List;

public class AccountRule {

	private final List<RiskFilterView> blockingFilters;

	public AccountRule(List<RiskFilterView> blockingFilters) {
		this.blockingFilters = blockingFilters;
	}

	public List<RiskFilterView> getBlockingFilters() {
		return blockingFilters;
	}
}
