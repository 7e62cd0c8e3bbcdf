/*
 * Thrown by BanManager's checks to refuse an entity; create attaches the matching ActiveBan, which
 * getBanDetails returns.
 */
package net.sf.zenrilio.ban;

public class BannedException extends Exception {
	private static final long serialVersionUID = -1652916515113070038L;

	ActiveBan ban = null;

	public static BannedException create(ActiveBan ban) { 
		BannedException out = new BannedException(); 
		out.ban = ban;
		return out; 
	} 

	public ActiveBan getBanDetails() { 
		return ban; 
	} 
}
