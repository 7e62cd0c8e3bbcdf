/*
 * Callbacks a sign-in strategy makes into the framework: report sign-in successes, failures and
 * logouts, ask whether a request is secure, and send the user on after sign-in.
 */
package net.sf.zenrilio;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  What an authentication strategy reports to the framework.
 */
public interface CRManager {

  void recordLoginSuccess(HttpServletRequest req, String userName) ;

  void recordLoginFailure(HttpServletRequest req, String userName) ;

  void redirectAfterLogin(HttpServletRequest req, HttpServletResponse rsp) ;

  boolean isSecure(HttpServletRequest req) ;

  void recordLogout(HttpServletRequest req) ;
}
