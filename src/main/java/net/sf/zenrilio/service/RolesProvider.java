package net.sf.zenrilio.service;

/**
 * Plug-in interface for roles retrieval algorithms used by SecurityDAO
 */
public interface RolesProvider {

	/**
	 * gets an array of roles name for the given userName
	 * @param userName
	 * @return
	 */
	public String[] getRolesForUser(String userName);

}
