/*
 * Stores a default policy with a default answer, then runs the example in mock mode, where the
 * password equals the user name. A user without a question must give the full default answer to
 * certify; a certificate is then stored for the machine cookie, and a new session signs straight
 * in.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.service.SecurityDAOMemory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mock mode with the mock sign-in (the password is the user name) and a default answer in the
 * default policy.
 */
public class MockModeTest extends WebTest {

	@BeforeClass
	public static void start() throws Exception {
		Policy p = Policy.REMOTE_ACCESS.copy();
		p.setId("default");
		p.setDefaultAnswer("open sesame");
		// The policy is stored before the server starts.
		new SecurityDAOMemory().storePolicy(p);
		startExample("cr.mock", "true", "cr.auth", "net.sf.zenrilio.identity.MockIDStore");
	}

	@Test
	public void aUserWithoutQuestionCertifiesWithTheDefaultAnswer() throws Exception {
		Browser b = new Browser();
		assertTrue(b.signIn("zoe", "zoe").contains("Default answer"));
		assertTrue(b.post("/cr/cert/zoe/?act=answer", "answer", "sesame").contains("Wrong answer"));
		assertTrue(b.post("/cr/cert/zoe/?act=answer", "answer", "open sesame").contains("Protected page"));
		assertNotNull(new SecurityDAOMemory().loadCertByUserIDandMachineID("zoe", b.cookies().get("/.machine")));
		// Only JSESSIONID is dropped; the machine and certificate cookies stay, so the second
		// sign-in goes through on the stored certificate.
		b.newSession();
		assertTrue(b.signIn("zoe", "zoe").contains("Protected page"));
	}
}
