package net.sf.zenrilio.failure;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A FailureHistory is a history bag for a particular threshold for a particular entity
 */
public class FailureHistory {
    private Rule rule=null;
    
    /**
     * @return Returns the threshold.
     */
    public Rule getRule() {
        return rule;
    }
    
    /**
     * 
     * @param rule
     */
    FailureHistory(Rule rule) {
        this.rule=rule;
    }
    
    
    
    
    private SortedSet list = new TreeSet(new FailTimeSorter());
    private Failure earliest=null;
    
    /**
     * This adds new failures to the threshold history
     * @param f
     */
    synchronized void add(Failure f) {
        if (rule.include(f)) {
            list.add(f);
            
            //this will keep track of the oldest failure in order to decide 
            // if it is out of the threshold period
            if (earliest==null)
                earliest=f;
            else if (f.timeStamp<earliest.timeStamp) {
                synchronized(this) {
                    if (f.timeStamp<earliest.timeStamp)
                        earliest=f;
                }
            }
        }
    }
    
    /**
     * This call initiates the cleanup of old failures and determines if the
     * threshold has been met in regards to number of failures for the period
     * @return
     */
    synchronized boolean thresholdMet() {
        trim();
        return rule.thresholdMet(list);
    }
    
    /**
     * This method will remove failures that are older than the threshold period
     *
     */
    private void trim() {
        if (earliest!=null) {
            if (earliest.timeStamp < (System.currentTimeMillis()-rule.timespan)) {
                synchronized(this) {
                    list=new TreeSet(list.tailSet(new Long(System.currentTimeMillis()-rule.timespan)));
                    earliest=list.isEmpty() ? null : (Failure)list.first();
                }
            }
        }
    }
    
    static class FailTimeSorter implements Comparator {
        public int compare(Object o1, Object o2) {
            long l1=0;
            long l2=0;
            
            if (o1 instanceof Failure)
                l1=((Failure)o1).timeStamp;
            if (o2 instanceof Failure)
                l2=((Failure)o2).timeStamp;
            
            if (o1 instanceof Long)
                l1=((Long)o1).longValue();
            if (o2 instanceof Long)
                l2=((Long)o2).longValue();
            
            if (l1 != l2 || o1 == o2)
                return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
            // a time sorts before its own failures; failures of one time are told apart
            if (o1 instanceof Long)
                return -1;
            if (o2 instanceof Long)
                return 1;
            return System.identityHashCode(o1) < System.identityHashCode(o2) ? -1 : 1;
        }
    }
}
