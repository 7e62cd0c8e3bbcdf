/*
 * Token type numbers the parser switches on; each keyword has separate upper and lower-case
 * constants, values match indexes of BanDefParser._tokenNames, and 25 has no named constant.
 */
package net.sf.zenrilio.bdl;

public interface BanDefParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int SEMICOL = 4;
	int WORD = 5;
	int LITERAL_BY = 6;
	int LITERAL_by = 7;
	int LITERAL_ON = 8;
	int LITERAL_on = 9;
	int LITERAL_WITHIN = 10;
	int LITERAL_within = 11;
	int LITERAL_LOCKOUT = 12;
	int LITERAL_lockout = 13;
	int LITERAL_BLOCK = 14;
	int LITERAL_block = 15;
	int LITERAL_FOR = 16;
	int LITERAL_for = 17;
	int LITERAL_NOTIFY = 18;
	int LITERAL_notify = 19;
	int LITERAL_FORCE = 20;
	int LITERAL_force = 21;
	int LITERAL_FROM = 22;
	int LITERAL_from = 23;
	int INT = 24;
	int COMMA = 26;
	int WS = 27;
}
