package net.sf.zenrilio.encrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.PublicKey;

import javax.crypto.Cipher;

public final class Sender extends BaseEncryptor {
	
	private static final long serialVersionUID = -5431328562818869116L;
	private PublicKey partnerPublicKey = null;

	public Sender() {

	}

	public void setEncryptionMethod(String em) {
		this.encMethod = em;
	}

	/**
	 * loads the partners public key as a base64 String that can be found in
	 * the classpath.
	 * 
	 * @param publicKeyResource
	 *            the public key encoded into a base64 string (and stored in the
	 *            classpath of this application)
	 * @throws IOException 
	 */
	public Sender(String publicKeyResource) throws IOException {
		this.partnerPublicKey = (PublicKey) loadKey(Thread.currentThread().getContextClassLoader().getResourceAsStream(publicKeyResource),true);
	}
	
	public Sender(String encryptionMethod, String resource) {
		this.encMethod = encryptionMethod;
	}
	
	
	/**
	 * loads the partners public key as a base64 String from a stream that
	 * is probably from the classpath. call
	 * Thread.currentThread().getContextClassLoader().getResourceAsStream(<file>)
	 * 
	 * @param publicKey
	 *            the public key as an InputStream (text and encoded in base64)
	 * @throws IOException 
	 */
	public Sender(InputStream publicKey) throws IOException {
		this.encMethod = defaultEnc;
		this.partnerPublicKey = (PublicKey) loadKey(publicKey, true);
	}
	
	/**
	 * loads the partners public key as a base64 String from a file
	 * 
	 * @param publicKey
	 *            the public key as a file (probably text and encoded in base64)
	 * @throws FileNotFoundException
	 * @throws IOException 
	 */
	public Sender(File publicKey) throws FileNotFoundException, IOException {
		this.encMethod = defaultEnc;
		this.partnerPublicKey = (PublicKey) loadKey(publicKey, true);
	}
	
	/**
	 * Take a byte array, encrypt it and return it to you as a base64 String.
	 * 
	 * @param data
	 *            the bytes you wish to encrypt
	 * @return a string representation (base64) of your data that has been
	 *         encrypted
	 * @throws EncryptionException
	 *             if an known or unknown error occurs
	 * @see #encryptToBinary(byte[])
	 */
	public String encryptToBase64(byte[] data) {
		if (this.partnerPublicKey == null) {
			throw new EncryptionException(
					"The partners public key is not set, please"
							+ " call setPartnerPublicKey* method first");
		}
		byte[] out = cipher(encMethod, Cipher.ENCRYPT_MODE, partnerPublicKey,
				data, ENCRYPT_BYTES);
		return base64enc.encodeToString(out);
	}
	
	/**
	 * Take a byte array, encrypt it and return it in binary form to you
	 * 
	 * @param data
	 *            the bytes you wish to encrypt
	 * @return a byte[] of your data that has been encrypted
	 * @throws EncryptionException
	 *             if an known or unknown error occurs
	 * @see #encryptToBase64(byte[])
	 */
	public byte[] encryptToBinary(byte[] data) {
		if (this.partnerPublicKey == null) {
			throw new EncryptionException(
					"The partners public key is not set, please"
							+ " call setPartnerPublicKey* method first");
		}
		return cipher(encMethod, Cipher.ENCRYPT_MODE, partnerPublicKey, data,
				ENCRYPT_BYTES);
	}

	/**
	 * Take an object, serialize it, encrypt it and return it to you as base 64
	 * 
	 * @param object
	 *            the object you wish to encrypt
	 * @return a string representation (base64) of your object that has been
	 *         encrypted
	 * @throws EncryptionException
	 *             if an known or unknown error occurs
	 * @see #encryptToBinary(Serializable)
	 */
	public String encryptToBase64(Serializable object) {
		if (this.partnerPublicKey == null) {
			throw new EncryptionException(
					"The partners public key is not set, please"
							+ " call setPartnerPublicKey* method first");
		}
		byte[] data = null;
		try {
			data = serialize(object);
		} catch (IOException e) {
			throw new EncryptionException("Object ("
					+ object.getClass().getName() + ") could not be serialized: ",
					e);
		}
		byte[] out = cipher(encMethod, Cipher.ENCRYPT_MODE, partnerPublicKey,
				data, ENCRYPT_BYTES);
		return base64enc.encodeToString(out);
	}
	
	/**
	 * Take an object, serialize it, encrypt it and return it to you as binary
	 * 
	 * @param object
	 *            the object you wish to encrypt
	 * @return a byte array representation of your object that has been encrypted
	 * @throws EncryptionException
	 *             if an known or unknown error occurs
	 * @see #encryptToBase64(Serializable)
	 */
	public byte[] encryptToBinary(Serializable object) {
		if (this.partnerPublicKey == null) {
			throw new EncryptionException(
					"The partners public key is not set, please"
							+ " call setPartnerPublicKey* method first");
		}
		byte[] data = null;
		try {
			data = serialize(object);
		} catch (IOException e) {
			throw new EncryptionException("Object ("
					+ object.getClass().getName() + ") could not be serialized: ",
					e);
		}
		return cipher(encMethod, Cipher.ENCRYPT_MODE, partnerPublicKey, data,
				ENCRYPT_BYTES);
	}

	/**
	 * load the partner public key so that we can encrypt binary back to him.
	 * 
	 * @param partnerPublicKeyEnc
	 *            the public key of your partner encoded in base 64
	 * @throws EncryptionException
	 *             if an known or unknown error occurs
	 */
	public void setPartnerPublicKeyFromBase64(String partnerPublicKeyEnc) {
		setPartnerPublicKeyFromBinary(base64dec.decode(partnerPublicKeyEnc));
	}

	/**
	 * Take a byte[] that represents the public key and set the key as our
	 * partners public key.
	 * 
	 * @param key
	 *            the binary (X509) representation of the partners public key
	 * @throws EncryptionException
	 *             if an known or unknown error occurs
	 */
	public void setPartnerPublicKeyFromBinary(byte[] key) {
		partnerPublicKey = (PublicKey) loadKey(key,true);
	}
}
