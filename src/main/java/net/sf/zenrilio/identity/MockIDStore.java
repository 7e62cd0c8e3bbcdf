package net.sf.zenrilio.identity;

/**
 * This <code>IDStore</code> accepts any user whose password is the same as the user name.
 */
public class MockIDStore extends ChallengeIDStore {

	protected Identity getIdentity(String username) {
		return new Id(username);
	}

	static class Id implements Identity {
		String n;
		Id (String n) {
			this.n = n;
		}
		public boolean isDisabled() {
			return false;
		}
		public boolean isLockedout() {
			return false;
		}
		public boolean isPasswordExpired() {
			return false;
		}
		public String getPasswordDigest() {
			return hash(n);
		}
	}
	
}
