/*
 * Round-trips two strings through Sender and Receiver and prints each base64 ciphertext and
 * decrypted result.
 */
package net.sf.zenrilio.encrypt;

public class Test {

	public static void main(String args[]) {
		String test1 = "hello world!";
		String test2 = "hello world! hello world! hello world! hello world! "
				+ "hello world! hello world! ";
		// Three doublings take test2 from 78 to 624 characters, so its serialized form spans many
		// 62-byte encryption chunks.
		test2 = test2 + test2;
		test2 = test2 + test2;
		test2 = test2 + test2;
		try {
			Receiver r = new Receiver("public.key", "private.key");
			Sender s = new Sender("public.key");
			String enc = s.encryptToBase64(test1);
			System.out.println(enc);
			String dec = (String) r.decryptFromBase64ToObject(enc);
			System.out.println(dec);

			enc = s.encryptToBase64(test2);
			System.out.println(enc);
			dec = (String) r.decryptFromBase64ToObject(enc);
			System.out.println(dec);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
