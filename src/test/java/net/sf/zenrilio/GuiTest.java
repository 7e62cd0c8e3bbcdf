/*
 * Starts the example once for the class with three GUI settings laid over its configuration, then
 * checks over HTTP that pages show the replacement text, the output of the servlet at
 * /included.jsp and the site title, and that the files path serves only from its folder. Both
 * tests share the server that start sets up, but each uses its own Browser, so no cookies pass
 * between them.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import net.sf.zenrilio.gui.Comp;

import org.junit.BeforeClass;
import org.junit.Test;

/** Page components replaced by settings, by zenrilio-gui.properties and by a page to include. */
public class GuiTest extends WebTest {

	@BeforeClass
	public static void start() throws Exception {
		// Settings are name, value pairs: a fixed no-access paragraph, the logout link drawn
		// through /included.jsp, and the gui package name for cr.gui.files.
		startExample("cr.gui.noaccess_useronmachine", "<p>No entry from here.</p>",
				"cr.gui.logout_link", "/included.jsp", "cr.gui.files", "net.sf.zenrilio.gui");
	}

	@Test
	public void componentsAreReplaced() throws Exception {
		// A new user with no security question lands on the no-access page, which now holds the
		// replacement paragraph.
		String page = new Browser().signIn(newUser("pw", null), "pw");
		assertTrue(page, page.contains("<p>No entry from here.</p>"));
		// IncludedPage writes the request attribute "link", so this shows the logout link reaches
		// it as /logout.jsp.
		assertTrue(page, page.contains("included page, link /logout.jsp"));
		assertTrue(page.contains("Example site"));
		// A null value replaces the placeholder with nothing.
		assertEquals("<p></p>", Comp.replaceProperty("<p>${text}</p>", "text", null));
	}

	@Test
	public void filesAreServedFromTheirFolderOnly() throws Exception {
		Browser b = new Browser();
		assertTrue(b.get("/cr/auth/files.defaultGUI.properties").contains("page.start="));
		// Only the Content-Type header matters here, so the body is discarded; a missing header
		// gives "" and passes.
		String type = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/cr/auth/files.defaultGUI.properties"))
				.build(), BodyHandlers.discarding()).headers().firstValue("Content-Type").orElse("");
		assertFalse(type, type.startsWith("text/html"));
		// The "..." after files. tries to step out of the folder; the result must not carry the
		// accounts page's doAdmin content.
		assertFalse(b.get("/cr/auth/files.../identity/accounts.xhtml").contains("doAdmin"));
	}
}
