// Stand-in for FTM's participant directory RiskFilterView: a row of PD_RISK_FILTER. doesMatch() compares
// each criterion of the filter with the payment; a criterion the filter leaves unset (null) matches all.
package com.ibm.fxh.participantdirectory.database.views;

import com.ibm.fxh.participantdirectory.data.objects.RiskFilterMatch;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RiskFilterView {

	private final long identificationNumber;
	private final String accountNum;
	private final String credit;
	private final Short msgType;
	private final String currency;
	private final BigDecimal minAmount;
	private final BigDecimal maxAmount;
	private final String sendingAccount;
	private final String sendingBankCode;

	public RiskFilterView(ResultSet rs) throws SQLException {
		identificationNumber = rs.getLong("ID");
		accountNum = rs.getString("ACCOUNT_NUM");
		credit = rs.getString("CREDIT");
		msgType = (Short) rs.getObject("MSG_TYPE", Short.class);
		currency = rs.getString("CURRENCY");
		minAmount = rs.getBigDecimal("MIN_AMOUNT");
		maxAmount = rs.getBigDecimal("MAX_AMOUNT");
		sendingAccount = rs.getString("SENDING_ACCOUNT");
		sendingBankCode = rs.getString("SENDING_BANK_CODE");
	}

	public long getIdentificationNumber() {
		return identificationNumber;
	}

	public String getAccountNum() {
		return accountNum;
	}

	/** The three criteria FXR passes as null (other parties of the payment) are not kept here. */
	public boolean doesMatch(boolean isCredit, short messageType, String currencyCode, BigDecimal amount,
			String otherCriterion1, String otherCriterion2, String otherCriterion3, String sendingAccountNumber,
			String sendingAccountBankCode, RiskFilterMatch match) {
		return (credit == null || credit.equals(isCredit ? "Y" : "N"))
				&& (msgType == null || msgType.shortValue() == messageType)
				&& (currency == null || currency.equals(currencyCode))
				&& (minAmount == null || minAmount.compareTo(amount) <= 0)
				&& (maxAmount == null || maxAmount.compareTo(amount) >= 0)
				&& (sendingAccount == null || sendingAccount.equals(sendingAccountNumber))
				&& (sendingBankCode == null || sendingBankCode.equals(sendingAccountBankCode));
	}
}
