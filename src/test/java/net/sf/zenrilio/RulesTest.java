/*
 * Tests the lockout rule language and failure counting without a server. failure builds failures
 * for user eve with a chosen action and time. A FailureManager holding a registered rule counts
 * them, and its BanManager's checkUser throws BannedException once the count is reached. The last
 * test lists texts for which the parser must return null.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import net.sf.zenrilio.ban.BannedException;
import net.sf.zenrilio.bdl.LockoutRuleParser;
import net.sf.zenrilio.failure.Failure;
import net.sf.zenrilio.failure.FailureManager;
import net.sf.zenrilio.failure.Rule;

import org.junit.Test;

/** Lockout rules: their language, the failures they count and the bans they set. */
public class RulesTest {

	private static Failure failure(String action, long time) {
		// Only the action and time vary; the user is always eve and the address 10.0.0.1.
		return new Failure(action, null, "10.0.0.1", "eve", null, null, action, null, time);
	}

	@Test
	public void aParsedRuleBansAfterItsCountOfItsFailures() throws Exception {
		Rule[] rules = LockoutRuleParser.parseBanDefinitions(
				"on 3 login-failures from user within 10 minutes block login by user for 1 hour, 30 minutes;");
		assertEquals(1, rules.length);
		// a failure word without an action prefix stands for any action
		assertEquals(1, LockoutRuleParser.parseBanDefinitions("ON 3 loginfailures LOCKOUT user;").length);
		FailureManager mgr = new FailureManager();
		mgr.register(rules[0]);
		long now = System.currentTimeMillis();
		// A certify failure does not count toward a login-failures rule.
		mgr.recordFailure(failure("certify", now));
		mgr.recordFailure(failure("login", now - 1));
		mgr.recordFailure(failure("login", now - 2));
		// Only two login failures so far, so no ban yet.
		mgr.getBanManager().checkUser("eve", "login");
		mgr.recordFailure(failure("login", now - 3));
		// The third login failure reaches the count, but the ban blocks only login, so certify
		// still passes.
		mgr.getBanManager().checkUser("eve", "certify");
		BannedException e = assertThrows(BannedException.class, () -> mgr.getBanManager().checkUser("eve", "login"));
		// 1 hour plus 30 minutes gives the 90 minutes in the ban text.
		assertEquals("user eve banned for 90 mins", e.getBanDetails().getInfo());
	}

	@Test
	public void failuresOfTheSameMillisecondAllCount() throws Exception {
		FailureManager mgr = new FailureManager();
		mgr.register(LockoutRuleParser.parseBanDefinitions("ON 3 failures LOCKOUT user;")[0]);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			// Three failures with the same timestamp must each count, not merge into one.
			mgr.recordFailure(failure("login", now));
		}
		assertThrows(BannedException.class, () -> mgr.getBanManager().checkUser("eve", "login"));
	}

	@Test
	public void badTextParsesToNothing() {
		// In order: an unknown action prefix, an unknown source in the second of two rules, an
		// unknown block target, mixed-case "On" (though all-lower "on" and all-upper "ON" parse),
		// a "$" in place of ";", and no ON clause.
		String[] bad = { "ON 3 foo-failures FROM user LOCKOUT user;",
				"ON 3 login-failures FROM user LOCKOUT user; ON 3 login-failures FROM planet LOCKOUT user;",
				"ON 3 login-failures BLOCK reading BY user;", "On 3 failures LOCKOUT user;",
				"ON 3 login-failures LOCKOUT user $", "LOCKOUT user" };
		for (String text : bad) {
			assertNull(text, LockoutRuleParser.parseBanDefinitions(text));
		}
	}
}
