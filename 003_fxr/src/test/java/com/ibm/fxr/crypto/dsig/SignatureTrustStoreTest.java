/*
 * Signs with the keystore password read from an encrypted file, then validates using a separate
 * truststore. The signer's certificate is exported from the generated keystore and imported into
 * trust.jks under the alias partner. The publicAlias property then names that alias for
 * validation.
 */
package com.ibm.fxr.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The other configuration: an encrypted password file, a truststore and a configured signer alias. */
class SignatureTrustStoreTest {

	@TempDir
	Path dir;

	@Test
	void signsWithAnEncryptedPasswordAndValidatesWithTheTrustedSigner() throws Exception {
		Path keys = TestKeys.keystore(dir, "keys.jks", "fxrsiggencert");
		TestKeys.keytool(dir, "-exportcert", "-alias", "fxrsiggencert", "-keystore", "keys.jks", "-storepass",
				TestKeys.PASSWORD, "-file", "signer.cer");
		TestKeys.keytool(dir, "-importcert", "-noprompt", "-alias", "partner", "-file", "signer.cer", "-storetype", "JKS",
				"-keystore", "trust.jks", "-storepass", TestKeys.PASSWORD);
		Path pass = TestKeys.encryptedPassFile(dir);
		System.setProperty("com.ibm.fxr.keystore", keys.toString());
		System.setProperty("com.ibm.fxr.keypass", pass.toString());
		System.setProperty("com.ibm.fxr.truststore", dir.resolve("trust.jks").toString());
		// Both stores were created with the same password, so one encrypted file serves as both
		// keypass and trustpass.
		System.setProperty("com.ibm.fxr.trustpass", pass.toString());
		System.setProperty("com.ibm.fxr.publicAlias", "partner");
		String[] errors = new String[1];
		byte[][] signed = new byte[1][];

		assertTrue(SignatureHandler.addSignatureBlob(Files.readAllBytes(Paths.get("CreditTransfer1.xml")), signed, errors),
				errors[0]);
		assertTrue(SignatureHandler.validateSignatureBlob(signed[0], errors), errors[0]);
		assertTrue(new String(signed[0], StandardCharsets.UTF_8).contains("<X509SerialNumber>"));
	}
}
