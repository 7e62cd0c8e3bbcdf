/*
 * Supplies a BanDefinition whose activation does nothing: it passes null and 0 to the parent
 * constructor and leaves onActivate empty.
 */
package net.sf.zenrilio.bdl;

import net.sf.zenrilio.ban.ActiveBan;
import net.sf.zenrilio.ban.BanDefinition;
import net.sf.zenrilio.failure.Failure;
import net.sf.zenrilio.failure.Rule;

/** A BanDef that doesn't actually ban. */
public class NotifyBanDefinition extends BanDefinition {
	public NotifyBanDefinition() { super(null,0); }

	public void onActivate(Failure f, Rule r, ActiveBan ban) {
	}
}
