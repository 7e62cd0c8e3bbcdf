/*
 * Keeps the bans triggered by failures and answers whether an entity may act. activateBans stores
 * one ActiveBan per definition of the history's rule, both in a map keyed by type.entity and in an
 * array for listing. The check methods look bans up by the same key form, drop expired ones and
 * throw BannedException for a live match.
 */
package net.sf.zenrilio.ban;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.sf.zenrilio.failure.Failure;
import net.sf.zenrilio.failure.FailureHistory;
import net.sf.zenrilio.failure.Rule;

/**
 * Responsible for activating and deactivating bans
**/
public class BanManager {
	/**
	 * Activates bans based on current failure
	**/
	public void activateBans(FailureHistory history, Failure failure) {
		Rule rule = history.getRule();
		BanDefinition[] bans = rule.getBans();
		for (int i = 0; i < bans.length; i++) {
			activate(bans[i], rule, failure);
		}
	}

	private HashMap activeBanLookup = new HashMap();
	/**
	 * Never changed in place: every add or removal builds a new array, so an array already
	 * returned by getActiveBans stays the same while a caller loops over it.
	 */
	private ActiveBan[] activeBans = new ActiveBan[0];

	public ActiveBan[] getActiveBans() {
		return this.activeBans;
	}

	private void activate(BanDefinition definition, Rule rule, Failure failure) {
		ActiveBan ban = new ActiveBan();
		ban.rule = rule;
		ban.reason = failure;
		ban.definition = definition;
		ban.entity = definition.getEntity(failure);
		ban.created = System.currentTimeMillis();
		ban.timeout = ban.created + definition.timeout;

		definition.onActivate(failure, rule, ban);

		// The id must equal what the check methods build (machine., user., ip. or system.null), so
		// lookups depend on the type's string form. A ban with the same id is replaced in both
		// stores without its onDeactivate hook.
		ActiveBan sameId = (ActiveBan)this.activeBanLookup.put((definition.type + "." + ban.entity), ban);
		if (sameId != null) {
			this.activeBans = removeFromArray(this.activeBans, sameId);
		}
		this.activeBans = addToArray(this.activeBans, ban);
	}


	private void check(String id) throws BannedException {
		check(id, null);
	}

	private void check(String id, String action) throws BannedException {
		ActiveBan ban = (ActiveBan)this.activeBanLookup.get(id);
		if (ban != null) {
			// Expired bans are removed only when checked, and that check then passes.
			if (ban.isTimedOut()) {
				this.deactivate(id);
				return;
			}
			// A ban with an action blocks only checks for that exact action; one without an action
			// blocks every check. E.g. a ban on login lets checkUser(id) and checkUser(id, post)
			// pass but throws for checkUser(id, login).
			if (ban.definition.action != null) {
				if (action == null) { return; }
				if (!ban.definition.action.equals(action)) { return; }
			} 
			throw BannedException.create(ban);
		}
	}

	//-- These methods (and the same methods with string action arg)
	//-- are for explicit ban checks of a machine, user, IP or the whole system

	public void checkMachine(String machineID) throws BannedException {
		check("machine." + machineID);
	}

	public void checkUser(String userID) throws BannedException {
		check("user." + userID);
	}

	public void checkIP(String ip) throws BannedException {
		check("ip." + ip);
	}

	public void checkSystem() throws BannedException {
		check("system.null");
	}

	public void checkMachine(String machineID, String action) throws BannedException {
		check("machine." + machineID, action);
	}

	public void checkUser(String userID, String action) throws BannedException {
		check("user." + userID, action);
	}

	public void checkIP(String ip, String action) throws BannedException {
		check("ip." + ip, action);
	}

	public void checkSystem(String action) throws BannedException {
		check("system.null", action);
	}

	public void deactivate(String id) {
		ActiveBan ban = (ActiveBan)this.activeBanLookup.get(id);
		if (ban != null) {
			ban.definition.onDeactivate(ban.reason, ban.rule, ban);
			this.activeBanLookup.remove(id);
			this.activeBans = removeFromArray(this.activeBans, ban);
		}
	}

	private ActiveBan[] addToArray(ActiveBan[] array, ActiveBan ban) {
		ActiveBan[] out = new ActiveBan[array.length + 1];
		System.arraycopy(array, 0, out, 0, array.length);
		out[array.length] = ban;
		return out;
	}

	private ActiveBan[] removeFromArray(ActiveBan[] array, ActiveBan ban) {
		// ActiveBan does not override equals, so removal matches this exact instance; if it is
		// absent the input array is returned.
		ArrayList list = new ArrayList(Arrays.asList(array));
		if (list.remove(ban)) {
			return (ActiveBan[])list.toArray(new ActiveBan[list.size()]);
		}
		return array;
	}
}
