/*
 * Calls the static builders of DPIntegrationESQLBinding directly and checks fragments of the XML
 * strings they return. Each fragment fixes exact text and element order within itself and leaves
 * the rest of the document free. The builders cover validation errors, payment and presentment
 * status updates, participant status changes with time conversion, and alert logging or clearing.
 */
package com.ibm.fxr.dp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.plugin.MbElement;

import org.junit.jupiter.api.Test;

class DPIntegrationESQLBindingTest {

	private static final String REQUEST = "<AppBridgeServiceRequest class=\"AppBridgeServiceRequest\">";

	/**
	 * Each fragment is checked on its own, and a failure names the missing fragment along with the
	 * whole XML.
	 */
	static void assertHas(String xml, String... fragments) {
		for (String fragment : fragments) {
			assertTrue(xml.contains(fragment), fragment + " not in " + xml);
		}
	}

	@Test
	void createUpdateMessageTurnsEachCodeAndItsDetailIntoAValidationCheck() throws Exception {
		// One Result holds two CODE/TEXT pairs, and each CODE is paired with the TEXT after it.
		// The spaces around FXR101 are expected to be trimmed.
		MbElement error = MbElement.parse("<Error><Result><CODE> FXR101 </CODE><TEXT>Creditor name missing</TEXT>"
				+ "<CODE>FXR205</CODE><TEXT>Amount above limit</TEXT></Result></Error>");

		String xml = DPIntegrationESQLBinding.createUpdateMessage(4711L, error);

		// The first fragment fixes the frame of the request: msgType, sourceId, destinationId,
		// responseRequired false, then the uow with the payment id, before the payload bean
		// begins.
		assertHas(xml, REQUEST + "<msgType>applyUpdates</msgType><sourceId>DPUpdateEmitter</sourceId>"
				+ "<destinationId>TXSVR</destinationId><responseRequired>false</responseRequired>"
				+ "<uow class=\"UOW\"><objectId class=\"PaymentId\"><identifier>4711</identifier></objectId></uow>"
				+ "<payloadBean class=\"PaymentUpdateBean\"><paymentId>4711</paymentId><validationError>true</validationError>",
				"<code>FXR101</code><count>1</count><passed>N</passed><detailMessage>Creditor name missing</detailMessage>",
				"<code>FXR205</code><count>1</count><passed>N</passed><detailMessage>Amount above limit</detailMessage>");
	}

	@Test
	void paymentUpdateSetsTheFieldOfEachStatusFamily() {
		assertHas(DPIntegrationESQLBinding.createPaymentUpdateMessage(11L, "IP_FRAUD_RJCT"),
				"<paymentId>11</paymentId><fraud>1</fraud></payloadBean>");
		// For fraud and sanction, suffix RJCT gives 1 and PNDG gives 2. The account family maps
		// RJCT to FAILED and ACCP to SUCCESSFUL.
		assertHas(DPIntegrationESQLBinding.createPaymentUpdateMessage(12L, "IP_FRAUD_PNDG"), "<fraud>2</fraud></payloadBean>");
		assertHas(DPIntegrationESQLBinding.createPaymentUpdateMessage(13L, "IP_SANCTION_RJCT"),
				"<ofacMatch>1</ofacMatch></payloadBean>");
		assertHas(DPIntegrationESQLBinding.createPaymentUpdateMessage(14L, "IP_SANCTION_PNDG"),
				"<ofacMatch>2</ofacMatch></payloadBean>");
		assertHas(DPIntegrationESQLBinding.createPaymentUpdateMessage(15L, "IP_ACCOUNT_RJCT"),
				"<fundsTransferred>FAILED</fundsTransferred></payloadBean>");
		assertHas(DPIntegrationESQLBinding.createPaymentUpdateMessage(16L, "IP_ACCOUNT_ACCP"),
				"<paymentId>16</paymentId><fundsTransferred>SUCCESSFUL</fundsTransferred></payloadBean>");
	}

	@Test
	void presentmentUpdateStampsFraudOrSanctionChecks() {
		// The uow names a PresentmentId. Fraud adds fraudDetection and sanction adds ofacChecked,
		// while an account status leaves just the id.
		assertHas(DPIntegrationESQLBinding.createPresentmentUpdateMessage(21L, "IP_FRAUD_PNDG"),
				"<objectId class=\"PresentmentId\"><identifier>21</identifier>",
				"<payloadBean class=\"PresentmentUpdateBean\"><presentmentId>21</presentmentId><fraudDetection>");
		assertHas(DPIntegrationESQLBinding.createPresentmentUpdateMessage(22L, "IP_SANCTION_RJCT"),
				"<presentmentId>22</presentmentId><ofacChecked>");
		assertHas(DPIntegrationESQLBinding.createPresentmentUpdateMessage(23L, "IP_ACCOUNT_RJCT"),
				"<presentmentId>23</presentmentId></payloadBean>");
	}

	@Test
	void participantStatusUpdateCarriesEachStatusAndItsTime() {
		// The -05:00 offset is converted to UTC, so 14:09:33.123 becomes 19:09:33.123Z.
		String xml = DPIntegrationESQLBinding.createParticipantStatusUpdateMessage("111222333T1",
				"2022-02-23T14:09:33.123-05:00", "SUSPEND", true);
		assertHas(xml, "<sourceId>ParticipantStatusEmitter</sourceId>", "<payloadBean class=\"TchPartnerUpdateBean\">"
				+ "<participantId>111222333T1</participantId><suspend>true</suspend>"
				+ "<suspendTime>2022-02-23T19:09:33.123Z</suspendTime></payloadBean>");
		// Participant updates have no uow element.
		assertFalse(xml.contains("<uow"), xml);
		assertHas(DPIntegrationESQLBinding.createParticipantStatusUpdateMessage("P2", "2022-02-23T14:09:33.123-05:00",
				"SIGNOFF", false), "<signoff>false</signoff><signoffTime>2022-02-23T19:09:33.123Z</signoffTime>");
		assertHas(DPIntegrationESQLBinding.createParticipantStatusUpdateMessage("P3", "2022-02-23T14:09:33.123-05:00",
				"UNAVAILABLE", true), "<unavailable>true</unavailable><unavailableTime>2022-02-23T19:09:33.123Z<");
	}

	@Test
	void participantBecomingAvailableAgainGets499Milliseconds() {
		// With the same input but availability false, the milliseconds are replaced by 499 (.123
		// becomes .499) instead of kept.
		assertHas(DPIntegrationESQLBinding.createParticipantStatusUpdateMessage("P4", "2022-02-23T14:09:33.123-05:00",
				"UNAVAILABLE", false), "<unavailable>false</unavailable><unavailableTime>2022-02-23T19:09:33.499Z<");
	}

	@Test
	void participantStatusWithAnUnparsableTimeGivesNull() {
		// A time with no T separator and no offset cannot be parsed, and the builder is expected
		// to return null rather than throw.
		assertNull(DPIntegrationESQLBinding.createParticipantStatusUpdateMessage("P5", "2022-02-23 14:09:33", "SUSPEND",
				true));
	}

	@Test
	void alertStatusChangeLogsOrClearsTheAlert() {
		// true logs a WARNING with the message id and text; false sends clearAlert with the
		// emitter as clearedBy. Both use a BaseObjectId with the given id.
		assertHas(DPIntegrationESQLBinding.createAlertStatusChangeMessage(true, 31L, "FXR0042W", "CSM not reachable"),
				"<msgType>logMessage</msgType><sourceId>AlertStatusTransitionEmitter</sourceId>",
				"<objectId class=\"BaseObjectId\"><identifier>31</identifier>",
				"<payloadBean class=\"LogMessageBean\"><level>WARNING</level><messageId>FXR0042W</messageId>"
						+ "<messageText>CSM not reachable</messageText><appData class=\"LoggingAppData\">"
						+ "<applName>FTM IP</applName><appLocId>eglabel://");
		assertHas(DPIntegrationESQLBinding.createAlertStatusChangeMessage(false, 32L, "FXR0042W", "CSM reachable"),
				"<msgType>clearAlert</msgType>", "<identifier>32</identifier>",
				"<payloadBean class=\"ClearAlertBean\"><productName>FTM IP</productName><productType>EXTERNAL</productType>"
						+ "<messageId>FXR0042W</messageId><clearedBy>AlertStatusTransitionEmitter</clearedBy>"
						+ "<messageText>CSM reachable</messageText></payloadBean>");
	}
}
