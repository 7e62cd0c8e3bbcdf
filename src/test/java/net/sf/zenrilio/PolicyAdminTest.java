/*
 * Checks, as the example's administrator, that policies are listed, created from a standard level,
 * validated and saved, and that editing the default policy changes who may certify. It also checks
 * that a non-administrator is refused. save rebuilds the whole form from the page's input tags, so
 * each post carries every field, with only the named ones changed.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.zenrilio.dto.Policy;

import org.junit.BeforeClass;
import org.junit.Test;

public class PolicyAdminTest extends WebTest {

	@BeforeClass
	public static void start() throws Exception {
		startExample();
	}

	/** Sends the policy form on the page as a browser would, with some fields changed. */
	private static String save(Browser admin, String form, String... changes) throws Exception {
		List<String> fields = new ArrayList<String>();
		// Group 1 is the input type and group 2 the name; group 3 is set only when a value or
		// "checked" follows, with the value itself in group 4.
		Matcher m = Pattern.compile("<input type='(\\w+)' name='(\\w+)'( value='([^']*)'| checked)?").matcher(form);
		while (m.find()) {
			// Unchecked checkboxes are left out and checked ones send "on", as a browser does.
			if (!m.group(1).equals("checkbox") || m.group(3) != null) {
				fields.add(m.group(2));
				fields.add(m.group(1).equals("checkbox") ? "on" : m.group(4));
			}
		}
		for (int i = 0; i < changes.length; i += 2) {
			// Changes are name, value pairs; each overwrites the entry after that field's name,
			// e.g. ("priority", "2") sets the value following "priority".
			fields.set(fields.indexOf(changes[i]) + 1, changes[i + 1]);
		}
		return admin.post("/cr/policy/save", fields.toArray(new String[0]));
	}

	@Test
	public void anAdministratorMakesAPolicyForAUserFromAStandardLevel() throws Exception {
		Browser admin = admin();
		String list = admin.get("/cr/policy/show");
		assertTrue(list.contains("edit?id=default") && list.contains("edit?id=alice-admin"));
		String user = newUser("pw", "green");
		String form = admin.post("/cr/policy/create", "level", "RESTRICTIVE");
		// A non-numeric priority is rejected; the next sign-in still shows the user's question, so
		// nothing was saved.
		assertTrue(save(admin, form, "userID", user, "priority", "high").contains("must be a whole number"));
		assertTrue(new Browser().signIn(user, "pw").contains("Question of " + user));
		assertTrue(save(admin, form, "userID", user, "priority", "2").contains("Policy saved."));
		// Once the RESTRICTIVE-based policy for the user is saved, sign-in is refused.
		assertTrue(new Browser().signIn(user, "pw").contains("You have no access"));
		// Saving for a user leaves the standard level itself without a user.
		assertNull(Policy.RESTRICTIVE.getUserID());
	}

	@Test
	public void anAdministratorEditsTheDefaultPolicy() throws Exception {
		Browser admin = admin();
		String form = admin.get("/cr/policy/edit?id=default");
		String user = newUser("pw", "green");
		save(admin, form, "ipFilter", "10.*");
		try {
			Browser b = new Browser();
			b.signIn(user, "pw");
			assertTrue(b.post("/cr/cert/" + user + "/?act=answer", "answer", "green").contains("You have no access"));
		} finally {
			// Resaving the form as first loaded restores the default policy for later tests on the
			// same server.
			save(admin, form);
		}
		assertTrue(new Browser().certify(user, "pw", "green", true).contains("Protected page"));
	}

	@Test
	public void othersAreRefused() throws Exception {
		Browser bob = new Browser();
		bob.certify("bob", "bob-secret", "blue", true);
		assertTrue(bob.get("/cr/policy/show").contains("Access denied"));
		// The save itself is refused, not only the list.
		assertTrue(bob.post("/cr/policy/save", "id", "default", "ipFilter", "10.*").contains("Access denied"));
	}
}
