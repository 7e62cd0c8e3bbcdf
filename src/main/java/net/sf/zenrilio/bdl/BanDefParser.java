/*
 * Parses ban definition text with one-token lookahead into calls on inherited recording methods.
 * Input is one or more statements; each begins with an "on N kind-failures [from ENTITY] [within
 * DURATION]" clause, followed by any mix of lockout, block, notify and force sentences and
 * optional semicolons. Every clause calls its record method once it is matched, and
 * recordStatementDone closes the statement. Durations are summed in the shared field total by
 * parseDuration and timeexpr. Every rule catches recognition errors, reports them and skips ahead
 * to a token in its recovery set, so parsing goes on after a bad clause.
 */
package net.sf.zenrilio.bdl;

import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

/**
 * Parses statements of the ban definition language
**/
public class BanDefParser extends BaseBanDefParser       implements BanDefParserTokenTypes
 {

/**
 * Running sum in milliseconds of the duration being parsed; parseDuration zeroes it and each
 * timeexpr adds to it.
 */
long total = 0;

	/**
	 * k is the lookahead depth; the public constructors pass 1, and the rules below test only
	 * LA(1). tokenNames supplies readable names for error reports.
	 */
	protected BanDefParser(TokenBuffer tokenBuf, int k) {
		super(tokenBuf,k);
		tokenNames = _tokenNames;
	}

	public BanDefParser(TokenBuffer tokenBuf) {
		this(tokenBuf,1);
	}

	protected BanDefParser(TokenStream lexer, int k) {
		super(lexer,k);
		tokenNames = _tokenNames;
	}

	public BanDefParser(TokenStream lexer) {
		this(lexer,1);
	}

	public BanDefParser(ParserSharedInputState state) {
		super(state,1);
		tokenNames = _tokenNames;
	}

	/**
	 * At least one statement is required; parsing goes on while the next token is the on keyword
	 * in either case, and any other token ends the loop.
	 */
	public final void statements() throws RecognitionException, TokenStreamException {
		
		try {      // for error handling
			statement();
			{
			_loop191:
			do {
				if ((LA(1)==LITERAL_ON||LA(1)==LITERAL_on)) {
					statement();
				}
				else {
					break _loop191;
				}
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
	}
	
	/**
	 * Sentences may come in any order and number, including none; the loop stops at the first
	 * token that starts none of them.
	 */
	public final void statement() throws RecognitionException, TokenStreamException {
		
		try {      // for error handling
			onWithinStatement();
			{
			_loop196:
			do {
				switch ( LA(1)) {
				case LITERAL_BLOCK:
				case LITERAL_block:
				{
					blockSentance();
					break;
				}
				case LITERAL_LOCKOUT:
				case LITERAL_lockout:
				{
					lockoutSentance();
					break;
				}
				case LITERAL_NOTIFY:
				case LITERAL_notify:
				{
					notifySentance();
					break;
				}
				case LITERAL_FORCE:
				case LITERAL_force:
				{
					forceSentance();
					break;
				}
				default:
				{
					break _loop196;
				}
				}
			} while (true);
			}
			{
			// Any number of trailing semicolons, including none, is consumed before the statement
			// is recorded as done.
			_loop198:
			do {
				if ((LA(1)==SEMICOL)) {
					match(SEMICOL);
				}
				else {
					break _loop198;
				}
				
			} while (true);
			}
			// Runs even when no sentence followed the on clause.
			recordStatementDone();
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
	}
	
	public final void onWithinStatement() throws RecognitionException, TokenStreamException {
		
		Token  d = null;
		
				// Defaults kept when the optional parts are absent: entity user and a window of
				// 3600000 ms, one hour.
				long n = 0;
				String entity = "user";
				long dur = 3600000;
			
		
		try {      // for error handling
			on();
			n=numbr();
			
							// Consumes the failure word; e.g. login-failures yields login. See
							// getFailureType for the cases that yield null.
							String failure = getFailureType();
						
			{
			// The listed tokens are those allowed to follow when the from clause is absent; any
			// other token is a syntax error.
			switch ( LA(1)) {
			case LITERAL_FROM:
			case LITERAL_from:
			{
				from();
				d = LT(1);
				match(WORD);
				// The entity is taken exactly as written, with no case change.
				entity=d.getText();
				break;
			}
			case EOF:
			case SEMICOL:
			case LITERAL_WITHIN:
			case LITERAL_on:
			case LITERAL_ON:
			case LITERAL_within:
			case LITERAL_LOCKOUT:
			case LITERAL_lockout:
			case LITERAL_BLOCK:
			case LITERAL_block:
			case LITERAL_NOTIFY:
			case LITERAL_notify:
			case LITERAL_FORCE:
			case LITERAL_force:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// Example: on 3 login-failures from ip within 10 min records failure login, entity ip,
			// count 3 and 600000 ms.
			switch ( LA(1)) {
			case LITERAL_WITHIN:
			case LITERAL_within:
			{
				within();
				dur=parseDuration();
				break;
			}
			case EOF:
			case SEMICOL:
			case LITERAL_on:
			case LITERAL_ON:
			case LITERAL_LOCKOUT:
			case LITERAL_lockout:
			case LITERAL_BLOCK:
			case LITERAL_block:
			case LITERAL_NOTIFY:
			case LITERAL_notify:
			case LITERAL_FORCE:
			case LITERAL_force:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			
							// Recorded after both optional clauses are settled, and so before any
							// sentence of the same statement.
							recordOnWithinStatement(failure, entity, n, dur);
						
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
	}
	
	public final void lockoutSentance() throws RecognitionException, TokenStreamException {
		
		Token  e = null;
		
				// Default length 600000 ms, ten minutes, kept when no for clause follows.
				long d = 10 * 60 * 1000; 
			
		
		try {      // for error handling
			lockout();
			e = LT(1);
			match(WORD);
			{
			switch ( LA(1)) {
			case LITERAL_FOR:
			case LITERAL_for:
			{
				forstr();
				d=parseDuration();
				break;
			}
			case EOF:
			case SEMICOL:
			case LITERAL_on:
			case LITERAL_ON:
			case LITERAL_LOCKOUT:
			case LITERAL_lockout:
			case LITERAL_BLOCK:
			case LITERAL_block:
			case LITERAL_NOTIFY:
			case LITERAL_notify:
			case LITERAL_FORCE:
			case LITERAL_force:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			
							String entity = e.getText(); 
							// Passes a null action, whereas blockSentance passes the named action
							// to the same recordLockout.
							recordLockout(entity, null, d);
						
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
	}
	
	public final void blockSentance() throws RecognitionException, TokenStreamException {
		
		Token  a = null;
		Token  e = null;
		
				long d = 10 * 60 * 1000; 
				String action = null;
			
		
		// Form: block ACTION by ENTITY [for DURATION]; e.g. block login by ip for 1 hour calls
		// recordLockout with ip, login and 3600000.
		try {      // for error handling
			block();
			a = LT(1);
			match(WORD);
			
							action = a.getText(); 
						
			by();
			{
			e = LT(1);
			match(WORD);
			}
			{
			switch ( LA(1)) {
			case LITERAL_FOR:
			case LITERAL_for:
			{
				forstr();
				
								 d=parseDuration();
				break;
			}
			case EOF:
			case SEMICOL:
			case LITERAL_on:
			case LITERAL_ON:
			case LITERAL_LOCKOUT:
			case LITERAL_lockout:
			case LITERAL_BLOCK:
			case LITERAL_block:
			case LITERAL_NOTIFY:
			case LITERAL_notify:
			case LITERAL_FORCE:
			case LITERAL_force:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			
							String entity = e.getText(); 			 	
							recordLockout(entity, action, d);
						
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
	}
	
	public final void notifySentance() throws RecognitionException, TokenStreamException {
		
		Token  e = null;
		
		try {      // for error handling
			notifystr();
			e = LT(1);
			match(WORD);
			
							String entity = e.getText(); 
							// The word after notify goes unchanged to recordNotify.
							recordNotify(entity);
						
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
	}
	
	public final void forceSentance() throws RecognitionException, TokenStreamException {
		
		Token  e = null;
		
		try {      // for error handling
			forcestr();
			e = LT(1);
			match(WORD);
			
							String force = e.getText(); 
							// The word after force goes unchanged to recordForce.
							recordForce(force);
						
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
	}
	
	/**
	 * This and the other keyword rules below accept only the all-upper or all-lower token of their
	 * keyword and recover to their own set on anything else.
	 */
	public final void on() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_on:
			{
				match(LITERAL_on);
				break;
			}
			case LITERAL_ON:
			{
				match(LITERAL_ON);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_3);
		}
	}
	
	public final void from() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_FROM:
			{
				match(LITERAL_FROM);
				break;
			}
			case LITERAL_from:
			{
				match(LITERAL_from);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_4);
		}
	}
	
	public final void within() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_WITHIN:
			{
				match(LITERAL_WITHIN);
				break;
			}
			case LITERAL_within:
			{
				match(LITERAL_within);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
	}
	
	public final void lockout() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_LOCKOUT:
			{
				match(LITERAL_LOCKOUT);
				break;
			}
			case LITERAL_lockout:
			{
				match(LITERAL_lockout);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_4);
		}
	}
	
	public final void forstr() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_FOR:
			{
				match(LITERAL_FOR);
				break;
			}
			case LITERAL_for:
			{
				match(LITERAL_for);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
	}
	
	public final void block() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_BLOCK:
			{
				match(LITERAL_BLOCK);
				break;
			}
			case LITERAL_block:
			{
				match(LITERAL_block);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_4);
		}
	}
	
	public final void by() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_BY:
			{
				match(LITERAL_BY);
				break;
			}
			case LITERAL_by:
			{
				match(LITERAL_by);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_4);
		}
	}
	
	public final void notifystr() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_NOTIFY:
			{
				match(LITERAL_NOTIFY);
				break;
			}
			case LITERAL_notify:
			{
				match(LITERAL_notify);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_4);
		}
	}
	
	public final void forcestr() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_FORCE:
			{
				match(LITERAL_FORCE);
				break;
			}
			case LITERAL_force:
			{
				match(LITERAL_force);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_4);
		}
	}
	
	/**
	 * Yields the text before the last hyphen of a word ending in failure or failures, e.g.
	 * login-failures gives login and a-b-failure gives a-b. A word without that ending, the bare
	 * word failure or failures, or one with no hyphen gives null.
	 */
	public final String  getFailureType() throws RecognitionException, TokenStreamException {
		String s = null;;
		
		Token  f = null;
		
		try {      // for error handling
			f = LT(1);
			match(WORD);
			s=f.getText();
			if (!s.endsWith("failures") && !s.endsWith("failure")) { return null; }
			if (s.equals("failures")) { return null; }
			if (s.equals("failure")) { return null; }
			if (s.indexOf('-') == -1) { return null; }
			return s.substring(0, s.lastIndexOf('-'));
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		// Reached only when match failed before s was set, so the result is null then.
		return s;
	}
	
	public final long  numbr() throws RecognitionException, TokenStreamException {
		long n = 0;;
		
		
		Token  i = null;
		
		try {      // for error handling
			i = LT(1);
			match(INT);
			// Integer.parseInt throws NumberFormatException for a count beyond int range; that is
			// not a RecognitionException, so it passes out of this handler.
			n=Integer.parseInt(i.getText());
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		return n;
	}
	
	/**
	 * Sums any run of number-unit pairs separated by the space token or commas; e.g. 1 hour, 30
	 * min gives 3600000 + 1800000 = 5400000 ms. With none of these tokens the result is 0.
	 */
	public final long  parseDuration() throws RecognitionException, TokenStreamException {
		long fullDuration = 0;;
		
		
		// Reset because total is shared with timeexpr; without it a second duration would include
		// the first.
		total = 0;
		
		
		try {      // for error handling
			{
			_loop239:
			do {
				switch ( LA(1)) {
				case INT:
				{
					timeexpr();
					break;
				}
				// Token type 25 has no named constant in BanDefParserTokenTypes; it is skipped
				// like a comma.
				case 25:
				{
					match(25);
					break;
				}
				case COMMA:
				{
					match(COMMA);
					break;
				}
				default:
				{
					break _loop239;
				}
				}
			} while (true);
			}
			fullDuration=total;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		// After an error the result stays 0 rather than the partial sum.
		return fullDuration;
	}
	
	public final void timeexpr() throws RecognitionException, TokenStreamException {
		
		Token  n = null;
		
		try {      // for error handling
			n = LT(1);
			match(INT);
			// The int count times a long unit is computed in long, so 30 days gives 30 * 86400000
			// = 2592000000 without int overflow.
			total += Integer.parseInt(n.getText()) * timetype();
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_5);
		}
	}
	
	/**
	 * Matches the unit word case-insensitively by prefix, in the order below, so minutes, mins and
	 * min all give 60000. An unmatched word returns 0, so its pair adds nothing to the total.
	 */
	public final long  timetype() throws RecognitionException, TokenStreamException {
		long t = 0;;
		
		Token  w = null;
		
						String w2 = null;
					
		try {      // for error handling
			w = LT(1);
			match(WORD);
			w2=w.getText().toLowerCase();
			if (w2.startsWith("day")) { return 1000 * 60 * 60 * 24; }
			if (w2.startsWith("hour")) { return 1000 * 60 * 60; }
			if (w2.startsWith("min")) { return 1000 * 60; }
			if (w2.startsWith("sec")) { return 1000; }
			if (w2.startsWith("week")) { return 1000 * 60 * 60 * 24 * 7; }
			// These two constants are long literals because they exceed int range.
			if (w2.startsWith("year")) { return 31556926000L; }
			if (w2.startsWith("month")) { return 2629744000L; }
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		return t;
	}
	
	
	/**
	 * Indexed by token type: entry i names the constant with value i in BanDefParserTokenTypes,
	 * with placeholders for unused numbers.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"SEMICOL",
		"WORD",
		"\"BY\"",
		"\"by\"",
		"\"ON\"",
		"\"on\"",
		"\"WITHIN\"",
		"\"within\"",
		"\"LOCKOUT\"",
		"\"lockout\"",
		"\"BLOCK\"",
		"\"block\"",
		"\"FOR\"",
		"\"for\"",
		"\"NOTIFY\"",
		"\"notify\"",
		"\"FORCE\"",
		"\"force\"",
		"\"FROM\"",
		"\"from\"",
		"INT",
		"\" \"",
		"COMMA",
		"WS"
	};
	
	/**
	 * Recovery sets passed to recover; each BitSet marks token types, one bit per type.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 2L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 770L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 3994386L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 16580370L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	private static final long[] mk_tokenSet_4() {
		long[] data = { 32L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	private static final long[] mk_tokenSet_5() {
		long[] data = { 117440514L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
	
}
