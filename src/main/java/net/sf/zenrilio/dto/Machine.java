/*
 * Holds a machine's id, IP address and name, plus a flag for whether it already exists in the
 * database, as a plain bean.
 */
package net.sf.zenrilio.dto;

public class Machine {
	public Machine() {}
	public Machine(String id) { this.id = id; }
	
	
    String id = null;
    String ip = null;
    String machineName = null;
	boolean existsInDatabase = false;
    
    public void userLoginNotified() {
    	
    }

	/**
	 * The cookie value is the machine id itself, so setId changes it too.
	 */
	public String getCookie() {
		return id;
	}
	public boolean isExistsInDatabase() {
		return existsInDatabase;
	}
	public void setExistsInDatabase(boolean existsInDatabase) {
		this.existsInDatabase = existsInDatabase;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMachineName() {
		return machineName;
	}
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
	
	
	
	
}
