/*
 * Checks that only an administrator may save an IP range. Once 127.0.0.* is saved, a fresh user
 * with no question reaches the protected page from the test machine and gets a "/.cert" cookie.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.zenrilio.service.SecurityService;

import org.junit.BeforeClass;
import org.junit.Test;

/** A trusted IP range lets every machine in it in: a class of its own, as it holds for the JVM. */
public class IpRangeTest extends WebTest {

	@BeforeClass
	public static void start() throws Exception {
		startExample();
	}

	@Test
	public void aMachineInATrustedRangeGetsASuperCertificate() throws Exception {
		Browser bob = new Browser();
		bob.certify("bob", "bob-secret", "blue", true);
		// bob is certified but not an administrator, so the save is refused.
		assertTrue(bob.post("/cr/ip/saveIpRange", "range", "127.0.0.*").contains("Access denied"));
		// Before the range is saved, a user without a question is refused.
		assertTrue(new Browser().signIn(newUser("pw", null), "pw").contains("You have no access"));
		assertFalse(SecurityService.checkIPrange("10.1.1.*", "10.111.1.5"));

		Browser admin = admin();
		assertTrue(admin.post("/cr/ip/saveIpRange", "range", "127.0.0.*").contains("<p>127.0.0.*</p>"));
		assertTrue(admin.get("/cr/ip/show").contains("<p>127.0.0.*</p>"));
		Browser b = new Browser();
		assertTrue(b.signIn(newUser("pw", null), "pw").contains("Protected page"));
		assertTrue(b.cookies().containsKey("/.cert"));
	}
}
