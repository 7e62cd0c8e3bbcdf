/*
 * Integration tests that drive the example web application through the Browser helper, which keeps
 * cookies and reports the URL it ended on. They cover sign-in, machine certification by question,
 * bans and their removal, super certificates, cookie clearing, and account, question and policy
 * administration.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.service.RolesProviderHibImpl;
import net.sf.zenrilio.service.SecurityService;
import net.sf.zenrilio.servlet.CRManagerImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example as it ships: accounts, certificates and the rest in the database, machines
 * certified by security question.
 */
public class ExampleTest extends WebTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the example once for the whole class, passing cr.rolesProvider and default.
		startExample("cr.rolesProvider", "default");
	}

	@Test
	public void aFirstRequestIdentifiesTheMachineAndAsksToSignIn() throws Exception {
		Browser b = new Browser();
		String page = b.get("/index.html");
		assertTrue(b.url, b.url.contains("/cr/auth/show"));
		assertTrue(page.contains("Sign in"));
		// Even before sign-in the machine gets a cookie, keyed '/.machine' in cookies().
		assertTrue(b.cookies().containsKey("/.machine"));
		assertTrue(new Browser().get("/logout-jsp").contains("Sign in"));
	}

	@Test
	public void signInTakesTheRightPasswordOnly() throws Exception {
		// newUser takes a password and a security answer; with a null answer the user has no
		// question, which later tests rely on.
		String user = newUser("pw", "green");
		Browser b = new Browser();
		assertTrue(b.signIn(user, "wrong").contains("Invalid username or password."));
		// An unknown user gets the same message as a wrong password.
		assertTrue(b.signIn("nobody", "pw").contains("Invalid username or password."));
		String page = b.signIn(user, "pw");
		// A right password on an uncertified machine leads to the certification page under
		// /cr/cert/ and the user name.
		assertTrue(b.url, b.url.contains("/cr/cert/" + user + "/"));
		assertTrue(page.contains("Question of " + user));
	}

	@Test
	public void signOut() throws Exception {
		String user = newUser("pw", "green");
		Browser b = new Browser();
		assertTrue(b.certify(user, "pw", "green", true).contains("Protected page"));
		assertTrue(b.get("/cr/logout").contains("Sign in"));
		assertTrue(b.get("/index.html").contains("Sign in"));
	}

	@Test
	public void aCertifiedMachineGoesStraightThroughUntilTheCertificateIsCleared() throws Exception {
		String user = newUser("pw", "green");
		Browser b = new Browser();
		// The answer differs in case from the stored 'green' and is still taken.
		String page = b.certify(user, "pw", "Green", true);
		assertTrue(page, page.contains("Protected page"));
		b.newSession();
		// A new session keeps the cookies, so the certificate lets the user through right after
		// signing in.
		assertTrue(b.signIn(user, "pw").contains("Protected page"));
		b.get("/cr/cert/?act=clear");
		b.newSession();
		// After act=clear the certificate is gone and the question is asked again.
		assertTrue(b.signIn(user, "pw").contains("Question of " + user));
	}

	@Test
	public void wrongAnswersShowTheQuestionAgainThenBan() throws Exception {
		String user = newUser("pw", "green");
		Browser b = new Browser();
		b.signIn(user, "pw");
		String page = b.post("/cr/cert/" + user + "/?act=answer", "answer", "red");
		assertTrue(page.contains("Wrong answer") && page.contains("Question of " + user));
		// An empty answer counts as a wrong one, and the third wrong answer brings the ban page.
		assertTrue(b.post("/cr/cert/" + user + "/?act=answer", "answer", "").contains("Wrong answer"));
		assertTrue(b.post("/cr/cert/" + user + "/?act=answer", "answer", "red").contains("Access is blocked"));
	}

	@Test
	public void aUserCertificateServesItsUserAndAMachineCertificateEveryUser() throws Exception {
		String ann = newUser("pw", "one");
		String ben = newUser("pw", "two");
		String cyd = newUser("pw", null);
		Browser b = new Browser();
		assertTrue(b.certify(ann, "pw", "one", true).contains("Protected page"));
		b.get("/cr/logout");
		assertTrue(b.signIn(ben, "pw").contains("Question of " + ben));
		// This post sends no userSpecific field, so NoCertController certifies with userSpecific
		// false and the certificate serves every user of this browser; cyd, who has no question,
		// then gets straight through.
		assertTrue(b.post("/cr/cert/" + ben + "/?act=answer", "answer", "two").contains("Protected page"));
		b.get("/cr/logout");
		assertTrue(b.signIn(cyd, "pw").contains("Protected page"));
	}

	@Test
	public void aUserWithoutQuestionHasNoAccessWithoutADefaultAnswer() throws Exception {
		String page = new Browser().signIn(newUser("pw", null), "pw");
		// With no question and no default answer, certification is refused and the page offers the
		// logout link.
		assertTrue(page, page.contains("You have no access to this application from this computer."));
		assertTrue(page.contains("href='/logout.jsp'"));
	}

	@Test
	public void usersSetTheirQuestionAndAdministratorsAnybodys() throws Exception {
		String user = newUser("pw", "green");
		String other = newUser("pw", "green");
		Browser b = new Browser();
		b.certify(user, "pw", "green", true);
		assertTrue(b.post("/cr/quest/save", "question", "", "answer", "oak").contains("Please enter both"));
		// This browser's user is no administrator, so the userID field is ignored and the question
		// is set for user himself, as the next line shows; other keeps his old question.
		b.post("/cr/quest/save", "question", "Favourite tree?", "answer", "Oak", "userID", other);
		assertTrue(b.get("/cr/quest/show").contains("Your security question: Favourite tree?"));
		Browser newMachine = new Browser();
		assertTrue(newMachine.signIn(user, "pw").contains("Favourite tree?"));
		assertTrue(newMachine.post("/cr/cert/" + user + "/?act=answer", "answer", "Oak").contains("Protected page"));
		assertTrue(new Browser().signIn(other, "pw").contains("Question of " + other));

		// The admin() browser's userID field does set other's question.
		admin().post("/cr/quest/save", "question", "Set by the administrator?", "answer", "yes", "userID", other);
		assertTrue(new Browser().signIn(other, "pw").contains("Set by the administrator?"));
	}

	@Test
	public void threeFailedSignInsBanUntilTheBanIsRemoved() throws Exception {
		String user = newUser("pw", "green");
		Browser b = new Browser();
		b.signIn(user, "bad");
		b.signIn(user, "bad");
		// The third failed sign-in brings the ban, which then holds for the user from any browser.
		assertTrue(b.signIn(user, "bad").contains("Access is blocked"));
		assertTrue(new Browser().signIn(user, "pw").contains("Access is blocked"));

		Browser notAdmin = new Browser();
		notAdmin.certify(newUser("pw", "green"), "pw", "green", true);
		assertTrue(notAdmin.get("/cr/banremover/show").contains("Access denied"));
		Browser admin = admin();
		assertTrue(admin.get("/cr/banremover/show").contains("user " + user + " banned for 15 mins"));
		// Posting a field named 'user.' plus the name removes that ban, after which the user is
		// asked his question again.
		assertFalse(admin.post("/cr/banremover/remove", "user." + user, "on").contains("user " + user));
		assertTrue(new Browser().signIn(user, "pw").contains("Question of " + user));
	}

	@Test
	public void aSuperCertificateLetsEveryUserOfItsBrowserThrough() throws Exception {
		String page = admin().post("/cr/supercert", "c", "1", "policy", "default");
		// The super certificate id appears in a paragraph as 36 hex digits and dashes.
		Matcher m = Pattern.compile("<p>([-0-9a-f]{36})</p>").matcher(page);
		assertTrue(page, m.find());
		String user = newUser("pw", "green");
		Browser b = new Browser();
		b.certify(user, "pw", "green", true);
		assertTrue(b.get("/cr/cert/" + user + "/?act=super&id=no-such-id").contains("Not found."));
		assertTrue(b.get("/cr/cert/" + user + "/?act=super&id=" + m.group(1)).contains("Super certificate set."));
		b.get("/cr/logout");
		// With the super certificate set in this browser, even a new user without a question gets
		// through.
		assertTrue(b.signIn(newUser("pw", null), "pw").contains("Protected page"));
	}

	@Test
	public void clearRemovesTheCookies() throws Exception {
		Browser b = new Browser();
		b.certify(newUser("pw", "green"), "pw", "green", false);
		assertTrue(b.cookies().containsKey("/.cert"));
		String page = b.get("/cr/clear");
		// The clear page removes cookies through image requests, so the test loads each img source
		// itself, undoing the &amp; escaping.
		Matcher m = Pattern.compile("<img src='([^']*)'").matcher(page);
		while (m.find()) {
			b.get("/cr/" + m.group(1).replace("&amp;", "&"));
		}
		assertFalse(b.cookies().containsKey("/.machine"));
		assertFalse(b.cookies().containsKey("/.cert"));
	}

	@Test
	public void administratorsManageAccounts() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("/cr/auth/admin").contains("bob"));
		assertFalse(admin.post("/cr/auth/doAdmin", "action", "create", "user", "dora").contains("User already exists."));
		// Creating the same account a second time is refused.
		assertTrue(admin.post("/cr/auth/doAdmin", "action", "create", "user", "dora").contains("User already exists."));
		admin.post("/cr/quest/save", "question", "Dora's question", "answer", "d", "userID", "dora");
		Matcher m = Pattern.compile("Temporary password: (\\w{8,})").matcher(admin.post("/cr/auth/doAdmin", "action", "pwd", "user", "dora"));
		assertTrue(m.find());
		// Once shown, the temporary password is no longer given: showPassword now prints null.
		assertTrue(admin.get("/cr/auth/showPassword").contains("Temporary password: null"));
		String pwd = m.group(1);
		assertTrue(new Browser().signIn("dora", pwd).contains("Dora's question"));

		// Each pair disables or locks dora, checks that sign-in is refused, then undoes it and
		// checks that her question is back.
		String[][] refusals = { { "disable", "enable" }, { "lock", "unlock" } };
		for (String[] pair : refusals) {
			admin.post("/cr/auth/doAdmin", "action", pair[0], "user", "dora");
			assertTrue(pair[0], new Browser().signIn("dora", pwd).contains("Access denied."));
			admin.post("/cr/auth/doAdmin", "action", pair[1], "user", "dora");
			assertTrue(pair[1], new Browser().signIn("dora", pwd).contains("Dora's question"));
		}
	}

	@Test
	public void anInvalidatedCertificateIsAskedForAgain() throws Exception {
		String user = newUser("pw", "green");
		Browser b = new Browser();
		b.certify(user, "pw", "green", true);
		// The certificate is invalidated straight through the shared SecurityService, keyed by the
		// machine cookie's value.
		CRManagerImpl.securityService.invalidateCert(user, b.cookies().get("/.machine"));
		b.newSession();
		assertTrue(b.signIn(user, "pw").contains("Question of " + user));
	}

	@Test
	public void aPolicyOfARoleAppliesToItsUsersHighestPriorityFirst() throws Exception {
		String user = newUser("pw", "green");
		new RolesProviderHibImpl().setUserInRoles(user, new String[] { "staff", "auditors" });
		SecurityService service = CRManagerImpl.securityService;
		Policy low = Policy.ADMIN.copy();
		low.setRole("staff");
		low.setPriority(1);
		service.store.storePolicy(low);
		Policy high = Policy.RESTRICTIVE.copy();
		high.setRole("auditors");
		high.setPriority(5);
		service.store.storePolicy(high);
		// Both roles match, and the auditors policy with priority 5 wins over the staff policy
		// with 1, so sign-in ends on the no-access page.
		assertEquals(high.getId(), service.getPolicyByUser(user).getId());
		assertTrue(new Browser().signIn(user, "pw").contains("You have no access"));
	}
}
