/*
 * Holds a user's id, password digest and three account status flags, as a plain bean that
 * implements Identity and is registered for persistence in HibUtil.
 */
package net.sf.zenrilio.dto;

import net.sf.zenrilio.identity.Identity;

public class User implements Identity 
{
	String userID = null;
	/**
	 * Stores the digest as given; no hashing happens in this class.
	 */
	String passwordDigest = null;    
	boolean disabled = false;
	boolean lockedout = false;
	boolean passwordExpired = false;
	
	
	public String getPasswordDigest() {
		return passwordDigest;
	}
	public String getUserID() {
		return userID;
	}
	public void setPasswordDigest(String passwordDigest) {
		this.passwordDigest = passwordDigest;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public boolean isDisabled() {
		return disabled;
	}
	public boolean isLockedout() {
		return lockedout;
	}
	public boolean isPasswordExpired() {
		return passwordExpired;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	public void setLockedout(boolean lockedout) {
		this.lockedout = lockedout;
	}
	public void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}

	
	
}
