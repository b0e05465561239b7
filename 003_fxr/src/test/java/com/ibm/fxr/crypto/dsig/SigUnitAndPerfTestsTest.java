/*
 * Runs the signing benchmark's main method end to end, with 2 invocations of 3 loops, against a
 * freshly generated keystore. It captures what the run prints and checks the header, one
 * generation and one validation timing line per invocation, and the closing line.
 */
package com.ibm.fxr.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigUnitAndPerfTestsTest {

	@TempDir
	Path dir;

	@Test
	void runsEndToEnd() throws Exception {
		System.setProperty("com.ibm.fxr.keystore", TestKeys.keystore(dir, "keys.jks", "fxrsiggencert").toString());
		System.setProperty("com.ibm.fxr.keypass", TestKeys.plainPassFile(dir).toString());
		System.setProperty("com.ibm.fxr.passfileenc", "n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SigUnitAndPerfTests.main(new String[] { "2", "3" });
		} finally {
			System.setOut(stdout);
		}

		String printed = out.toString("UTF-8");
		assertTrue(printed.startsWith(System.getProperty("java.version") + " - "), printed);
		assertTrue(printed.contains("Number of invocations:2 - with 3 loops"), printed);
		// A split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of matches. Two timing lines give three parts, hence 2.
		assertEquals(2, printed.split("Sig-Generation took: \\d+ --> 3 iterations", -1).length - 1, printed);
		assertEquals(2, printed.split("Sig-Validation took: \\d+ --> 3 iterations", -1).length - 1, printed);
		assertTrue(printed.endsWith("\nThanks!\n"), printed);
	}
}
