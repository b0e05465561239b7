// Stand-in for FTM's participant directory risk management extension: a participant's account rules.
package com.ibm.fxh.participantdirectory.database.participantExtension;

import java.util.List;

public class RiskManagement {

	private final List<AccountRule> accountRules;

	public RiskManagement(List<AccountRule> accountRules) {
		this.accountRules = accountRules;
	}

	public List<AccountRule> getAccountRules() {
		return accountRules;
	}
}
