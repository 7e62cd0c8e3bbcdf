/*
 * Computes SHA-1 or SHA-256 digests of strings, optionally followed by extra bytes, and returns
 * them as MIME base64 or lowercase hex text. Shared instances sit in static fields, and
 * getInstance returns whichever one setAlgorithm last stored.
 */
package net.sf.zenrilio.encrypt;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

import java.util.Base64;

public class SHA {

	private static Base64.Encoder enc = Base64.getMimeEncoder();
	private static SHA inst = new SHA("SHA");
	public static SHA SHA1 = new SHA("SHA");
	public static SHA SHA2 = new SHA("SHA-256");

	public static SHA getInstance() {
		return inst;
	}

	public void setAlgorithm(String shaEnc) {
		inst = new SHA(shaEnc);
	}

	int size = 20;

	String alg = null;

	public SHA(String alg) {
		this.alg = alg;
	}

	private GeneralDigest di() {
		// Any name ending in 256 selects SHA-256, everything else SHA-1; e.g. "SHA-256" gives
		// SHA256Digest, "SHA" gives SHA1Digest.
		if (alg.endsWith("256")) {
			return new SHA256Digest();
		} else {
			return new SHA1Digest();
		}
	}

	public String createDigest(String entity) {
		GeneralDigest sh = di();
		// getBytes uses the platform default charset, so digests of non-ASCII text depend on it.
		sh.update(entity.getBytes(), 0, entity.getBytes().length);
		byte[] pwhash = new byte[32];
		sh.doFinal(pwhash, 0);
		return new String(enc.encode(pwhash));
	}

	public String createDigest(String entity, byte[] suffix) {
		GeneralDigest sh = di();
		sh.update(entity.getBytes(), 0, entity.getBytes().length);
		// The suffix bytes are fed after the text, so the result is the hash of their
		// concatenation.
		sh.update(suffix, 0, suffix.length);
		byte[] pwhash = new byte[32];
		sh.doFinal(pwhash, 0);
		return new String(enc.encode(pwhash));
	}

	public String createDigestHex(String entity, byte[] suffix) {
		GeneralDigest sh = di();
		sh.update(entity.getBytes(), 0, entity.getBytes().length);
		sh.update(suffix, 0, suffix.length);
		byte[] pwhash = new byte[32];
		sh.doFinal(pwhash, 0);
		return new String(toHexString(pwhash));
	}

	public String createDigestHex(String entity) {
		GeneralDigest sh = di();
		sh.update(entity.getBytes(), 0, entity.getBytes().length);
		byte[] pwhash = new byte[32];
		sh.doFinal(pwhash, 0);
		return new String(toHexString(pwhash));
	}

	public static void main(String args[]) {
		SHA256Digest sh = new SHA256Digest();
		sh.update("test".getBytes(), 0, "test".getBytes().length);
		sh.update("test".getBytes(), 0, "test".getBytes().length);
		byte[] pwhash = new byte[32];
		sh.doFinal(pwhash, 0);
	}

	static char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f' };

	public static String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);

		// Each byte becomes two hex digits, high nibble first; e.g. 0xA5 (byte -91) masked with
		// 0xf0 and shifted right 4 gives 10, 'a', and its low nibble gives '5', making "a5"; the
		// masks keep negative bytes from producing negative indexes.
		for (int i = 0; i < b.length; i++) {
			// look up high nibble char
			sb.append(hexChar[(b[i] & 0xf0) >>> 4]);

			// look up low nibble char
			sb.append(hexChar[b[i] & 0x0f]);
		}
		return sb.toString();
	}

}
