/*
 * Times XML signing and validation through SignatureHandler: it signs CreditTransfer1.xml from the
 * working directory once, then for each run times a batch of signings followed by a batch of
 * validations and prints milliseconds per message. Any signing or validation failure prints the
 * error text and exits with status 12.
 */
package com.ibm.fxr.crypto.dsig;

import java.nio.file.Files;
import java.nio.file.Paths;

public class SigUnitAndPerfTests {

    private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Copyright Example Vendor 2017, 2019. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    private static final Integer DEFAULT_RUNS = 1;
    private static final Integer DEFAULT_LOOPS = 1;

    /**
     * Uses integer division, so 1999 ms over 1000 loops prints 1 ms/msg; loops of 0 throws
     * ArithmeticException, which main's catch reports.
     */
    private static void printResult(String label, long start, long loops) {
        long duration = System.currentTimeMillis() - start;
        System.out.println(label + " took: " + duration + " --> " + loops + " iterations = " + (duration / loops) + " ms/msg");
    }

    public static void main(String[] args) {
        System.out.println(System.getProperty("java.version") + " - " + System.getProperty("java.vm.name") + " - " + System.getProperty("java.vm.vendor"));
        System.out.println("");
        // First argument is the run count, second the loops per batch, each defaulting to 1; a
        // non-numeric argument throws here, outside the try block.
        int runs = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_RUNS.intValue();
        int loops = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_LOOPS.intValue();
        System.out.println("Number of invocations:" + runs + " - with " + loops + " loops");
        // One-element arrays act as out parameters: SignatureHandler writes the error text into
        // errors[0] and the signed bytes into signedXML[0].
        String[] errors = new String[1];

        byte[][] signedXML = new byte[1][];
        try {
            byte[] rawXML = Files.readAllBytes(Paths.get("CreditTransfer1.xml"));
            // first do one run and generate signature blob we need for validation
            if (SignatureHandler.addSignatureBlob(rawXML, signedXML, errors) == Boolean.FALSE) {
                System.out.println("Sig-Generation-Error:" + errors[0]);
                System.exit(12);
            }

            for (int j = 0; j < runs; j++) {
                // Pauses half a second before the third and later runs; the first two start
                // straight away.
                if (j > 1) {
                    Thread.sleep(500);
                }
                System.out.println("Run number " + (j + 1));

                // do a batch of sig-generations
                long start = System.currentTimeMillis();
                for (int i = 0; i < loops; i++) {
                    if (SignatureHandler.addSignatureBlob(rawXML, signedXML, errors) == Boolean.FALSE) {
                        System.out.println("Sig-Generation-Error:" + errors[0]);
                        System.exit(12);
                    }
                }
                printResult("Sig-Generation", start, loops);

                // do a batch of sig-validations
                start = System.currentTimeMillis();
                for (int i = 0; i < loops; i++) {
                    // Validates the blob from the most recent signing, so every iteration checks
                    // the same bytes.
                    if (SignatureHandler.validateSignatureBlob(signedXML[0], errors) == Boolean.FALSE) {
                        System.out.println("Sig-Validation Error" + errors[0]);
                        System.exit(12);
                    }
                }
                printResult("Sig-Validation", start, loops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.print("\nThanks!\n");
    }
}
