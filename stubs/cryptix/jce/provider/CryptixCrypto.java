package cryptix.jce.provider;

import java.security.Provider;

/**
 * Stand-in for the Cryptix JCE provider, which no registry serves. Its one entry maps the cipher
 * name that BaseEncryptor asks for, RSA/ECB/PKCS#1, to Bouncy Castle's RSA cipher with PKCS#1
 * v1.5 padding.
 */
public class CryptixCrypto extends Provider {

	private static final long serialVersionUID = 1L;

	public CryptixCrypto() {
		super("CryptixCrypto", "1.0", "Stand-in: RSA/ECB/PKCS#1 through Bouncy Castle");
		put("Cipher.RSA/ECB/PKCS#1", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
	}
}
