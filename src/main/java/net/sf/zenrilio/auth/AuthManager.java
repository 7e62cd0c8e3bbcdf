/*
 * Builds the authentication strategy whose class the cr.auth setting names, falling back to
 * DBIDStore, and initialises it with the manager's configuration. It then registers an authlet
 * that hands each request matching the strategy's URL pattern to the strategy's service method.
 * The returned AuthManager only forwards: sign-in and logout become redirects to the strategy's
 * URLs, and skip patterns come straight from it. The strategy field is set only in
 * createAuthManager.
 */
package net.sf.zenrilio.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.identity.DBIDStore;
import net.sf.zenrilio.servlet.AuthletManager;
import net.sf.zenrilio.servlet.CRManagerImpl;
import net.sf.zenrilio.servlet.Util;

/**
 *  Creates the authentication strategy named by the cr.auth setting, hooks
 *  its pages up as an authlet and sends users to it.
 */
public class AuthManager {

  AuthStrategy strategy = null ;

  /**
   *  True when cr.mock=true: certificates, policies and questions are then kept in memory.
   */
  public static boolean isMockMode() {
    return "true".equals(CRFactory.getConfig().getProperty("cr.mock")) ;
  }

  public static AuthManager createAuthManager(CRManagerImpl mgr) {
    String className = mgr.getConfig().getProperty("cr.auth", DBIDStore.class.getName()) ;
    AuthManager out = new AuthManager() ;
    try {
      // A class that cannot be loaded or created, or is no AuthStrategy, becomes a
      // RuntimeException naming the class, with the cause kept.
      out.strategy = (AuthStrategy)Util.getInstance(className) ;
    } catch (Exception e) {
      throw new RuntimeException("Authentication strategy '" + className + "' could not be created", e) ;
    }
    out.strategy.init(mgr.getConfig()) ;

    // A final local lets the anonymous authlet reach the strategy.
    final AuthStrategy strategy = out.strategy ;
    AuthletManager.Authlet authlet = new AuthletManager.Authlet() {
      public void redirectRequest(HttpServletRequest req, HttpServletResponse resp) {
        strategy.service(req, resp) ;
      }
    } ;
    authlet.setPattern(strategy.getURLPattern()) ;
    AuthletManager.addAuthlet(authlet) ;
    return out ;
  }

  public void redirectToAuthentication(HttpServletRequest req, HttpServletResponse resp) {
    Util.gotoURL(strategy.getURLStartingPoint(), resp) ;
  }

  public void logout(HttpServletRequest req, HttpServletResponse resp) {
    Util.gotoURL(strategy.getLogoutURL(), resp) ;
  }

  public String [] getURLPatternsToSkip() {
    return strategy.getURLPatternsToSkip() ;
  }
}
