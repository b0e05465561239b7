/*
 * Tests three update actions through Ftm.run by reading back what they write: RETRY entries,
 * JMS_MESSAGE bodies found by payment identifier, PAYMENT and PRESENTMENT columns, and ADJUSTMENT
 * and VALIDATION_CHECK rows. A_UpdatePfsRetryConfig takes its action and category from the PARAM
 * XML and its retry data from each OBJ. A_CreateUpdateAdjustment takes its inputs from the REnv
 * Context that adjustmentContext builds. Each test uses ids of its own, so rows from other tests
 * never match its queries.
 */
package com.ibm.fxr.actions;

import static com.ibm.fxr.actions.Ftm.rows;
import static com.ibm.fxr.actions.Ftm.run;
import static com.ibm.fxr.actions.Ftm.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.plugin.MbUserException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/* The actions that update payments through FTM's services; each test has ids of its own. */
class UpdateActionsTest {

	/**
	 * Ftm.rows appends SQL NULL as the text "null", and the expected strings depend on that. For
	 * example, an exit row reads "EXIT|null|...".
	 */
	private static final String RETRY = "SELECT CALL, SCHEME, CATEGORY, REASON_CODE, SECONDS, STATUS, DESCRIPTION "
			+ "FROM RETRY WHERE OBJ_ID = ?";

	/**
	 * Every retry object carries reason code NARR and scheme IP. An empty retryTime still leaves
	 * an empty RETRY_TIME element unless the caller strips it.
	 */
	private static String retryObj(long id, String category, String retryTime) {
		return "<ID>" + id + "</ID><RETRY_CATEGORY>" + category + "</RETRY_CATEGORY><RETRY_REASON_CODE>NARR"
				+ "</RETRY_REASON_CODE><SCHEME>IP</SCHEME><RETRY_TIME>" + retryTime + "</RETRY_TIME>";
	}

	/**
	 * action is the verb the tests vary (START, COMPLETE, EXHAUSTED, PAUSE). category is compared
	 * with each object's RETRY_CATEGORY.
	 */
	private static String params(String action, String category) {
		return "<action>" + action + "</action><category>" + category + "</category>";
	}

	/**
	 * An explicit CREATED time lets a test fix which error is the most recent.
	 */
	private static void error(long id, String type, String code, String description, long created) throws Exception {
		sql("INSERT INTO ERROR (OBJ_ID, TYPE, CODE, DESCRIPTION, CREATED) VALUES (?, ?, ?, ?, ?)", id, type, code,
				description, new Timestamp(created));
	}

	/** The messages of the object that reached the registered processor: queue and body. */
	private static List<String> messages(long id) throws Exception {
		// The closing tag in the pattern stops id 150 from matching messages for 1501.
		return rows("SELECT QUEUE, BODY FROM JMS_MESSAGE WHERE BODY LIKE ? ORDER BY ID",
				"%<identifier>" + id + "</identifier>%");
	}

	@Test
	void startPutsThePaymentIntoRetryUntilItsRetryTime() throws Exception {
		long now = System.currentTimeMillis();
		// Errors are 3.0, 2.0, 2.5 and 1.0 seconds old. The test expects the RETRY description
		// "Latest error", the 2.0-second RJCT row, and not the newer DS24 one.
		error(1501, "RJCT", "AC01", "Older error", now - 3000);
		error(1501, "RJCT", "AC04", "Latest error", now - 2000);
		error(1501, "Payment Timeout", "DS24", "CSM timeout", now - 2500);
		error(1501, "RJCT", "DS24", "Not a timeout", now - 1000);
		// The retry time is 120.5 seconds ahead, written in the same yyyyMMddHHmmssSSS form the
		// OBJ carries.
		String retryTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now + 120500));

		// For 1509 the RETRY_TIME element is removed entirely, not just left empty.
		run(new A_UpdatePfsRetryConfig(), params("START", "IP_RETRY_CSM"), retryObj(1501, "IP_RETRY_CSM", retryTime)
				+ "</OBJ><OBJ>" + retryObj(1509, "IP_RETRY_CSM", "").replace("<RETRY_TIME></RETRY_TIME>", ""), "");

		List<String> retry = rows(RETRY, 1501);
		assertEquals(1, retry.size());
		// SECONDS may be 119 or 120, because the 120.5-second gap shrinks by however long passes
		// before the action runs.
		assertTrue(retry.get(0).matches("START\\|IP\\|IP_RETRY_CSM\\|NARR\\|1(19|20)\\|null\\|Latest error"), retry.get(0));
		List<String> messages = messages(1501);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).startsWith("FXH.TRANSSERVER.INPUT.QUEUE|<AppBridgeServiceRequest"), messages.get(0));
		// START sends validationError true; COMPLETE below sends false.
		assertTrue(messages.get(0).contains("<validationError>true</validationError>"), messages.get(0));
		// without a retry time the retry is in one second
		assertEquals(Collections.singletonList("START|IP|IP_RETRY_CSM|NARR|1|null|"), rows(RETRY, 1509));
	}

	@Test
	void completeExitsOnlyTheRetryOfTheMatchingCategory() throws Exception {
		// The category matches 1502 only. 1503's IP_RETRY_CSM differs, so it gets no RETRY row.
		run(new A_UpdatePfsRetryConfig(), params("COMPLETE", "IP_RETRY_PRECHECK"),
				retryObj(1502, "IP_RETRY_PRECHECK", "") + "</OBJ><OBJ>" + retryObj(1503, "IP_RETRY_CSM", ""), "");

		// An exit fills only the category and the status COMPLETED.
		assertEquals(Collections.singletonList("EXIT|null|IP_RETRY_PRECHECK|null|null|COMPLETED|null"), rows(RETRY, 1502));
		assertEquals(Collections.emptyList(), rows(RETRY, 1503));
		assertEquals(1, messages(1502).size());
		assertTrue(messages(1502).get(0).contains("<validationError>false</validationError>"));
	}

	@Test
	void exhaustedExitsWithTheLatestErrorAndAnyOtherActionCallsNothing() throws Exception {
		error(1504, "RJCT", "AB05", "Retries exhausted", System.currentTimeMillis());
		A_UpdatePfsRetryConfig action = new A_UpdatePfsRetryConfig();

		// Although the category parameter is empty, the row keeps 1504's own IP_RETRY_CSM, and its
		// description is taken from the ERROR row.
		run(action, params("EXHAUSTED", ""), retryObj(1504, "IP_RETRY_CSM", ""), "");
		// The same instance is reused for a second run. PAUSE is expected to leave no RETRY row
		// for 1505.
		run(action, params("PAUSE", "IP_RETRY_CSM"), retryObj(1505, "IP_RETRY_CSM", ""), "");

		assertEquals(Collections.singletonList("EXIT|null|IP_RETRY_CSM|null|null|EXHAUSTED|Retries exhausted"),
				rows(RETRY, 1504));
		assertEquals(1, messages(1504).size());
		assertEquals(Collections.emptyList(), rows(RETRY, 1505));
	}

	/**
	 * The context holds the payment and presentment ids, the acknowledgement type that decides
	 * which fields change, the outgoing request type, and the emitter result (Ok or Failed).
	 */
	private static String adjustmentContext(long payment, long batch, String ackTxnType, String outTxnType,
			String emitterResult) {
		return "<DP_PAYMENT_ID>" + payment + "</DP_PAYMENT_ID><DP_PROCESSING_BATCH_ID>" + batch
				+ "</DP_PROCESSING_BATCH_ID><ACK_TXN_TYPE>" + ackTxnType + "</ACK_TXN_TYPE><OUT_TXN_TYPE>" + outTxnType
				+ "</OUT_TXN_TYPE><EmitterResult>" + emitterResult + "</EmitterResult>";
	}

	/**
	 * Columns an action does not set read back as null.
	 */
	private static final String PAYMENT = "SELECT FRAUD, OFAC_MATCH, DUPLICATE, NETWORK_ID, NETWORK_STATUS, "
			+ "FUNDS_TRANSFERRED, FUNDS_REVERSED, VALIDATION_ERROR FROM PAYMENT WHERE ID = ?";
	/**
	 * Only whether each review stamp is set, which the query returns as TRUE or FALSE.
	 */
	private static final String PRESENTMENT = "SELECT FRAUD_REVIEWED IS NOT NULL, OFAC_REVIEWED IS NOT NULL "
			+ "FROM PRESENTMENT WHERE ID = ?";

	/**
	 * Blank rows are inserted first, so each later query finds a row to read.
	 */
	private static void adjust(long payment, long batch, String context) throws Exception {
		sql("INSERT INTO PAYMENT (ID) VALUES (?)", payment);
		sql("INSERT INTO PRESENTMENT (ID) VALUES (?)", batch);
		run(new A_CreateUpdateAdjustment(), "<ID>" + payment + "</ID><SUBTYPE>IP_TO_CSM_CT</SUBTYPE>", context);
	}

	@Test
	void eachAcknowledgementUpdatesItsPaymentOrPresentmentFields() throws Exception {
		adjust(1601, 1611, adjustmentContext(1601, 1611, "IP_FRAUD_RESPONSE_REJECT", "", "Ok"));
		adjust(1602, 1612, adjustmentContext(1602, 1612, "IP_SANCTION_RESPONSE", "", "Ok"));
		adjust(1603, 1613, adjustmentContext(1603, 1613, "IP_ACC_RESPONSE", "IP_ACC_CREDIT_REQUEST", "Ok"));
		adjust(1604, 1614, adjustmentContext(1604, 1614, "IP_ACC_RESPONSE_REJECT", "IP_ACC_DEBITREVERSAL_REQUEST", "Ok"));
		adjust(1605, 1615, adjustmentContext(1605, 1615, "IP_FROM_CSM_MSGREJECT", "", "Ok"));

		// A fraud reject sets FRAUD to 1 and stamps only FRAUD_REVIEWED.
		assertEquals("1|null|null|null|null|null|null|null", rows(PAYMENT, 1601).get(0));
		assertEquals("TRUE|FALSE", rows(PRESENTMENT, 1611).get(0));
		assertEquals(Collections.singletonList("1601|1611|FTM for Interac Engine|0"),
				rows("SELECT PAYMENT_ID, PRESENTMENT_ID, SOURCE, ISN FROM ADJUSTMENT WHERE PAYMENT_ID = 1601"));
		// Two messages in total, found under the payment id and the presentment id together.
		assertEquals(2, messages(1601).size() + messages(1611).size());
		// The sanction response leaves PAYMENT untouched, stamps OFAC_REVIEWED, and writes no
		// adjustment.
		assertEquals("null|null|null|null|null|null|null|null", rows(PAYMENT, 1602).get(0));
		assertEquals("FALSE|TRUE", rows(PRESENTMENT, 1612).get(0));
		assertEquals(Collections.emptyList(), rows("SELECT ISN FROM ADJUSTMENT WHERE PAYMENT_ID = 1602"));
		// The outgoing request type picks the column. An accepted credit request sets
		// FUNDS_TRANSFERRED to SUCCESSFUL, a rejected debit reversal sets FUNDS_REVERSED to
		// FAILED, and a CSM message reject sets only VALIDATION_ERROR.
		assertEquals("null|null|null|null|null|SUCCESSFUL|null|null", rows(PAYMENT, 1603).get(0));
		assertEquals("null|null|null|null|null|null|FAILED|null", rows(PAYMENT, 1604).get(0));
		assertEquals("null|null|null|null|null|null|null|TRUE", rows(PAYMENT, 1605).get(0));
	}

	/**
	 * The spaces around AC03 are expected to be trimmed, since the checks below show it as plain
	 * AC03.
	 */
	private static final String ERROR_DATA = "<ErrorData><Result><CODE> AC03 </CODE><DESCRIPTION>Invalid creditor account"
			+ "</DESCRIPTION><TYPE>ACCOUNT</TYPE></Result><Result><CODE>AM02</CODE><DESCRIPTION>Amount too large"
			+ "</DESCRIPTION><TYPE>LIMIT</TYPE></Result></ErrorData>";

	@Test
	void failedEmitterResultAddsTheErrorsAsValidationChecks() throws Exception {
		// Duplicate true is expected to become 1. NetworkId and NetworkStatus are copied into the
		// payment as given.
		adjust(1606, 1616, adjustmentContext(1606, 1616, "IP_ACC_RESPONSE_REJECT", "IP_ACC_CREDIT_REQUEST", "Failed")
				+ ERROR_DATA + "<Duplicate>true</Duplicate><NetworkId>NW1606</NetworkId><NetworkStatus>RJCT</NetworkStatus>");
		// 1607 has no acknowledgement type, gains a third Result with only a code, and runs in
		// DualPFS error mode.
		adjust(1607, 1617, adjustmentContext(1607, 1617, "", "", "Failed")
				+ ERROR_DATA.replace("</ErrorData>", "<Result><CODE>FF01</CODE></Result></ErrorData>")
				+ "<IP_ERROR_MODE>DualPFS</IP_ERROR_MODE><Duplicate>false</Duplicate>");

		assertEquals("null|null|1|NW1606|RJCT|FAILED|null|TRUE", rows(PAYMENT, 1606).get(0));
		String checks = "SELECT CODE, ACTUAL, DETAIL_MESSAGE FROM VALIDATION_CHECK WHERE PAYMENT_ID = ? ORDER BY ACTUAL";
		assertEquals(Arrays.asList("AC03|AC03|Invalid creditor account", "AM02|AM02|Amount too large"), rows(checks, 1606));
		assertEquals("null|null|null|null|null|null|null|TRUE", rows(PAYMENT, 1607).get(0));
		// In DualPFS mode the CODE column holds the Result TYPE. A Result with neither type nor
		// description gets UNKNOWN and Unknown.
		assertEquals(Arrays.asList("ACCOUNT|AC03|Invalid creditor account", "LIMIT|AM02|Amount too large",
				"UNKNOWN|FF01|Unknown"), rows(checks, 1607));
	}

	@Test
	void unitTestExceptionEndsInAUserException() throws Exception {
		assertThrows(MbUserException.class, () -> adjust(1608, 1618,
				adjustmentContext(1608, 1618, "IP_FRAUD_RESPONSE", "", "Ok") + "<UNIT_TEST_EXCEPTION>Y</UNIT_TEST_EXCEPTION>"));
		// After the exception the presentment still has neither review stamp.
		assertEquals("FALSE|FALSE", rows(PRESENTMENT, 1618).get(0));
	}
}
