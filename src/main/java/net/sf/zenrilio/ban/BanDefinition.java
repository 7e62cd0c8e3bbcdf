package net.sf.zenrilio.ban;

import net.sf.zenrilio.failure.EntityType;
import net.sf.zenrilio.failure.Failure;
import net.sf.zenrilio.failure.Rule;

/**
 * Defines how to ban a user
**/
public class BanDefinition {
	long timeout = 0;
	EntityType type = null;
	String action = null;

	public static BanDefinition banAllActionsForMinutes(EntityType entity, long minutes) {
		// A null action means the ban blocks every action, not a single named one.
		return banSpecificActionForMinutes(entity, null, minutes);
	}

	public static BanDefinition banSpecificActionForMinutes(EntityType entity, String action, long minutes) {
		BanDefinition out = new BanDefinition();
		out.type = entity;
		out.action = action;
		// Minutes to milliseconds, e.g. 5 minutes gives 300000.
		out.timeout = minutes * 60 * 1000;
		return out;
	}

	/**
	 * Used only by the static factories, which set every field themselves.
	 */
	private BanDefinition() {}

	public BanDefinition(EntityType entity, long minutes) {
		this(entity, null, minutes);
	}

	public BanDefinition(EntityType entity, String action, long minutes) {
		this.type = entity;
		this.action = action;
		this.timeout = minutes * 60 * 1000;
	}

	/**
	 * Picks the part of the failure the ban is keyed on. SYSTEM and any unlisted type give null.
	 */
	String getEntity(Failure failure) {
		if (this.type == EntityType.SYSTEM) { return null; }
		if (this.type == EntityType.IP) { return failure.getIp(); }
		if (this.type == EntityType.USER) { return failure.getUserID(); }
		if (this.type == EntityType.MACHINE) { return failure.getMachineID(); }
		return null;
	}

	/**
	 * Subclasses may override this to provide code to be
	 * executed when ban is triggered.
	**/
	public void onActivate(Failure failure, Rule rule, ActiveBan ban) { return; }

	/**
	 * Subclasses may override this to provide code to be
	 * executed when ban is deactivated.
	**/
	public void onDeactivate(Failure failure, Rule rule, ActiveBan ban) { return; }
}
