package net.sf.zenrilio.service;

import java.util.Iterator;
import java.util.List;

import net.sf.zenrilio.dto.HibUtil;
import net.sf.zenrilio.dto.UserRole;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * A simple implementation of roles table that uses hibernate 
 *
 */
public class RolesProviderHibImpl implements RolesProvider {
	
	/**
	 * Gets list of roles for the specified user
	 */
	public String[] getRolesForUser(String user) {
		
		Session sess = HibUtil.createSession();

		Query q = sess.createQuery("FROM UserRole u WHERE u.userID=?");
		q.setString(0,user);
		List out = q.list();
		
		// The array is sized to the row count and the iterator moves once per slot, so each row
		// gives one role name in query order. No rows gives an empty array.
		String[] arr = new String[out.size()];
		Iterator it = out.iterator();
		for (int i = 0; i < arr.length; i++) {
			arr[i] = ((UserRole)it.next()).getRole();
		}
		
		sess.close();
		return  arr;
	}

	/**
	 * Sets the user in the specified roles. A new entry is added for each role, 
	 */
	public void setUserInRoles(String userID, String[] roles) {
		Session sess = HibUtil.createSession();
		// Existing rows for the user are deleted first, so the given roles replace the old ones
		// rather than adding to them. An empty roles array leaves the user with no roles.
		Query q = sess.createQuery("DELETE FROM UserRole u WHERE u.userID=?");
		q.setString(0,userID);
		q.executeUpdate();
		
		for (int i = 0; i<roles.length; i++) {
			UserRole userRole = new UserRole(userID,roles[i]);
			sess.save(userRole);	
		}
		sess.flush();
		sess.close();
	}

}
