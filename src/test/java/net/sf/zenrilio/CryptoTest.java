/*
 * Unit tests for the encryption helpers: public-key round trips between Sender and Receiver across
 * files, streams, binary and base64, a JNDI cache of receivers, plain SHA digests checked against
 * MessageDigest, and salted SSHA digests.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import net.sf.zenrilio.encrypt.BaseEncryptor.EncryptionException;
import net.sf.zenrilio.encrypt.Receiver;
import net.sf.zenrilio.encrypt.ReceiverJNDICache;
import net.sf.zenrilio.encrypt.SHA;
import net.sf.zenrilio.encrypt.SSHA;
import net.sf.zenrilio.encrypt.Sender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keysWrittenByReceiversMainRoundTripThroughFilesStreamsAndBase64() throws Exception {
		File pub = new File(folder.getRoot(), "public.key");
		File priv = new File(folder.getRoot(), "private.key");
		// Receiver's main writes a key pair to the two paths given, the public key first, as the
		// later Sender(pub) calls show.
		Receiver.main(new String[] { pub.getPath(), priv.getPath() });
		Receiver fromFiles = new Receiver(pub, priv);
		Receiver fromStreams = new Receiver(new FileInputStream(pub), new FileInputStream(priv));
		// 'many chunks ' is 12 characters, so the text is 480 characters long.
		String text = "many chunks ".repeat(40);
		byte[] bytes = text.getBytes();

		// Across the four assertions each way of loading keys meets base64 or binary output, for
		// both objects and raw bytes.
		assertEquals(text, fromFiles.decryptFromBase64ToObject(new Sender(pub).encryptToBase64(text)));
		assertArrayEquals(bytes, fromStreams.decryptFromBinary(new Sender(new FileInputStream(pub)).encryptToBinary(bytes)));
		Sender byKey = new Sender();
		// A Sender built with no arguments takes the partner key from the receiver's base64 public
		// key.
		byKey.setPartnerPublicKeyFromBase64(fromFiles.getPublicKeyInBase64());
		assertEquals(text, fromStreams.decryptFromBinaryToObject(byKey.encryptToBinary(text)));
		assertArrayEquals(bytes, fromFiles.decryptFromBase64(byKey.encryptToBase64(bytes)));
	}

	@Test
	public void aSenderWithoutPartnerKeyRefuses() {
		assertThrows(EncryptionException.class, () -> new Sender().encryptToBase64("text".getBytes()));
	}

	@Test
	public void testMainRoundTripsAShortAndALongText() throws Exception {
		String out = MainsTest.run(net.sf.zenrilio.encrypt.Test.class);
		assertTrue(out, out.contains("\nhello world!\n"));
		// The output must hold the short text on a line of its own and end with the long one: 48
		// copies of 'hello world! ' with the last space trimmed, 623 characters.
		assertTrue(out.endsWith("\n" + "hello world! ".repeat(48).trim()));
	}

	@Test
	public void theJndiCacheBindsOneReceiverPerName() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		// With org.osjava.sj.jndi.shared set, the fresh InitialContext below is expected to see
		// what the cache bound in memory.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		env.put("org.osjava.sj.jndi.shared", "true");
		ReceiverJNDICache cache = new ReceiverJNDICache(env);
		Receiver partner = cache.getReceiverByName("partner");
		assertSame(partner, cache.getReceiverByName("partner"));
		// Receivers are bound by name under the thor_securetrans_keys subcontext.
		assertSame(partner, ((Context) new InitialContext(env).lookup("thor_securetrans_keys")).lookup("partner"));
		assertNotSame(partner, cache.getReceiverByName("other"));
	}

	@Test
	public void shaDigests() throws Exception {
		byte[] suffix = { 1, -2, 3 };
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		assertEquals(WebTest.sha256("abc".getBytes()), SHA.SHA2.createDigestHex("abc"));
		assertEquals(WebTest.sha256("abc".getBytes(), suffix), SHA.SHA2.createDigestHex("abc", suffix));
		assertEquals(Base64.getEncoder().encodeToString(sha256.digest("abc".getBytes())), SHA.SHA2.createDigest("abc"));
		sha256.update("abc".getBytes());
		assertEquals(Base64.getEncoder().encodeToString(sha256.digest(suffix)), SHA.SHA2.createDigest("abc", suffix));

		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("abc".getBytes());
		// For SHA-1 the test only checks that the hex output begins with the plain SHA-1 hex of
		// 'abc'.
		assertTrue(SHA.SHA1.createDigestHex("abc").startsWith(SHA.toHexString(sha1)));
		assertFalse(SHA.SHA1.createDigestHex("abc").equals(SHA.SHA2.createDigestHex("abc")));
	}

	@Test
	public void saltedDigestsCheckAgainstTheirOwnTextOnly() {
		String digest = SSHA.getInstance().createDigest("secret");
		assertTrue(digest.startsWith("{"));
		assertTrue(SSHA.getInstance().checkDigest(digest, "secret"));
		assertFalse(SSHA.getInstance().checkDigest(digest, "Secret"));
		// Each createDigest draws a new salt, so two digests of the same text differ while both
		// still check.
		assertNotEquals(digest, SSHA.getInstance().createDigest("secret"));
	}
}
