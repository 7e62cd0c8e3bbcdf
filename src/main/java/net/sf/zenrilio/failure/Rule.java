package net.sf.zenrilio.failure;

import java.util.Calendar;
import java.util.SortedSet;

import net.sf.zenrilio.ban.BanDefinition;

/**
 * Class containing rules about different scenarios of how and when these thresholds should be
 * triggered <br>
 * <br>
 *<ul>
 *<li>entityType and time is used to describe which entity and for which time period ({@link EntityType})</li>
 *<li>threshold defines how many failures of the same entity and during the same 
 *   time span that will initiate a callback call</li>
 *<li> {@link FailureCriteria} controls which failures are counted</li>
 *</ul>
 */
public class Rule {
    /**
     * Entity that should be supervised and guarded by this threshold
     */
    EntityType type=null;
    int threshold=0;
    /**
     * Period of time that the threshold represents (in milliseconds).
     */
    long timespan=0;
    FailureCriteria[] criteria=new FailureCriteria[0];
    BanDefinition[] bans = new BanDefinition[0];
    
	String name=null;

    public Rule(String name, EntityType entityType, long timespan, int threshold) {
        super();
        this.name=name.toString();
        this.type = entityType;
        this.timespan = timespan;
        this.threshold = threshold;
    }
    /**
     * 
     * @param name
     * @param entityType
     * @param timespanUnit one of Calendar.DATE, Calendar.HOUR, Calendar.MINUTE, Calendar.SECOND 
     * @param timespanAmount needs to correspond to the timespanUnit (such that if timespanUnit=Calendar.DATE timespanAmount=1 is translated to 1 day)
     * @param threshold
     */
    public Rule(String name, EntityType entityType, int timespanUnit, int timespanAmount,int threshold) {
        super();
        this.name=name.toString();
        this.type = entityType;
        long t=0;
        if (timespanUnit==Calendar.SECOND)
            t=timespanAmount*1000l;
        else if (timespanUnit==Calendar.MINUTE)
            t=timespanAmount*60l*1000l;
        else if (timespanUnit==Calendar.HOUR)
            t=timespanAmount*60l*60l*1000l;
        else if (timespanUnit==Calendar.DATE)
            t=timespanAmount*24l*60l*60l*1000l;
        else
            throw new RuntimeException("Only Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR and Calendar.DATE can be used");
            
        
        this.timespan = t;
        this.threshold = threshold;
    }
    
    /**
     * @return
     */
    public String getName(){
    	return name;
    }

    public Rule addCriteria(FailureCriteria c) {
        criteria=addToArray(criteria,c);
        return this;
    }

    public Rule addBan(BanDefinition b) {
        bans=addToArray(bans,b);
        return this;
    }
    
    
    
    /**
     * @return Returns the bans.
     */
    public BanDefinition[] getBans() {
        return bans;
    }
    
 
    boolean include(Failure f) {
        boolean out=true;
        for ( int i=0;i<criteria.length;i++ ) {
            out&=criteria[i].meetsCriteria(f);
        }
        
        return out;
    }
    
    boolean thresholdMet(SortedSet failures) {
        if (failures.size()>threshold-1)
            return true;
        return false;
    }
    
    private FailureCriteria[] addToArray(FailureCriteria[] arr, FailureCriteria th) {
        FailureCriteria[] out = new FailureCriteria[arr.length+1];
        System.arraycopy(arr, 0, out, 0, arr.length);
        out[arr.length]=th;
        return out;
    }
    /**
     * @param arr BanDefinition array
     * @param th Element that should be added to the array
     * @return
     */
    private BanDefinition[] addToArray(BanDefinition[] arr, BanDefinition th) {
        BanDefinition[] out = new BanDefinition[arr.length+1];
        System.arraycopy(arr, 0, out, 0, arr.length);
        out[arr.length]=th;
        return out;
    }
    
}
