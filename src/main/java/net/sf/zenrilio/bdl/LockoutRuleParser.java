/*
 * Runs the rule language over a String or a Reader by feeding BanDefLexer into BanDefParser, and
 * returns the parsed Rule array, or null when parsing fails.
 */
package net.sf.zenrilio.bdl;

import java.io.Reader;
import java.io.StringReader;

import net.sf.zenrilio.failure.Rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LockoutRuleParser {
	private static Log log = LogFactory.getLog( LockoutRuleParser.class );

	public static Rule[] parseBanDefinitions(String source) {
		return parseBanDefinitions(new StringReader(source));
	}
	
	public static Rule[] parseBanDefinitions(Reader source) {
		BanDefLexer lex = new BanDefLexer(source);
		BanDefParser par = new BanDefParser(lex);
		try {		
			par.statements();
		} catch ( Throwable e ) {
			log.info(e);
			return null;
		}
		return par.rules();
	}
	
	public static void main(String[] args) {
		System.out.println( parseBanDefinitions(
				"ON 3 failure LOCKOUT user FORCE certify;\n"+
				"ON 3 login-failures FROM user BLOCK login BY user FOR 15 minutes;\n"+
				"ON 5 failures FROM ip WITHIN 30 minutes LOCKOUT ip FOR 1 hour, 30 seconds;\n"+
				"ON 10 login-failures FROM ip WITHIN 2 hours BLOCK login BY ip FOR 10 hours;\n"+
				"ON 100 login-failures FROM ip WITHIN 2 days NOTIFY admin ;\n"
		).length );
	}
}
