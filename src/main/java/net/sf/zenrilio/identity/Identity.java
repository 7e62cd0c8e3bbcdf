package net.sf.zenrilio.identity;

/**
 * An <code>Identity</code> is an entity that requires authentication. For example, a database user.
 */
public interface Identity {

	/**
	 * Returns true if this identity is explicitly disabled. See {@link #isLockedout}
	 * @return True if this user has been (explicity) disabled
	 */
	boolean isDisabled();
	
	/**
	 * @return True if the password of this user has expired
	 */
	boolean isPasswordExpired();

	/**
	 * @return True if the user is not allowed to sign in
	 */
	boolean isLockedout();

	/**
	 * Return the password digest that, hashed with the challenge, is compared to the digest sent by the client.
	 * @return password digest
	 */
	String getPasswordDigest();
	
}
