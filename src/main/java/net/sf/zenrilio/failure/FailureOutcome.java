package net.sf.zenrilio.failure;

/**
 * These outcomes are called if a certain threshold is met. It should be extended if other
 * behaviors are needed.
 */
public class FailureOutcome {
    /**
     * Outcome called when the system is under attack, thresholds defining attacks on the system
     * is reached.
     * @param causedBy
     * @param thres
     */
    public void restrictAllSystemAccess(Failure causedBy, Rule[] thres) {
        System.out.println("restrictAllSystemAccess: "+causedBy);
    }
    /**
     * Outcome called when a certain IP misbehaves.
     * @param causedBy
     * @param thres
     */
    public void restrictIP(Failure causedBy, Rule[] thres) {
        System.out.println("restrictIP: "+causedBy.ip);
    }

    /**
     * This is called when a certain machine is misbehaving.
     * @param causedBy
     * @param thres
     */
    public void restrictMachineID(Failure causedBy, Rule[] thres) {
        System.out.println("restrictMachineID: "+causedBy.machineID);
    }
    /**
     * This is called when a certain user is misbehaving.
     * @param causedBy
     * @param thres
     */
    public void restrictUserID(Failure causedBy, Rule[] thres) {
        System.out.println("restrictUserID: "+causedBy.userID);
    }
}
