/*
 * Holds one certificate record as a Serializable bean with a fixed serialVersionUID, and its class
 * is registered for persistence in HibUtil. Besides plain accessors, setSignature also stamps
 * lastChangedDate, and the creation time can be read or written either as a Date or as epoch
 * milliseconds.
 */
package net.sf.zenrilio.dto;

import java.io.Serializable;
import java.util.Date;

public class Cert implements Serializable {
	
	public Cert() {
		
	}

	public Cert(String id) {
		super();
		this.id = id;
	}

	public String toString() {
		// Optional parts are appended only when their flag is set: id "a", userSpecific true with
		// userID "u", and staticIP false yield "id=a&userID=u".
		return "id="+id+(userSpecific ? "&userID="+userID : "" )+(staticIP ? "&ip="+ip : "");
	}

	private static final long serialVersionUID = -2187483278945904575L;
	String id = null;
	boolean userSpecific = false;
	boolean staticIP = false;
	boolean unassigned = false; // Still available, will need fixing when assigned
	String ip = null;
	Date createdDate = null;
	Date lastChangedDate = null;
	/**
	 * CertReference copies this value as its lastChanged.
	 */
	long signature = 0;
	String userID = null;
	String machineID = null;
	/**
	 * Starts at 10000 here, while Policy starts its own counterpart at 100000.
	 */
	int usageTimesBeforeReverify = 10000;
	boolean verficationNeeded = false; // Needs to be verified
	/**
	 * "default" is a key that Policy.getStandardPolicyLevels maps to RESTRICTIVE.
	 */
	String policyID = "default"; 

	
	public String getId() {
		return id;
	}
	public String getIp() {
		return ip;
	}
	public long getSignature() {
		return signature;
	}
	public String getMachineID() {
		return machineID;
	}
	public boolean isStaticIP() {
		return staticIP;
	}
	public String getUserID() {
		return userID;
	}
	
	
	public boolean isUserSpecific() {
		return userSpecific;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setSignature(long signature) {
		// Every signature change records the current time as the last change.
		this.lastChangedDate = new Date();
		this.signature = signature;
	}
	public void setMachineID(String machineID) {
		this.machineID = machineID;
	}
	public void setStaticIP(boolean staticIP) {
		this.staticIP = staticIP;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public void setUserSpecific(boolean userSpecific) {
		this.userSpecific = userSpecific;
	}
	public boolean isVerficationNeeded() {
		return verficationNeeded;
	}
	public void setVerficationNeeded(boolean verficationNeeded) {
		this.verficationNeeded = verficationNeeded;
	}
	public boolean isUnassigned() {
		return unassigned;
	}
	public void setUnassigned(boolean unassigned) {
		this.unassigned = unassigned;
	}
	public long getCreated() {
		// createdDate must already be set, by setCreated or setCreatedDate, or this throws
		// NullPointerException.
		return createdDate.getTime();
	}
	public int getUsageTimesBeforeReverify() {
		return usageTimesBeforeReverify;
	}
	public void setCreated(long created) {
		// Takes epoch milliseconds, the same unit getCreated returns.
		this.createdDate = new Date(created);
	}
	public void setUsageTimesBeforeReverify(int usageTimesBeforeReverify) {
		this.usageTimesBeforeReverify = usageTimesBeforeReverify;
	}
	public String getPolicyID() {
		return policyID;
	}
	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public Date getLastChangedDate() {
		return lastChangedDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public void setLastChangedDate(Date lastChangedDate) {
		this.lastChangedDate = lastChangedDate;
	}
	
	
	
	
}
