/*
 * Signs and validates CreditTransfer1.xml, read from the working folder, with SignatureHandler and
 * a keystore generated into a shared temporary folder. The tests run in a fixed order because they
 * share system properties: the first runs before the keystore password property is set, then sets
 * it for the others. The handler reports through out-parameters: a one-slot errors array for the
 * failure text and a one-slot byte array for the signed message. Its boolean result tells whether
 * the call succeeded.
 */
package com.ibm.fxr.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignatureHandlerTest {

	@TempDir
	static Path dir;

	private static String message;

	@BeforeAll
	static void keystore() throws Exception {
		System.setProperty("com.ibm.fxr.keystore", TestKeys.keystore(dir, "keys.jks", "fxrsiggencert").toString());
		System.setProperty("com.ibm.fxr.passfileenc", "n");
		message = new String(Files.readAllBytes(Paths.get("CreditTransfer1.xml")), StandardCharsets.UTF_8);
	}

	@Test
	@Order(1)
	void refusesToSignWithoutTheKeystorePasswordProperty() throws Exception {
		String[] errors = new String[1];

		assertFalse(SignatureHandler.addSignatureBlob(message.getBytes(StandardCharsets.UTF_8), new byte[1][], errors));
		assertEquals("Technical Problem: java.lang.Exception: mandatory property com.ibm.fxr.keypass not set", errors[0]);

		// The property is set only after the check above, so test 1 sees it unset. Tests 2 to 4
		// need this line to have run first.
		System.setProperty("com.ibm.fxr.keypass", TestKeys.plainPassFile(dir).toString());
	}

	@Test
	@Order(2)
	void signedMessageValidatesAndCarriesItsSignatureInAppHdr() {
		String[] errors = new String[1];
		byte[][] signed = new byte[1][];

		assertTrue(SignatureHandler.addSignatureBlob(message.getBytes(StandardCharsets.UTF_8), signed, errors), errors[0]);
		String signedText = new String(signed[0], StandardCharsets.UTF_8);
		assertTrue(signedText.matches("(?s).*<head:Sgntr [^>]*><(\\w+:)?Signature .*</(\\w+:)?Signature></head:Sgntr></AppHdr>.*"),
				signedText);
		assertTrue(SignatureHandler.validateSignatureBlob(signed[0], errors), errors[0]);

		// an indented message has white space before its AppHdr
		byte[] indented = message.replace("<AppHdr", "\n\t<AppHdr").getBytes(StandardCharsets.UTF_8);
		assertTrue(SignatureHandler.addSignatureBlob(indented, signed, errors), errors[0]);
		assertTrue(SignatureHandler.validateSignatureBlob(signed[0], errors), errors[0]);
	}

	@Test
	@Order(3)
	void messageChangedAfterSigningIsRefused() {
		String[] errors = new String[1];
		byte[][] signed = new byte[1][];
		assertTrue(SignatureHandler.addSignatureBlob(message.getBytes(StandardCharsets.UTF_8), signed, errors), errors[0]);
		// Editing 125.00 to 925.00 in the signed text alters signed content, so core validation
		// must fail.
		byte[] changed = new String(signed[0], StandardCharsets.UTF_8).replace("125.00", "925.00")
				.getBytes(StandardCharsets.UTF_8);

		assertFalse(SignatureHandler.validateSignatureBlob(changed, errors));
		assertTrue(errors[0].startsWith("Missing or Wrong Signature - FXR_admi002_690_Reject: Signature failed core validation"),
				errors[0]);
	}

	@Test
	@Order(4)
	void unparsableInputIsRefused() {
		String[] errors = new String[1];

		// The unclosed document makes parsing fail before any signing is done, and the SAX
		// exception appears in the error text.
		assertFalse(SignatureHandler.addSignatureBlob("<Message><AppHdr>".getBytes(StandardCharsets.UTF_8), new byte[1][],
				errors));
		assertTrue(errors[0].startsWith("Input document parsing problem: org.xml.sax.SAXParseException"), errors[0]);
	}
}
