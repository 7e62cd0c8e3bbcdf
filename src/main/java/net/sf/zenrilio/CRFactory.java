package net.sf.zenrilio;

import net.sf.zenrilio.bdl.LockoutRuleParser;
import net.sf.zenrilio.failure.FailureManager;
import net.sf.zenrilio.failure.Rule;
import net.sf.zenrilio.servlet.CRManagerImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Holds the framework's single configuration, manager and failure manager.
 */
public class CRFactory {

  private static Log log = LogFactory.getLog(CRFactory.class);

  private static CRConfig config = new CRConfig() ;

  private static CRManagerImpl manager = null ;

  private static FailureManager failureManager = null ;

  public static CRConfig getConfig() {
    return config ;
  }

  /**
   *  The manager is stored before its init runs, since the authentication
   *  strategy asks for it again while it is being initialised.
   */
  public static synchronized CRManager getManager() {
    if (manager == null) {
      manager = new CRManagerImpl() ;
      manager.init(config) ;
    }
    return manager ;
  }

  /**
   *  The failure manager, holding the lockout rules of the cr.lockout setting.
   */
  public static synchronized FailureManager getFailureManager() {
    if (failureManager == null) {
      failureManager = new FailureManager() ;
      String source = config.getProperty("cr.lockout") ;
      if (source != null) {
        Rule [] rules = LockoutRuleParser.parseBanDefinitions(source) ;
        if (rules == null) {
          log.warn("The lockout rules could not be parsed: " + source) ;
        } else {
          for (int i = 0; i < rules.length; i++) {
            failureManager.register(rules[i]) ;
          }
        }
      }
    }
    return failureManager ;
  }
}
