/*
 * Builds lockout Rules during a parse: a subclass's parse rules call recordOnWithinStatement to
 * start a Rule, then recordLockout, recordNotify or recordForce to extend it, and
 * recordStatementDone to append it to the list that rules() returns. The rule in progress and its
 * debug text are instance fields, so every statement must open with recordOnWithinStatement.
 * Unknown action or entity names raise RecognitionException.
 */
package net.sf.zenrilio.bdl;

import antlr.LLkParser;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;

import java.util.HashMap;
import java.util.LinkedList;

import net.sf.zenrilio.ban.BanDefinition;
import net.sf.zenrilio.failure.EntityType;
import net.sf.zenrilio.failure.FailureCriteria;
import net.sf.zenrilio.failure.Rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseBanDefParser extends LLkParser {
	private static Log log = LogFactory.getLog(BaseBanDefParser.class);
    Rule current = null;
    LinkedList list = new LinkedList();
    protected BaseBanDefParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf, k);
    }

    protected BaseBanDefParser(TokenStream lexer, int k) {
        super(lexer, k);
    }

    protected BaseBanDefParser(ParserSharedInputState state, int k) {
        super(state, k);
    }

    String debugStatement = null;
    protected void recordOnWithinStatement(String failure, String entity, long errors, long within) throws RecognitionException {
    	// Example: entity "ip", errors 5, failure null and within 1800000 give "for 'ip' 5
    	// failures within 1800000ms".
    	debugStatement = "for '"+entity+"' "+errors+" "+(failure != null ? failure+"-failures" : "failures")+" within "+within+"ms";
    	validateAction(failure);
        // Validation runs first, so a bad action throws before current is replaced. The Rule id is
        // the current time in milliseconds, and errors is narrowed to int.
        current = new Rule(""+System.currentTimeMillis(),getEntityType(entity), within, (int)errors );
        if ( failure != null )
        current.addCriteria( FailureCriteria.whereActionIs(failure));
    }
    
	
	protected void recordLockout(String entity, String action, long duration) throws RecognitionException {
		debugStatement += " causes block of "+entity+"."+action+" for "+duration+"ms";
		validateAction(action);
		// Integer division turns milliseconds into whole minutes: 900000 becomes 15, and anything
		// under 60000 becomes 0.
		current.addBan( new BanDefinition( getEntityType(entity), action, duration/60/1000));
	}
	
	protected void recordNotify(String notifyTarget) {
		debugStatement += " Notify '"+notifyTarget+"'";
	}
	
	protected void recordForce(String forceState) {
		debugStatement += "Force '"+forceState+"'";
	}
	
	protected void recordStatementDone() {
		log.debug(debugStatement);
		// Appends current as it stands; a second call before the next recordOnWithinStatement adds
		// the same Rule again.
		list.add(current);
	}
	public Rule[] rules() { return (Rule[])list.toArray(new Rule[list.size()] ); }

	/**
	 * The generated rules would report the error and recover, leaving the failed statement's rule
	 * (or the one before it) listed. Thrown instead, the error aborts the whole parse.
	 */
	public void reportError(RecognitionException ex) {
		throw new IllegalArgumentException(ex.getMessage(), ex);
	}
	
	private static void validateAction(String action) throws RecognitionException {
		// Null means no specific action and is accepted; any other name must match one of these
		// four exactly, case included.
		if ( action == null ) return;
		if ( action.equals("login") ) return;
		if ( action.equals("certify") ) return;
		if ( action.equals("change-password") ) return;
		if ( action.equals("change-security-question") ) return;
		
		throw new RecognitionException("No such action: "+action);
	}
	
	private static EntityType getEntityType(String entityName) throws RecognitionException {
		// The lookup lowercases the name, so "IP" and "ip" both give EntityType.IP; a null name
		// throws NullPointerException.
		EntityType out = (EntityType)entityTypes.get(entityName.toLowerCase());
		if ( out == null ) throw new RecognitionException("No such EntityType: "+entityName);
		return out;
	}
	
	static HashMap entityTypes = new HashMap();
	static {
		entityTypes.put("ip",EntityType.IP );
		entityTypes.put("system",EntityType.SYSTEM );
		entityTypes.put("user",EntityType.USER );
		entityTypes.put("machine", EntityType.MACHINE );
	}
}
