package net.sf.zenrilio.bdl;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;

/**
 * Splits ban definition text into the tokens of BanDefParserTokenTypes: the keywords in all upper
 * or all lower case, WORD (letters, digits and '-'), INT, SEMICOL and COMMA. White space is
 * skipped; any other character ends the stream with an exception.
 */
public class BanDefLexer implements TokenStream, BanDefParserTokenTypes {

	private static HashMap keywords = new HashMap();
	static {
		String[] words = {"BY", "ON", "WITHIN", "LOCKOUT", "BLOCK", "FOR", "NOTIFY", "FORCE", "FROM"};
		int[] types = {LITERAL_BY, LITERAL_ON, LITERAL_WITHIN, LITERAL_LOCKOUT, LITERAL_BLOCK,
				LITERAL_FOR, LITERAL_NOTIFY, LITERAL_FORCE, LITERAL_FROM};
		for (int i = 0; i < words.length; i++) {
			keywords.put(words[i], Integer.valueOf(types[i]));
			// each lower case literal follows its upper case one
			keywords.put(words[i].toLowerCase(), Integer.valueOf(types[i] + 1));
		}
	}

	private Reader in;
	private int next = -2;

	public BanDefLexer(Reader in) {
		this.in = in;
	}

	private int peek() throws IOException {
		if (next == -2) {
			next = in.read();
		}
		return next;
	}

	private char read() throws IOException {
		char c = (char) peek();
		next = -2;
		return c;
	}

	private static boolean isWordChar(int c) {
		return c != -1 && (Character.isLetterOrDigit((char) c) || c == '-');
	}

	public Token nextToken() throws TokenStreamException {
		try {
			while (peek() != -1 && Character.isWhitespace((char) peek())) {
				read();
			}
			if (peek() == -1) {
				return new CommonToken(EOF, "<EOF>");
			}
			if (peek() == ';') {
				return new CommonToken(SEMICOL, "" + read());
			}
			if (peek() == ',') {
				return new CommonToken(COMMA, "" + read());
			}
			if (!isWordChar(peek())) {
				throw new TokenStreamException("Unexpected character: '" + read() + "'");
			}
			StringBuffer sb = new StringBuffer();
			while (isWordChar(peek())) {
				sb.append(read());
			}
			String text = sb.toString();
			if (text.matches("[0-9]+")) {
				return new CommonToken(INT, text);
			}
			Integer keyword = (Integer) keywords.get(text);
			return new CommonToken(keyword != null ? keyword.intValue() : WORD, text);
		} catch (IOException e) {
			throw new TokenStreamIOException(e);
		}
	}
}
