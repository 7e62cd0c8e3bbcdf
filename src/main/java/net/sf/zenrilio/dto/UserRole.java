/*
 * Links a user id to a role name, with equality and hashing both based on the two fields.
 */
package net.sf.zenrilio.dto;

import java.io.Serializable;

public class UserRole implements Serializable {
	
	public UserRole() {}	
	
	public UserRole(String user, String role) {
		this.userID = user;
		this.role = role;
	}

	private static final long serialVersionUID = 6118745206082886431L;
	String userID = null;
	String role = null;
	public String getRole() {
		return role;
	}
	public String getUserID() {
		return userID;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public boolean equals(Object obj) {
		// The other object's role and userID must be non-null, because equals is called on them.
		if ( obj instanceof UserRole && ((UserRole)obj).role.equals(role)  && ((UserRole)obj).userID.equals(userID) ) return true;
		
		return false;		
	}
	
	public int hashCode() {
		// Consistent with equals, since equal pairs join to the same string: role "admin" and user
		// "u1" give "admin.u1".
		return (role+"."+userID).hashCode();
	}
}
