/*
 * Runs the example with cr.certify.by=matrix, so certification asks for letters from a matrix card
 * instead of an answer. card reads a card's HTML table into a box-to-letter map, and answer finds
 * the challenged boxes on a page and posts their letters. The web tests chain these: sign in,
 * answer, check the resulting page. The last test drives Generator and VerificationManager
 * directly, without the server.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.zenrilio.matrix.Challenge;
import net.sf.zenrilio.matrix.Generator;
import net.sf.zenrilio.matrix.MatrixSettings;
import net.sf.zenrilio.matrix.VerificationManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Machines certified by matrix card (cr.certify.by=matrix). */
public class MatrixModeTest extends WebTest {

	/** The card of the example's account, as the README gives it. */
	static final String EXAMPLE_CARD = "a1=A b1=H c1=P d1=X a2=C b2=K c2=R d2=9 a3=7 b3=M c3=T d3=Z a4=E b4=8 c4=V d4=3";

	@BeforeClass
	public static void start() throws Exception {
		startExample("cr.certify.by", "matrix");
	}

	/** Reads a card from its table: box name to letter. */
	static Map<String, String> card(String html) {
		Map<String, String> out = new HashMap<String, String>();
		// Group 1 is the row number and group 2 the row's cells in column order.
		Matcher row = Pattern.compile("<tr class=matrixRow\\d><th>(\\d)</th>((<td>\\w</td>)+)").matcher(html);
		while (row.find()) {
			Matcher cell = Pattern.compile("<td>(\\w)</td>").matcher(row.group(2));
			// col + the row number is char plus String, so it concatenates: the third cell of row
			// 2 becomes box "c2".
			for (char col = 'a'; cell.find(); col++) {
				out.put(col + row.group(1), cell.group(1));
			}
		}
		return out;
	}

	/** Types into the challenge on the page the letters of the card, or wrong ones. */
	static String answer(Browser b, String user, String page, Map<String, String> card, boolean right) throws Exception {
		List<String> form = new ArrayList<String>();
		// Only boxes a1 to d4 named on the page are answered, in page order, as alternating name,
		// value entries for Browser.post.
		Matcher m = Pattern.compile("name='([a-d][1-4])'").matcher(page);
		while (m.find()) {
			String letter = card.get(m.group(1));
			form.add(m.group(1));
			// Right letters are sent lowercased and still expected to pass; a wrong answer sends
			// "2", or "3" when the letter is "2", so it never equals the card's letter.
			form.add(right ? letter.toLowerCase() : letter.equals("2") ? "3" : "2");
		}
		return b.post("/cr/cert/" + user + "/?act=answer", form.toArray(new String[0]));
	}

	private static Browser admin(Browser b) throws Exception {
		Map<String, String> card = new HashMap<String, String>();
		for (String box : EXAMPLE_CARD.split(" ")) {
			// Each entry is like "a1=A": the first two characters are the box, everything after
			// the '=' is the letter.
			card.put(box.substring(0, 2), box.substring(3));
		}
		// alice's card is the fixed EXAMPLE_CARD, so her challenge is answered without reading a
		// table.
		answer(b, "alice", b.signIn("alice", "alice-secret"), card, true);
		return b;
	}

	@Test
	public void theExampleAccountCertifiesWithItsCard() throws Exception {
		Browser b = new Browser();
		assertTrue(admin(b).get("/index.html").contains("Protected page"));
	}

	@Test
	public void cardsMadeByAnAdministratorAndByTheUserCertify() throws Exception {
		String user = newUser("pw", null);
		// The administrator creates a card for the user, and the response holds its table.
		Map<String, String> card = card(admin(new Browser()).post("/cr/matrix/create", "userID", user));
		Browser b = new Browser();
		// A wrong answer first; the error page still carries a challenge, which the right answer
		// below reads.
		String page = answer(b, user, b.signIn(user, "pw"), card, false);
		assertTrue(page.contains("Wrong answer"));
		assertTrue(answer(b, user, page, card, true).contains("Protected page"));

		// The signed-in user creates a card of their own, and a second browser certifies with it.
		String mine = b.get("/cr/matrix/create");
		assertTrue(mine.contains("New matrix card for '" + user + "'"));
		Browser other = new Browser();
		assertTrue(answer(other, user, other.signIn(user, "pw"), card(mine), true).contains("Protected page"));
	}

	@Test
	public void withoutACardNoAccessAndWrongLettersBan() throws Exception {
		// A user without a card is refused outright.
		assertTrue(new Browser().signIn(newUser("pw", null), "pw").contains("You have no access"));
		String user = newUser("pw", null);
		Map<String, String> card = card(admin(new Browser()).post("/cr/matrix/create", "userID", user));
		Browser b = new Browser();
		String page = b.signIn(user, "pw");
		// Three wrong answers in a row; each answer reads its boxes from the previous page, and
		// the last page must report the block.
		for (int i = 0; i < 3; i++) {
			page = answer(b, user, page, card, false);
		}
		assertTrue(page, page.contains("Access is blocked"));
	}

	@Test
	public void generatedCardsAnswerTheirChallenges() {
		MatrixSettings settings = new MatrixSettings();
		// Cards and challenges are random, so many rounds are run to cover more combinations.
		for (int n = 0; n < 200; n++) {
			Generator g = new Generator();
			g.setSettings(settings);
			g.generate("user");
			Map<String, String> card = card(g.getHTMLTableContent());
			VerificationManager vm = new VerificationManager();
			vm.setSettings(settings);
			vm.setMatrix(g.getDto());
			Challenge c = vm.createChallenge();
			String[] boxes = c.getBoxNames();
			String[] letters = new String[boxes.length];
			String[] wrong = new String[boxes.length];
			for (int i = 0; i < boxes.length; i++) {
				letters[i] = card.get(boxes[i]);
				wrong[i] = letters[i].equals("2") ? "3" : "2";
			}
			// The card's toString is the failure message, so a failing card can be inspected.
			assertTrue(g.getDto().toString(), vm.isValid(c.createResponse(letters)));
			assertFalse(vm.isValid(c.createResponse(wrong)));
		}
	}
}
