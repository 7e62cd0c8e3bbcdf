/*
 * Provides static RSA and SHA-1 helpers over one Sender that is built from a key file when the
 * class loads; a load failure is only logged. The sha family chains single digests, some with a
 * one-byte salt. HashPlenty combines these chains into the expensive per-box hash that the matrix
 * code stores and later recomputes.
 */
package net.sf.zenrilio.matrix;

import java.io.IOException;

import net.sf.zenrilio.encrypt.SHA;
import net.sf.zenrilio.encrypt.Sender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncryptionUtil {

	private static Log log = LogFactory.getLog(EncryptionUtil.class);
	
	static Sender sender;
	static {
		try {
			sender = new Sender("public.key");
		} catch (IOException e) {
			log.warn(e);
		}
	}
	
	public static String rsa(String data) {
		return rsa2str(data);
	}
	
	public static String rsa5(String data) {
		// Feeds the Base64 text of each encryption into the next one, five times.
		return rsa(rsa(rsa(rsa(rsa(data)))));
	}
	
	public static String rsa2str(String data) {
		return sender.encryptToBase64(data.getBytes());
	}

	public static String rsa2str(byte[] data) {
		return sender.encryptToBase64(data);
	}
	
	public static byte[] rsa2bytes(byte[] data) {
		return sender.encryptToBinary(data);
	}
	
	public static byte[] rsa2bytes(String data) {
		return sender.encryptToBinary(data);
	}

	public static String sha(String data) {
		return SHA.SHA1.createDigest(data);
	}
	
	public static String sha10(String data) {
		return sha(sha(sha(sha(sha(sha(sha(sha(sha(data)))))))));
	}
	
	/**
	 * Runs nine sha10 calls of nine sha steps each, so 81 digests are applied in sequence.
	 */
	public static String sha100(String data) {
		return sha10(sha10(sha10(sha10(sha10(sha10(sha10(sha10(sha10(data)))))))));
	}
	
	public static String sha10(String data, int salt) {
		return sha(sha(sha(sha(sha(sha(sha(sha(sha(data, salt), salt), salt), salt), salt), salt), salt), salt), salt);
	}

	public static String sha(String data, int salt) {
		// Only the low eight bits of salt reach the digest, so salts 1 and 257 give the same hash.
		return SHA.SHA1.createDigest(data, new byte[]{(byte)salt});
	}
	
	public static String sha(byte[] data) {
		return SHA.SHA1.createDigest(new String(data));
	}
	
	public static class HashPlenty implements MatrixSettings.HashingMethod {
		public String hash(String user, int salt, int value) {
			// Mixes a digest of user and value with one of user, salt and value, then keeps the
			// first 27 characters; identical inputs give identical text, which lets verification
			// recompute the hash and compare it.
			return sha100(
						sha100(
							sha10(user+value, salt)
						)
						+
						sha10(user+sha10(""+salt+value, salt), salt)
					).substring(0, 27);
		}
	}
	
	public static void main(String[] args) {
		int times = 10;
		long start = System.currentTimeMillis();
		for(int i = 0; i < times; i ++) System.out.println(new HashPlenty().hash("asdasd", 31, 31));
		// Prints the average number of milliseconds per hash over the ten runs.
		System.out.println((System.currentTimeMillis()-start)/times);
	}
	
}
