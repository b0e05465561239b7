// Stand-in for FTM's com.ibm.fxh.transcoder.InputTranscoder: asdis() decrypts a stream with the
// transcoder's own key. This stand-in holds a DESede key of its own (the bytes of
// "FXR stand-in DESede key!", ECB, PKCS5 padding); FTM's real key is not known here.
package com.ibm.fxh.transcoder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class InputTranscoder {

	private static final byte[] KEY = "FXR stand-in DESede key!".getBytes(StandardCharsets.US_ASCII);

	public InputStream asdis(InputStream in, String algorithm) throws TranscodeException {
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, algorithm));
			return new CipherInputStream(in, cipher);
		} catch (Exception e) {
			throw new TranscodeException("cannot decrypt with " + algorithm + ": " + e.getMessage(), e);
		}
	}
}
