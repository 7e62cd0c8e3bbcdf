package net.sf.zenrilio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Page components replaced by settings, by zenrilio-gui.properties and by a page to include. */
public class GuiTest extends WebTest {

	@BeforeClass
	public static void start() throws Exception {
		startExample("cr.gui.noaccess_useronmachine", "<p>No entry from here.</p>",
				"cr.gui.logout_link", "/included.jsp", "cr.gui.files", "net.sf.zenrilio.gui");
	}

	@Test
	public void componentsAreReplaced() throws Exception {
		String page = new Browser().signIn(newUser("pw", null), "pw");
		assertTrue(page, page.contains("<p>No entry from here.</p>"));
		assertTrue(page, page.contains("included page, link /logout.jsp"));
		assertTrue(page.contains("Example site"));
	}

	@Test
	public void filesAreServedFromTheirFolderOnly() throws Exception {
		Browser b = new Browser();
		assertTrue(b.get("/cr/auth/files.defaultGUI.properties").contains("page.start="));
		assertFalse(b.get("/cr/auth/files.../identity/accounts.xhtml").contains("doAdmin"));
	}
}
