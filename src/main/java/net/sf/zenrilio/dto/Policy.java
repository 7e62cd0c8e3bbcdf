/*
 * Holds the permission flags and limits applied to certs, and provides three shared standard
 * policies looked up by name. The lookup map is filled in the static block after the three
 * instances exist, and names are matched in lower case, with aliases for remote access and
 * "default". Policies made with the no-argument constructor get a UUID id, and copy() duplicates
 * every setting except the id.
 */
package net.sf.zenrilio.dto;

import java.util.HashMap;
import java.util.Map;

import net.sf.zenrilio.service.UUIDCreator;

public class Policy {
	
	/**
	 * These names are upper case; lowercasing in the lookup makes "RESTRICTIVE" and "ADMIN" match
	 * their keys and "REMOTE_ACCESS" match the remote_access alias.
	 */
	public static String STANDARD_LIST = "RESTRICTIVE, REMOTE_ACCESS, ADMIN";
	private static Map standardPolicies = new HashMap();
	
	public static Policy getStandardPolicyLevels(String byName) {
			// A null name becomes "", which has no entry, so the result is null, as it is for any
			// unknown name.
			return (Policy)standardPolicies.get(byName != null ? byName.toLowerCase() : "");
	}
	/**
	 * These shared instances come from the two-flag constructor, so their id stays null; they are
	 * mutable, and a change to one is seen by every caller that gets it from the lookup.
	 */
	public static Policy RESTRICTIVE = new Policy(false, false);
	public static Policy REMOTE_ACCESS = new Policy(false, true);
	/**
	 * Starts out like REMOTE_ACCESS; the static block below then grants the administrative flags.
	 */
	public static Policy ADMIN = new Policy(false, true);
     
	static {
		// Runs after the three fields above are assigned, because static initializers execute in
		// source order; standardPolicies is declared earlier still, so it exists before the puts.
		ADMIN.setRemoteAccess(true);
		ADMIN.setAdministratePolicies(true);
		ADMIN.setGenerateSuperCerts(true);
		ADMIN.setAdministrateQuestions(true);
		ADMIN.setRemoveBans(true);
		
		standardPolicies.put("restrictive", RESTRICTIVE);
		standardPolicies.put("remote-access", REMOTE_ACCESS);
		standardPolicies.put("remote_access", REMOTE_ACCESS);
		standardPolicies.put("admin", ADMIN);
		standardPolicies.put("default", RESTRICTIVE);
		
	}
	// --------------------------------- Cert restrictions     
    String id = null;
    boolean staticIP = false;     // Is this cert tied to a single IP address     
    String ip = null;
    /**
     * Stays true for policies built with the no-argument constructor.
     */
    boolean remoteAccess = true;      // Access to other systems is allowed
    boolean generateSuperCerts = false;
    boolean administratePolicies = false;
    boolean administrateQuestions = false; // Allows setting the questions/answers for the system.
    boolean removeBans = false;
    
    String ipFilter = null;   
    
    String userID = null;                         // Which user do we represent (if we represent).
    String role = null;                           // If we are a role, which role.
    String defaultAnswer = null;                  // this is the default answer for security questions
	int priority = 0;                       
	/**
	 * 60*60*24*3650 = 315,360,000 seconds, well within int range.
	 */
	int expireCookie = 60*60*24*3650;        // Seconds per 10 years
	/**
	 * 60*60*24*30 = 2,592,000 seconds.
	 */
	int maxTimeBetweenUsage =  60*60*24*30; // Seconds per 30 days
	int usageTimesBeforeReverify = 100000;
	int certsMax = 100000;
	/**
	 * Starts at 0 and is copied along with certsMax, so a copy inherits the current count.
	 */
	int certsCurrent = 0;

	
	/**
	 * The new object comes from the no-argument constructor, so it gets a fresh UUID rather than
	 * this policy's id; every other field is copied.
	 */
	public Policy copy() {
	    	Policy p = new Policy();
	    	p.staticIP = staticIP;     
	        p.ip = ip;
	        p.remoteAccess = remoteAccess;
	        p.generateSuperCerts = generateSuperCerts;
	        p.administratePolicies = administratePolicies;
	        p.administrateQuestions = administrateQuestions;
	        p.removeBans = removeBans;
	        p.ipFilter = ipFilter;   
	        p.userID = userID;
	        p.role = role; 
	        p.defaultAnswer = defaultAnswer;
	    	p.priority = priority;                       
	    	p.expireCookie = expireCookie;
	    	p.maxTimeBetweenUsage = maxTimeBetweenUsage;
	    	p.usageTimesBeforeReverify = usageTimesBeforeReverify;
	    	p.certsMax = certsMax;
	    	p.certsCurrent =certsCurrent;
	    	return p;
		}
    
    public Policy() { 
    	// Only this constructor assigns an id.
    	id = UUIDCreator.generateUUID();
    }

    /**
     * Leaves every other field at its default, including id, which stays null.
     */
    public Policy(boolean staticIP, boolean remoteAccess) {
    	this.staticIP = staticIP;
    	this.remoteAccess = remoteAccess;
    }
	public boolean isRemoteAccess() {
		return remoteAccess;
	}	
	public boolean isStaticIP() {
		return staticIP;
	}
	public void setRemoteAccess(boolean remoteAccess) {
		this.remoteAccess = remoteAccess;
	}
	public void setStaticIP(boolean staticIP) {
		this.staticIP = staticIP;
	}
	public boolean isGenerateSuperCerts() {
		return generateSuperCerts;
	}
	public void setGenerateSuperCerts(boolean generateSuperCerts) {
		this.generateSuperCerts = generateSuperCerts;
	}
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
	public boolean isAdministratePolicies() {
		return administratePolicies;
	}
	public void setAdministratePolicies(boolean administratePolicies) {
		this.administratePolicies = administratePolicies;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getUsageTimesBeforeReverify() {
		return usageTimesBeforeReverify;
	}
	public void setUsageTimesBeforeReverify(int usageTimesBeforeReverify) {
		this.usageTimesBeforeReverify = usageTimesBeforeReverify;
	}
	public int getExpireCookie() {
		return expireCookie;
	}
	public int getMaxTimeBetweenUsage() {
		return maxTimeBetweenUsage;
	}
	public void setExpireCookie(int expireCookie) {
		this.expireCookie = expireCookie;
	}
	public void setMaxTimeBetweenUsage(int maxTimeBetweenUsage) {
		this.maxTimeBetweenUsage = maxTimeBetweenUsage;
	}
	public String getIpFilter() {
		return ipFilter;
	}
	public void setIpFilter(String ipFilter) {
		this.ipFilter = ipFilter;
	}
	public int getCertsCurrent() {
		return certsCurrent;
	}
	public int getCertsMax() {
		return certsMax;
	}
	public void setCertsCurrent(int certsCurrent) {
		this.certsCurrent = certsCurrent;
	}
	public void setCertsMax(int certsMax) {
		this.certsMax = certsMax;
	}
	public boolean isAdministrateQuestions() {
		return administrateQuestions;
	}
	public void setAdministrateQuestions(boolean administrateQuestions) {
		this.administrateQuestions = administrateQuestions;
	}
	public String getDefaultAnswer() {
		return defaultAnswer;
	}
	public void setDefaultAnswer(String defaultAnswer) {
		this.defaultAnswer = defaultAnswer;
	}
	public boolean isRemoveBans() {
		return removeBans;
	}
	public void setRemoveBans(boolean removeBans) {
		this.removeBans = removeBans;
	}
		
}
