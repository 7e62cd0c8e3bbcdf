/*
 * Holds a ban's definition, triggering rule and failure, target entity, and creation and expiry
 * times in milliseconds, and describes itself by the rule's name.
 */
package net.sf.zenrilio.ban;

import net.sf.zenrilio.failure.Failure;
import net.sf.zenrilio.failure.Rule;

public class EffectiveBan {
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

	public String getInfo() {
		return this.rule.getName();
	}

	public String toString() {
		return getInfo();
	}
}
