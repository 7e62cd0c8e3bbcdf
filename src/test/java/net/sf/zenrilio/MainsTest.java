/*
 * Runs each command-line main through run and compares what it printed with fixed text or a
 * pattern. run swaps System.out for a buffer during the call and restores it in a finally block,
 * so a main that throws does not leave later tests printing into a dead buffer.
 */
package net.sf.zenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.sf.zenrilio.bdl.LockoutRuleParser;
import net.sf.zenrilio.failure.FailureManager;
import net.sf.zenrilio.gui.EmptyGIF;
import net.sf.zenrilio.matrix.EncryptionUtil;
import net.sf.zenrilio.matrix.Generator;
import net.sf.zenrilio.matrix.MatrixSettings;
import net.sf.zenrilio.matrix.VerificationManager;
import net.sf.zenrilio.service.UUIDCreator;
import net.sf.zenrilio.servlet.AuthletManager;

import org.junit.Test;

/** The command-line mains, each run as `mvn exec:java` runs it. */
public class MainsTest {

	/** Runs a main and returns what it printed, lines ending in "\n". */
	static String run(Class<?> main, String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// The cast makes args the single String[] argument; without it invoke would spread the
			// array as separate arguments.
			main.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(stdout);
		}
		// Line separators become "\n" and the ends are trimmed, so the expected strings hold on
		// any platform and need no trailing newline.
		return out.toString().replace(System.lineSeparator(), "\n").trim();
	}

	@Test
	public void lockoutRuleParser() throws Exception {
		assertEquals("5", run(LockoutRuleParser.class));
	}

	@Test
	public void failureManager() throws Exception {
		String out = run(FailureManager.class);
		// Only the first and last markers are checked, so the run must go from Test 0 to Test 999
		// with anything between.
		assertTrue(out.startsWith("____ Test 0 ____\n") && out.endsWith("\n____ Test 999 ____"));
	}

	@Test
	public void uuidCreator() throws Exception {
		// The expected output is fixed text, so the main must print the same values on every run.
		assertEquals("QWHjrrF6RUmD1ASvq/aVJQ==\n4161e3ae-b17a-4549-83d4-04afabf69525\n6bb37b35-b74e-4309-bee7-56723abc7f32\n"
				+ "79177c84-8caf-478f-90b7-baba2bef90ca", run(UUIDCreator.class));
	}

	@Test
	public void authletManager() throws Exception {
		assertEquals("true\ntrue\ntrue\ntrue\nfalse\ntrue", run(AuthletManager.class));
	}

	@Test
	public void emptyGif() throws Exception {
		assertEquals("49", run(EmptyGIF.class));
	}

	@Test
	public void matrixSettings() throws Exception {
		assertEquals("a1\nH", run(MatrixSettings.class));
	}

	@Test
	public void generator() throws Exception {
		String out = run(Generator.class);
		// A header line with the user id, three salt box numbers and thirteen comma-separated
		// 27-character strings, then one line holding a table row.
		assertTrue(out, out.matches("userid=testuser, saltBoxes=\\d+,\\d+,\\d+, data=([\\w+/]{27},){12}[\\w+/]{27}\n<tr>.*</tr>"));
	}

	@Test
	public void verificationManager() throws Exception {
		assertEquals("true", run(VerificationManager.class));
	}

	@Test
	public void encryptionUtil() throws Exception {
		// The same line ten times, then a number.
		assertTrue(run(EncryptionUtil.class).matches("(sIoZtkU504EtszEDh6fsZ\\+0IjA0\n){10}\\d+"));
	}
}
