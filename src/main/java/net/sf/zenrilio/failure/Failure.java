package net.sf.zenrilio.failure;

import javax.servlet.http.HttpServletRequest;

/**
 * A Failure is a data container used for holding information about a failure
 * and is used in combination with {@link FailureManager#recordFailure(Failure)}
 */
public class Failure {
    String action=null;
    String description=null;
    String ip=null;
    String userID=null;
    String machineID=null;
    String certID=null;
    long timeStamp=0;
    String failureType=null;
    transient HttpServletRequest req;
    
    /**
     * 
     * @param action
     * @param description
     * @param ip
     * @param userID
     * @param machineID
     * @param certID
     * @param failureType
     * @param req
     * @param timeStamp
     */
    public Failure(String action, String description, String ip, String userID, String machineID, String certID,
    		String failureType,
    		HttpServletRequest req,
    		long timeStamp) {
        super();
        this.action = action;
        this.description = description;
        this.ip = ip;
        this.userID = userID;
        this.machineID = machineID;
        this.certID = certID;
        this.failureType=failureType;
        this.req=req;
        this.timeStamp=timeStamp;
    }

    public Failure() {
    	
    }
    
    
    
    public String getAction() {
        return action;
    }
    /**
     * @return Returns the certID.
     */
    public String getCertID() {
        return certID;
    }
    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }
    /**
     * @return Returns the ip.
     */
    public String getIp() {
        return ip;
    }
    /**
     * @return Returns the machineID.
     */
    public String getMachineID() {
        return machineID;
    }
    /**
     * @return Returns the userID.
     */
    public String getUserID() {
        return userID;
    }
    /**
     * @param action The action to set.
     */
    public void setAction(String action) {
        this.action = action;
    }
    /**
     * @param certID The certID to set.
     */
    public void setCertID(String certID) {
        this.certID = certID;
    }
    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * @param ip The ip to set.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }
    /**
     * @param machineID The machineID to set.
     */
    public void setMachineID(String machineID) {
        this.machineID = machineID;
    }
    /**
     * @param userID The userID to set.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }
    
    /**
     * @return Returns the failureType.
     */
    public String getFailureType() {
        return failureType;
    }
    
    /**
     * @param failureType The failureType to set.
     */
    public void setFailureType(String failureType) {
        this.failureType = failureType;
    }
    /**
     * @return Returns the timeStamp.
     */
    public long getTimeStamp() {
        return timeStamp;
    }
    /**
     * @param timeStamp The timeStamp to set.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    /**
     * @return Returns the req.
     */
    public HttpServletRequest getReq() {
        return req;
    }
    /**
     * @param req The req to set.
     */
    public void setReq(HttpServletRequest req) {
        this.req = req;
    }
}
