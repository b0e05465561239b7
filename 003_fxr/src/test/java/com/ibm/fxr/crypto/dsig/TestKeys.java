package com.ibm.fxr.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Key material for the signature tests, made with the JDK's keytool in a test's own folder. */
final class TestKeys {

	static final String PASSWORD = "changeit";

	static void keytool(Path dir, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Uses the keytool of the JDK running the tests. The process runs in dir, so the relative
		// file names in args resolve there.
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		// Keytool output goes to the test console; any non-zero exit code fails the calling test.
		assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
	}

	/** A JKS keystore holding an RSA key pair under the alias. */
	static Path keystore(Path dir, String name, String alias) throws Exception {
		// keytool refuses an alias that is already in the keystore, so call this once per folder,
		// name and alias. The certificate is valid for 30 days from creation.
		keytool(dir, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
				"-validity", "30", "-storetype", "JKS", "-keystore", name, "-storepass", PASSWORD, "-keypass",
				PASSWORD);
		return dir.resolve(name);
	}

	static Path plainPassFile(Path dir) throws Exception {
		// The file holds the password followed by one newline, in US-ASCII.
		return Files.write(dir.resolve("pass.txt"), (PASSWORD + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	/** A password file encrypted with the DESede key of the InputTranscoder stand-in. */
	static Path encryptedPassFile(Path dir) throws Exception {
		// Plain "DESede" takes the provider's default mode and padding (ECB with PKCS5Padding in
		// the JDK's SunJCE). The key text is 24 ASCII bytes, the size of a three-key DESede key.
		// The reading side must use the same key, mode and padding.
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec("FXR stand-in DESede key!".getBytes(StandardCharsets.US_ASCII), "DESede"));
		return Files.write(dir.resolve("pass.enc"), cipher.doFinal(PASSWORD.getBytes(StandardCharsets.US_ASCII)));
	}
}
