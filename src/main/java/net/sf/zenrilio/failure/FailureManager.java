/*
 * Records each failure against system-wide histories and against per-entity histories keyed by IP,
 * machine ID and user ID, and passes every history whose rule threshold is met to the ban manager.
 * register sorts rules by entity type: each system rule gets one shared history at once, while IP,
 * machine and user rules are kept as templates. recordFailure builds a history array from those
 * templates the first time it sees a key, so keys seen before a later register call never get the
 * new rule's history.
 */
package net.sf.zenrilio.failure;

import java.util.Calendar;
import java.util.HashMap;

import net.sf.zenrilio.ban.BanManager;

/**
 * A FailureManager is the main class used for recording failures and responding
 * with outcomes such as alarms etc.
 */
public class FailureManager {
    BanManager banManager = new BanManager();
    public BanManager getBanManager() {
		return banManager;
	}
    
    FailureHistory[] allFailuresHistory=new FailureHistory[0];
    Rule[] ipThresholds = new Rule[0];
    Rule[] userThresholds = new Rule[0];
    Rule[] machineThresholds = new Rule[0];
    
    HashMap ipFailures = new HashMap();
    HashMap userFailures = new HashMap();
    HashMap machineFailures = new HashMap();

    
    /**
     * This method registers threshold periods for system, IP's, machine id's
     * and users.
     * @param threshold
     */
    public void register(Rule threshold) {
        // Types are compared by reference, so a rule built with a new EntityType("ip") instead of
        // the static constant matches no branch and is dropped without error.
        if (threshold.type==EntityType.SYSTEM)
            allFailuresHistory=addToArray(allFailuresHistory,new FailureHistory(threshold));
        else if (threshold.type==EntityType.IP)
            ipThresholds=addToArray(ipThresholds,threshold);
        else if (threshold.type==EntityType.MACHINE)
            machineThresholds=addToArray(machineThresholds,threshold);
        else if (threshold.type==EntityType.USER)
            userThresholds=addToArray(userThresholds,threshold);
            
    }
    
    
    
    /**
     * This is the main method for recording failures.
     */
    public synchronized void recordFailure(Failure f) {
        // System histories see every failure, before any entity history.
        checkThresholdsAndActivateBans(f, allFailuresHistory);
        // This lookup also runs when f.ip is null; HashMap accepts a null key, so all failures
        // without an IP share one history array.
        FailureHistory[] fails = (FailureHistory[])ipFailures.get(f.ip);
        if (fails==null) {
            fails = createFails(ipThresholds);
            ipFailures.put(f.ip,fails);
        }
        checkThresholdsAndActivateBans(f, fails);
        // Machine and user histories are skipped entirely when the ID is null.
        if (f.getMachineID()!=null) {
            fails = (FailureHistory[])machineFailures.get(f.getMachineID());
            if (fails==null) {
                fails = createFails(machineThresholds);
                machineFailures.put(f.getMachineID(),fails);
            }
            checkThresholdsAndActivateBans(f, fails);
        }
        if (f.getUserID()!=null) {
            fails = (FailureHistory[])userFailures.get(f.getUserID());
            if (fails==null) {
                fails = createFails(userThresholds);
                userFailures.put(f.getUserID(),fails);
            }
            checkThresholdsAndActivateBans(f, fails);
        }
        
        // The histories keep this Failure, so clearing req stops them holding on to the request.
        f.req=null;
    }
    
    /**
     * Builds one history per rule, in rule order; an empty rule array gives an empty array, so the
     * key is stored but nothing is checked.
     */
    private FailureHistory[] createFails(Rule[] thresh) {
        FailureHistory[] out=new FailureHistory[thresh.length];
        for (int i=0;i<out.length;i++)
            out[i]=new FailureHistory(thresh[i]);
        
        return out;
    }
    
    /**
     * Even a failure that a rule's criteria exclude still triggers trimming and the threshold
     * test, so bans fire again on every failure while the count stays at or above the threshold.
     */
    private void checkThresholdsAndActivateBans(Failure f, FailureHistory[] arr) {
        for (int i=0;i<arr.length;i++) {
            arr[i].add(f);
            if (arr[i].thresholdMet())
                activateBans(arr[i],f);
        }
    }

    private void activateBans(FailureHistory history, Failure f) {
        banManager.activateBans(history, f);
    }
    
    /**
     * @param arr History array
     * @param th Element that should be added to the array
     * @return
     */
    private FailureHistory[] addToArray(FailureHistory[] arr, FailureHistory th) {
        // A grown copy replaces the array rather than being changed in place.
        FailureHistory[] out = new FailureHistory[arr.length+1];
        System.arraycopy(arr, 0, out, 0, arr.length);
        out[arr.length]=th;
        return out;
    }
    
    /**
     * @param arr Rule array
     * @param th Element that should be added to the array
     * @return
     */
    private Rule[] addToArray(Rule[] arr, Rule th) {
        Rule[] out = new Rule[arr.length+1];
        System.arraycopy(arr, 0, out, 0, arr.length);
        out[arr.length]=th;
        return out;
    }
    
    
  /**
   * Ten user IDs cycle, so each gets 100 failures one second apart; the user rule's limit of 3 is
   * first met at i=20 for testuser0.
   */
  public static void main(String[] args) throws Exception{
      FailureManager mgr = new FailureManager();
      
      mgr.register(new Rule("system-failures-max100",EntityType.SYSTEM,Calendar.MINUTE,10,100));
      mgr.register(new Rule("user-authentication-max3",EntityType.USER,Calendar.MINUTE,10,3).addCriteria(FailureCriteria.whereActionIs("user.authentication")));
      mgr.register(new Rule("ip-failures-max10",EntityType.IP,Calendar.MINUTE,10,10));
      mgr.register(new Rule("machine-failures-max10",EntityType.MACHINE,Calendar.MINUTE,10,10));
      
      
      long base=System.currentTimeMillis();
      for( int i=0;i<1000;i++ ) {
          System.out.println("____ Test "+i+" ____");
          Failure f = new Failure("user.authentication", "user login failed", "192.168.0.0", "testuser"+(i%10), "ws00001", "",
            "user.authentication",null,
            base-i*1000);
          
          mgr.recordFailure(f);
      }
      
      
  }
}
