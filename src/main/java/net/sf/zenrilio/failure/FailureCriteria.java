package net.sf.zenrilio.failure;

/**
 * Failure criteria instances are used to control which failures are 
 * included in the actual threshold count.
 */
public abstract class FailureCriteria {
    public abstract boolean meetsCriteria(Failure f);
    
    
    /**
     * This method matches a regular expression with a failure action 
     * to decide if the failure should be included in threshold counts  
     * @param action
     * @return
     */
    public static FailureCriteria whereActionMatchesRegexp(String action) {
        return ActionCriteria.matches(action);
    }
    
    /**
     * This method checks to see if a failure action is exactly equal to
     * a string to decide if the failure should be included in threshold counts  
     * @param action
     * @return
     */
    public static FailureCriteria whereActionIs(String action) {
        return ActionCriteria.equals(action);
    }
    
    private static class ActionCriteria extends FailureCriteria {
        String act=null;
        boolean exact=false;
        public static ActionCriteria matches(String action) {
            ActionCriteria out = new ActionCriteria();
            out.act=action;
            out.exact=false;
            
            return out;
        }
        public static ActionCriteria equals(String action) {
            ActionCriteria out = new ActionCriteria();
            out.act=action;
            out.exact=true;
            
            return out;
        }
        public boolean meetsCriteria(Failure f) {
            if (exact)
                return f.action.equals(act);
                
            return f.action.matches(act);
        }
    }
}
