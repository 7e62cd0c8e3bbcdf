/*
 * Records one triggered ban: its definition, rule, triggering failure, target entity, and creation
 * and expiry times in epoch milliseconds, with an id of the form type.entity.
 */
package net.sf.zenrilio.ban;

import net.sf.zenrilio.failure.Failure;
import net.sf.zenrilio.failure.Rule;

/**
 * Similar to BanDefinition but more specifically relates
 * to a particular failure.
**/
public class ActiveBan {
	BanDefinition definition = null;
	Rule rule = null;
	Failure reason = null;
	String entity = null;
	long created = 0;
	long timeout = 0;

	boolean isTimedOut() {
		if (timeout < System.currentTimeMillis()) { return true; }
		return false;
	}

	public String getId() {
		return definition.type + "." + entity;
	}

	public String getInfo() {
		// Whole minutes, truncated, so a 90-second ban reports 1 min.
		return definition.type + " " + entity + " banned for " + ((timeout - created)/60/1000) + " mins";
	}

	public String toString() {
		return getInfo();
	}
}
