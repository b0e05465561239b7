/*
 * Drives three participant directory actions through Ftm.run and checks what they leave behind:
 * the events raised for each transaction, rows in ERROR and OBJ_VALUE, and the check entry in the
 * returned REnv. Each test first inserts its own participants, accounts, filters and VALUE
 * settings. It then runs an action over one or more OBJ elements, made by joining payment
 * fragments with "</OBJ><OBJ>" inside the single OBJ that run wraps. The expected strings must
 * match the pipe-joined rows of Ftm.rows and Ftm.events exactly, including the space that ends
 * each context entry.
 */
package com.ibm.fxr.actions;

import static com.ibm.fxr.actions.Ftm.events;
import static com.ibm.fxr.actions.Ftm.rows;
import static com.ibm.fxr.actions.Ftm.run;
import static com.ibm.fxr.actions.Ftm.sql;
import static com.ibm.fxr.actions.Ftm.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.broker.plugin.MbElement;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/* The participant directory actions; each test has ids and participants of its own. */
class ParticipantActionsTest {

	/**
	 * The check name serves three roles: the VALUE category for this check's settings, the
	 * OUT_TXN_TYPE in expected events, and the child added under A_DoChecks/Chks.
	 */
	private static final String CHECK = "IP_CHECK_ACCOUNT_PARTICIPANT";

	/**
	 * The debtor side is fixed at BANKA and the creditor side at BANKB, with 250.75 CAD. Filters
	 * therefore match or miss on these fixed values and on the two accounts passed in.
	 */
	private static String payment(long id, String subType, String account, String destAccount) {
		return "<ID>" + id + "</ID><SUBTYPE>" + subType + "</SUBTYPE><BANK_CODE>BANKA</BANK_CODE><ACCOUNT>" + account
				+ "</ACCOUNT><DEST_BANK_CODE>BANKB</DEST_BANK_CODE><DEST_ACCOUNT>" + destAccount
				+ "</DEST_ACCOUNT><AMOUNT>250.75</AMOUNT><CURRENCY>CAD</CURRENCY>";
	}

	/**
	 * Each call adds one participant row and one account row; the inactive-participant test passes
	 * N as active.
	 */
	private static void participant(String pid, String active, String bankCode, String account) throws Exception {
		sql("INSERT INTO PD_PARTICIPANT (PID, NAME, ACTIVE) VALUES (?, ?, ?)", pid, "Name of " + pid, active);
		sql("INSERT INTO PD_ACCOUNT (PID, BANK_CODE, ACCOUNT_NUM) VALUES (?, ?, ?)", pid, bankCode, account);
	}

	/**
	 * For example, completed(1201, "IP_INCOMING_PRE_CHECK", "IP_FROM_CSM_CT") gives
	 * "E_CheckRequestComplete|OUT_TXN_CLASS=IP_INCOMING_PRE_CHECK_NOWAIT
	 * OUT_TXN_TYPE=IP_CHECK_ACCOUNT_PARTICIPANT TRANSACTION=1201 TXN_TYPE=IP_FROM_CSM_CT ".
	 */
	private static String completed(long id, String checkType, String subType) {
		return "E_CheckRequestComplete|OUT_TXN_CLASS=" + checkType + "_NOWAIT OUT_TXN_TYPE=" + CHECK + " TRANSACTION="
				+ id + " TXN_TYPE=" + subType + " ";
	}

	/**
	 * A failed check differs from a completed one in two ways: the class takes a _WAIT suffix, and
	 * no TXN_TYPE entry follows the transaction.
	 */
	private static String failed(long id, String checkType) {
		return "E_CheckRequestFailed|OUT_TXN_CLASS=" + checkType + "_WAIT OUT_TXN_TYPE=" + CHECK + " TRANSACTION=" + id
				+ " ";
	}

	@Test
	void cleanIncomingPaymentCompletesTheCheck() throws Exception {
		participant("P1201", "Y", "BANKB", "C1201");
		// The only filter on C1201 is for USD, so it does not catch this CAD payment.
		sql("INSERT INTO PD_RISK_FILTER (ID, PID, ACCOUNT_NUM, CURRENCY) VALUES (1201, 'P1201', 'C1201', 'USD')");

		// An incoming subtype means the creditor account C1201 is the one looked up, and the event
		// class is IP_INCOMING_PRE_CHECK.
		MbElement rEnv = run(new A_CheckAccountParticipant(), payment(1201, "IP_FROM_CSM_CT", "D1201", "C1201"), "");

		assertEquals(Collections.singletonList(completed(1201, "IP_INCOMING_PRE_CHECK", "IP_FROM_CSM_CT")), events(1201));
		// The check is expected to be added with the same M that Ftm.run puts in MandOpt.
		assertEquals("M", rEnv.getFirstElementByPath("A_DoChecks/Chks/" + CHECK).getValueAsString());
		assertEquals(Collections.emptyList(), rows("SELECT CODE FROM ERROR WHERE OBJ_ID = 1201"));
	}

	@Test
	void matchingBlockingFilterFailsTheCheckWithTheConfiguredReason() throws Exception {
		participant("P1202", "Y", "BANKB", "C1202");
		// Filter 1202 matches payment 1202 on every column it sets: creditor side, message type,
		// CAD, 250.75 between 100 and 500, and sending account D1202 at BANKA. Filter 1203 names
		// the same account but is marked BLOCKING N.
		sql("INSERT INTO PD_RISK_FILTER (ID, PID, ACCOUNT_NUM, CREDIT, MSG_TYPE, CURRENCY, MIN_AMOUNT, MAX_AMOUNT, "
				+ "SENDING_ACCOUNT, SENDING_BANK_CODE) VALUES (1202, 'P1202', 'C1202', 'Y', 1, 'CAD', 100, 500, "
				+ "'D1202', 'BANKA')");
		sql("INSERT INTO PD_RISK_FILTER (ID, PID, ACCOUNT_NUM, BLOCKING) VALUES (1203, 'P1202', 'C1202', 'N')");
		// The rejected credit transfer is expected to carry this configured code into its ERROR
		// row.
		value(CHECK, "REASON_CODE_CT", "AC06");

		// Both payments go through one run, and each gets its own event.
		run(new A_CheckAccountParticipant(), payment(1202, "IP_FROM_CSM_CT", "D1202", "C1202")
				+ "</OBJ><OBJ>" + payment(1203, "IP_FROM_CSM_CT", "D1203", "C1202"), "");

		assertEquals(Collections.singletonList(failed(1202, "IP_INCOMING_PRE_CHECK")), events(1202));
		assertEquals(Collections.singletonList("RJCT|AC06|Transaction rejected by Check Account Participant service"),
				rows("SELECT TYPE, CODE, DESCRIPTION FROM ERROR WHERE OBJ_ID = 1202"));
		// another sending account is outside the filter
		assertEquals(Collections.singletonList(completed(1203, "IP_INCOMING_PRE_CHECK", "IP_FROM_CSM_CT")), events(1203));
	}

	@Test
	void inactiveParticipantFailsTheCheckWithANarrative() throws Exception {
		// The participant owns the debtor account D1204, because an outgoing subtype checks the
		// debtor side.
		participant("P1204", "N", "BANKA", "D1204");
		// With no REASON_CODE_CT configured, the rejection is expected to fall back to NARR.
		sql("DELETE FROM VALUE WHERE CATEGORY = ? AND KEY = 'REASON_CODE_CT'", CHECK);

		run(new A_CheckAccountParticipant(), payment(1204, "IP_TO_CSM_CT", "D1204", "C1204"), "");

		assertEquals(Collections.singletonList(failed(1204, "IP_OUTGOING_PRE_CHECK")), events(1204));
		assertEquals(Collections.singletonList("NARR"), rows("SELECT CODE FROM ERROR WHERE OBJ_ID = 1204"));
	}

	@Test
	void unknownAccountFollowsTheBlockUnknownSettingOfItsDirection() throws Exception {
		// No participant owns any of these accounts. BLOCK_UNKNOWN_CT N lets 1205 through. The
		// lower-case y for RFP is expected to block both request-for-payment directions, incoming
		// 1206 and outgoing 1209.
		value(CHECK, "BLOCK_UNKNOWN_CT", "N");
		value(CHECK, "BLOCK_UNKNOWN_RFP", "y");
		value(CHECK, "REASON_CODE_RFP", "RR04");

		run(new A_CheckAccountParticipant(), payment(1205, "IP_FROM_CSM_CT", "D1205", "C1205")
				+ "</OBJ><OBJ>" + payment(1206, "IP_FROM_CSM_RFP", "D1206", "C1206")
				+ "</OBJ><OBJ>" + payment(1209, "IP_TO_CSM_RFP", "D1209", "C1209"), "");

		assertEquals(Collections.singletonList(completed(1205, "IP_INCOMING_PRE_CHECK", "IP_FROM_CSM_CT")), events(1205));
		assertEquals(Collections.singletonList(failed(1206, "IP_INCOMING_RFP_PRE_CHECK")), events(1206));
		// REASON_CODE_RFP supplies the code for the blocked incoming request.
		assertEquals(Collections.singletonList("RR04"), rows("SELECT CODE FROM ERROR WHERE OBJ_ID = 1206"));
		assertEquals(Collections.singletonList(failed(1209, "IP_OUTGOING_RFP_PRE_CHECK")), events(1209));
	}

	@Test
	void outgoingAndRequestForPaymentCheckTheDebtorAccount() throws Exception {
		participant("P1207", "Y", "BANKA", "D1207");
		// This filter is debit side (CREDIT N), message type 2, with sending account C1208. It is
		// expected to catch 1208, the incoming request from C1208 against D1207, but not the
		// credit transfer 1207 out of the same account.
		sql("INSERT INTO PD_RISK_FILTER (ID, PID, ACCOUNT_NUM, CREDIT, MSG_TYPE, SENDING_ACCOUNT) "
				+ "VALUES (1207, 'P1207', 'D1207', 'N', 2, 'C1208')");
		// An unknown account would now be blocked, so 1207 completing shows that D1207 is found as
		// P1207's account.
		value(CHECK, "BLOCK_UNKNOWN_CT", "Y");

		run(new A_CheckAccountParticipant(), payment(1207, "IP_TO_CSM_CT", "D1207", "C1207")
				+ "</OBJ><OBJ>" + payment(1208, "IP_FROM_CSM_RFP", "D1207", "C1208"), "");

		assertEquals(Collections.singletonList(completed(1207, "IP_OUTGOING_PRE_CHECK", "IP_TO_CSM_CT")), events(1207));
		assertEquals(Collections.singletonList(failed(1208, "IP_INCOMING_RFP_PRE_CHECK")), events(1208));
	}

	@Test
	void secondaryStatusRankBecomesAnObjectValue() throws Exception {
		participant("P1301", "Y", "BANKA", "D1301");
		// Only the first of these two attributes is expected to be copied.
		sql("INSERT INTO PD_CUSTOM_ATTRIBUTE (PID, NAME, VALUE) VALUES ('P1301', 'SecondaryStatusChannelRank', '2'),"
				+ " ('P1301', 'OtherAttribute', '9')");
		// The payment view row links transaction 1301 to BANKA/D1301, and so to P1301.
		sql("INSERT INTO TXN_PAYMENT_V (BATCH_ID, TXN_SEQUENCE, BANK_CODE, ACCOUNT) VALUES (1301, 1, 'BANKA', 'D1301')");

		run(new A_CheckForSecondaryStatusChannel(), "<ID>1301</ID><SUBTYPE>IP_TO_CSM_CT</SUBTYPE>", "");

		// Rank 2 becomes the single OBJ_VALUE row, under IP_CORE/SECONDARY_STATUS_RANK.
		// OtherAttribute is left out.
		assertEquals(Collections.singletonList("IP_CORE|SECONDARY_STATUS_RANK|2"),
				rows("SELECT CATEGORY, KEY, SMALL_VALUE FROM OBJ_VALUE WHERE OBJ_ID = 1301"));
		assertEquals(Collections.singletonList("E_CheckRequestComplete|OUT_TXN_CLASS=IP_OUTGOING_PRE_CHECK_NOWAIT "
				+ "OUT_TXN_TYPE=IP_CHECK_SECOND_STATUS TRANSACTION=1301 TXN_TYPE=IP_TO_CSM_CT "), events(1301));
	}

	/**
	 * The enrichment reads three rows for a payment: a transmission object at id + 100000 whose
	 * SENDER is the initiating party, the transaction row pointing at it, and a DebtorId value,
	 * which may be null. For id 1401 the transmission is 101401.
	 */
	private static void debtorPayment(long id, String debtor, String initiatingParty) throws Exception {
		sql("INSERT INTO OBJ_BASE (ID, SENDER) VALUES (?, ?)", id + 100000, initiatingParty);
		sql("INSERT INTO TRANSACTION_BASE (OBJ_ID, TRANSMISSION_ID) VALUES (?, ?)", id, id + 100000);
		sql("INSERT INTO OBJ_VALUE (OBJ_ID, CATEGORY, KEY, SMALL_VALUE) VALUES (?, 'GPY_TXN_EXT', 'DebtorId', ?)", id,
				debtor);
	}

	/**
	 * Results are ordered by KEY, so the expected lists below are alphabetical.
	 */
	private static final String ENRICHED = "SELECT KEY, SMALL_VALUE FROM OBJ_VALUE WHERE OBJ_ID = ? "
			+ "AND CATEGORY = 'IP_ENRICH_FROM_PD' ORDER BY KEY";

	@Test
	void enrichmentWritesTheDebtorsAddressAndInteracIds() throws Exception {
		// Y switches enrichment on; the next test sets N to switch it off.
		value("IP_CONFIG", "PD_DATA_ENRICH", "Y");
		participant("DBTR1401", "Y", "BANKA", "D1401");
		sql("INSERT INTO PD_ADDRESS (PID, ADDRESS1, ADDRESS2, CITY, STATE, ZIPCODE, COUNTRY) "
				+ "VALUES ('DBTR1401', '1 King St W', 'Suite 200', 'Toronto', 'ON', 'M5H 1A1', 'CA')");
		sql("INSERT INTO PD_INTERAC (PID, INTERAC_ID) VALUES ('DBTR1401', 'CA1MRDtr1401'), ('INIT1401', 'CA1MRInit1401')");
		// Three cases: 1401 has a different initiating party, 1402 is initiated by its own debtor,
		// and 1404 has no debtor id.
		debtorPayment(1401, "DBTR1401", "INIT1401");
		debtorPayment(1402, "DBTR1401", "DBTR1401");
		debtorPayment(1404, null, "INIT1401");

		run(new A_EnrichPaymentWithParticipantData(), "<ID>1401</ID><SUBTYPE>IP_TO_CSM_CT</SUBTYPE></OBJ><OBJ>"
				+ "<ID>1402</ID><SUBTYPE>IP_TO_CSM_CT</SUBTYPE></OBJ><OBJ><ID>1404</ID><SUBTYPE>IP_TO_CSM_CT</SUBTYPE>", "");

		assertEquals(Arrays.asList("ADDRESS1|1 King St W", "ADDRESS2|Suite 200", "COUNTRY|CA",
				"INIT_PARTY_INTERAC_ID|CA1MRInit1401", "INTERAC_ID|CA1MRDtr1401", "POSTCODE|M5H 1A1", "SUBDIV|ON",
				"TOWNNAME|Toronto"), rows(ENRICHED, 1401));
		// 1402's initiating party is its debtor, so the initiating-party id key is not written.
		assertEquals(Arrays.asList("ADDRESS1|1 King St W", "ADDRESS2|Suite 200", "COUNTRY|CA",
				"INTERAC_ID|CA1MRDtr1401", "POSTCODE|M5H 1A1", "SUBDIV|ON", "TOWNNAME|Toronto"), rows(ENRICHED, 1402));
		// a payment without a debtor id still gets its initiating party's interac id
		assertEquals(Collections.singletonList("INIT_PARTY_INTERAC_ID|CA1MRInit1401"), rows(ENRICHED, 1404));
		// Only 1401's completion event is checked.
		assertEquals(Collections.singletonList("E_CheckRequestComplete|OUT_TXN_CLASS=IP_OUTGOING_PRE_CHECK_NOWAIT "
				+ "OUT_TXN_TYPE=IP_ENRICH_FROM_PARTICIPANT TRANSACTION=1401 TXN_TYPE=IP_TO_CSM_CT "), events(1401));
	}

	@Test
	void enrichmentSwitchedOffWritesNothingAndCompletes() throws Exception {
		value("IP_CONFIG", "PD_DATA_ENRICH", "N");
		participant("DBTR1403", "Y", "BANKA", "D1403");
		sql("INSERT INTO PD_INTERAC (PID, INTERAC_ID) VALUES ('DBTR1403', 'CA1MRDtr1403')");
		debtorPayment(1403, "DBTR1403", "DBTR1403");

		run(new A_EnrichPaymentWithParticipantData(), "<ID>1403</ID><SUBTYPE>IP_TO_CSM_CT</SUBTYPE>", "");

		assertEquals(Collections.emptyList(), rows(ENRICHED, 1403));
		// Even with enrichment switched off, the action raises its one event.
		assertEquals(1, events(1403).size());
	}
}
