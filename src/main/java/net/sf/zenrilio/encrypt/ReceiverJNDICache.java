/*
 * Looks up Receiver objects by name in a JNDI naming service, keeping them under a fixed
 * subcontext of the root context and creating both the subcontext and a missing receiver on first
 * request. The root context comes from one of three constructors; the subcontext is resolved
 * lazily and cached for later calls.
 */
package net.sf.zenrilio.encrypt;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ReceiverJNDICache {

	private Context rootCtx = null;
	private Context keysCtx = null;
	private static String KEYS_CONTEXT = "thor_securetrans_keys";
	private String encryptionMethod = "RSA";

	public void setDefaultEncryptionMethod(String m) {
		encryptionMethod = m;
	}

	public ReceiverJNDICache() {
		try {
			rootCtx = new InitialContext();
		} catch (NamingException e) {
			throw new RuntimeException("Exception occured while creating "
					+ "connection to default initial context", e);
		}
	}

	public ReceiverJNDICache(String iiopAddress) {
		try {
			InitialContext ctx1 = new InitialContext();
			// Reuses the default context's environment and only swaps the provider URL, so other
			// settings such as the context factory carry over.
			Hashtable ht = ctx1.getEnvironment();
			ctx1.close();
			// create a similar environment
			ht.put(Context.PROVIDER_URL, iiopAddress);
			rootCtx = new InitialContext(ht);
		} catch (NamingException e) {
			throw new RuntimeException("Exception occured while creating "
					+ "connection to JNDI context (" + iiopAddress + ")", e);
		}
	}

	public ReceiverJNDICache(Hashtable settings) {

		try {
			rootCtx = new InitialContext(settings);
		} catch (NamingException e) {
			throw new RuntimeException("Exception occured while creating "
					+ "connection to JNDI context (" + settings.toString()
					+ ")", e);
		}
	}

	public Receiver getReceiverByName(String name) throws NamingException {
		checkForKeysContext();
		return getReceiverByContextAndName(keysCtx, name);
	}

	public Receiver getReceiverByContextAndName(Context c, String name)
			throws NamingException {
		Receiver receiver = null;
		try {
			receiver = (Receiver) c.lookup(name);
		} catch (NameNotFoundException e) {
			receiver = new Receiver(encryptionMethod);
			try {
				c.bind(name, receiver);
			} catch (NameAlreadyBoundException e1) {
				receiver = (Receiver) c.lookup(name);
			}
		}
		return receiver;
	}

	private void checkForKeysContext() throws NamingException {
		if (keysCtx == null) {
			try {
				keysCtx = (Context) rootCtx.lookup(KEYS_CONTEXT);
			} catch (NameNotFoundException e) {
				keysCtx = rootCtx.createSubcontext(KEYS_CONTEXT);
			}
		}
	}
}
