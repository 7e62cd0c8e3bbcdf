/*
 * Makes and checks salted SHA-1 digests. Each new digest draws a fresh 8-byte salt from
 * SecureRandom, so the same text gives a different string every time; checking reuses the salt
 * stored inside the digest.
 */
package net.sf.zenrilio.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Salted SHA digests in the form "{SSHA}" + base64(SHA-1(plain + salt) + salt).
 */
public class SSHA {

	private static final String PREFIX = "{SSHA}";
	private static final int HASH_LENGTH = 20;
	private static SSHA inst = new SSHA();

	public static SSHA getInstance() {
		return inst;
	}

	public String createDigest(String plain) {
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		return createDigest(plain, salt);
	}

	private String createDigest(String plain, byte[] salt) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(plain.getBytes(StandardCharsets.UTF_8));
			md.update(salt);
			// copyOf pads the 20-byte SHA-1 result to 28 bytes so the salt fits after it; base64
			// of 28 bytes is 40 characters, 46 with the prefix.
			byte[] out = Arrays.copyOf(md.digest(), HASH_LENGTH + salt.length);
			System.arraycopy(salt, 0, out, HASH_LENGTH, salt.length);
			return PREFIX + Base64.getEncoder().encodeToString(out);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * True if the digest was made from the plain text.
	 */
	public boolean checkDigest(String digest, String plain) {
		if (!digest.startsWith(PREFIX)) {
			return false;
		}
		byte[] stored = Base64.getDecoder().decode(digest.substring(PREFIX.length()));
		// The salt is whatever follows the first 20 bytes; the plain text is digested again with
		// it and the whole encoded strings are compared.
		byte[] salt = Arrays.copyOfRange(stored, HASH_LENGTH, stored.length);
		return MessageDigest.isEqual(digest.getBytes(), createDigest(plain, salt).getBytes());
	}
}
