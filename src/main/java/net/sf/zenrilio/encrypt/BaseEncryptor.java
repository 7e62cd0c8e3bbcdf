/*
 * Shared base for the RSA sender and receiver sides: it turns objects into bytes and back with
 * Java serialization, rebuilds keys from base64 text, files or raw encodings, and runs a cipher
 * over data in fixed-size chunks. Key loading goes through the loadKey overloads, which all end in
 * the byte-array form, and the resulting key is passed with encMethod to the static cipher helper.
 * Failures in key building or ciphering are rethrown as the unchecked EncryptionException.
 */
package net.sf.zenrilio.encrypt;

import cryptix.jce.provider.CryptixCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public abstract class BaseEncryptor implements Serializable {

	/**
	 * MIME codecs: the decoder skips line breaks and other non-alphabet characters, so wrapped key
	 * text decodes, and the encoder wraps its output lines at 76 characters.
	 */
	protected static final transient Base64.Encoder base64enc = Base64.getMimeEncoder();
	protected static final transient Base64.Decoder base64dec = Base64.getMimeDecoder();
	/**
	 * Built lazily by loadKey(byte[]); being transient, it is null again after deserialization and
	 * is rebuilt on the next key load.
	 */
	private transient KeyFactory keyFactory = null;

	static {
		// we are using Cryptix as our crypto provider
		Security.addProvider(new CryptixCrypto());
	}

	/**
	 * The default encryption method name for the resulting KeyPairs RSA -
	 * stands for Rivest Shamir Adleman
	 */
	protected static String defaultEnc = "RSA/ECB/PKCS#1";
	protected static String keyPairMethod = "RSA";
	/**
	 * Encryption method to use - defaults to the static defaultEnc field
	 */
	protected String encMethod = defaultEnc;
	// how many bytes to process in one batch
	protected static int ENCRYPT_BYTES = 62;
	protected static int DECRYPT_BYTES = 128; // (1024 bits + 7)/8 = 128 bytes

	protected byte[] serialize(Serializable s) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(s);
		os.flush();
		bos.flush();
		return bos.toByteArray();
	}

	protected Serializable deserialize(byte[] bytes)
			throws ClassNotFoundException, IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream is = new ObjectInputStream(bis);
		Object out = is.readObject();
		bis.close();
		is.close();
		return (Serializable) out;
	}

	/**
	 * Splits the input into chunkSize pieces and runs doFinal on each, concatenating the outputs;
	 * e.g. 130 bytes with chunkSize 62 gives pieces of 62, 62 and 6, and with a 1024-bit RSA key
	 * each piece yields a 128-byte block, 384 bytes in all. Empty input yields an empty array.
	 */
	protected static byte[] cipher(String encMethod, int mode, Key key,
			byte[] input, int chunkSize) {
		try {
			Cipher cipher = Cipher.getInstance(encMethod);
			cipher.init(mode, key);
			ByteArrayInputStream is = new ByteArrayInputStream(input);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte chunk[] = new byte[chunkSize];
			int readBytes = 0;
			while ((readBytes = is.read(chunk)) > 0) {
				bos.write(cipher.doFinal(chunk, 0, readBytes));
			}
			return bos.toByteArray();
		} catch (Throwable e) {
			// Every Throwable, Errors included, is wrapped, so callers only ever see
			// EncryptionException from this method.
			throw new EncryptionException("cipher call failed: ", e);
		}
	}

	protected Key loadKey(InputStream is, boolean isPublicKey)
			throws IOException {
		try {
			// The stream is closed in the finally block and close errors are swallowed, so the key
			// or the original exception is what reaches the caller.
			return loadKey(base64dec.decode(is.readAllBytes()), isPublicKey);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Throwable t) {
			}
		}
	}

	protected Key loadKey(File file, boolean isPublicKey)
			throws FileNotFoundException, IOException {
		return loadKey(new FileInputStream(file), isPublicKey);
	}

	protected Key loadKey(byte[] key, boolean isPublicKey) {

		try {
			if (keyFactory == null) {
				try {
					keyFactory = KeyFactory.getInstance(keyPairMethod);
				} catch (NoSuchAlgorithmException e) {
					throw new EncryptionException("encryption method ("
							+ encMethod + ") set failed: ", e);
				}
			}

			// Public keys must be X.509 SubjectPublicKeyInfo bytes, private keys PKCS#8 bytes.
			if (isPublicKey) {
				return keyFactory.generatePublic(new X509EncodedKeySpec(key));
			} else {
				return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key));
			}

		} catch (InvalidKeySpecException e) {
			throw new EncryptionException("setPartnerPublicKeyFromBinary failed: ", e);
		}
	}

	public static class EncryptionException extends RuntimeException {
		private static final long serialVersionUID = 8393045341363254691L;

		public EncryptionException(String msg) {
			super(msg);
		}

		public EncryptionException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}
}
