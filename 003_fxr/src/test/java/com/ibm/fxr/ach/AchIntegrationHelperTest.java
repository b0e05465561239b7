/*
 * Checks the XML text that AchIntegrationHelper builds for the message flows by searching it for
 * expected fragments, without parsing it. Each test calls one builder with fixed values and checks
 * the message type, source id, object id and payload pieces that must appear.
 */
package com.ibm.fxr.ach;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.plugin.MbElement;

import org.junit.jupiter.api.Test;

class AchIntegrationHelperTest {

	/**
	 * Each fragment must occur verbatim somewhere in the text. The order between fragments is not
	 * checked, but the order and spacing of elements inside one fragment are.
	 */
	static void assertHas(String xml, String... fragments) {
		for (String fragment : fragments) {
			assertTrue(xml.contains(fragment), fragment + " not in " + xml);
		}
	}

	@Test
	void withoutAPaymentIdTheUpdateSetsThePresentmentState() {
		assertHas(AchIntegrationHelper.createUpdateMessage(501L, null, null),
				"<msgType>setPresentmentState</msgType><sourceId>ACHUpdateEmitter</sourceId>",
				"<objectId class=\"PresentmentId\"><identifier>501</identifier>",
				"<payloadBean class=\"NameValuePairBean\"><name>USR_STATE_FLD_1</name><value>true</value></payloadBean>");
	}

	@Test
	void withAPaymentIdTheUpdateAddsTheValidationChecks() throws Exception {
		// The first CODE has a trailing space, and the expected ACH17 fragment shows the builder
		// trims it. Each CODE ends up paired with the TEXT that follows it.
		MbElement error = MbElement.parse(
				"<Error><Result><CODE>ACH17 </CODE><TEXT>Invalid RDFI</TEXT><CODE>ACH20</CODE><TEXT>Bad trace</TEXT></Result></Error>");

		assertHas(AchIntegrationHelper.createUpdateMessage(502L, 9001L, error),
				"<msgType>applyUpdates</msgType><sourceId>ACHUpdateEmitter</sourceId>",
				"<objectId class=\"PresentmentId\"><identifier>502</identifier>",
				"<paymentId>9001</paymentId><validationError>true</validationError>",
				"<code>ACH17</code><count>1</count><passed>N</passed><detailMessage>Invalid RDFI</detailMessage>",
				"<code>ACH20</code><count>1</count><passed>N</passed><detailMessage>Bad trace</detailMessage>");
	}

	@Test
	void participantStatusAndAlertRequests() {
		assertHas(AchIntegrationHelper.createParticipantStatusUpdateMessage("021000021", "2022-03-01T08:00:00.250Z",
				"SIGNOFF", true), "<sourceId>ParticipantStatusEmitter</sourceId>",
				"<participantId>021000021</participantId><signoff>true</signoff><signoffTime>2022-03-01T08:00:00.250Z</signoffTime>");
		assertHas(AchIntegrationHelper.createAlertStatusChangeMessage(true, 77L, "ACH0001W", "Late file"),
				"<msgType>logMessage</msgType>", "<identifier>77</identifier>",
				"<messageId>ACH0001W</messageId><messageText>Late file</messageText>");
	}
}
