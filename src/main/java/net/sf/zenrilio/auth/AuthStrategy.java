package net.sf.zenrilio.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRConfig;

/**
 *  A way of signing users in, served under the framework folder.
 */
public interface AuthStrategy {

  void init(CRConfig config) ;

  void service(HttpServletRequest req, HttpServletResponse resp) ;

  /** The pattern, relative to the framework folder, of the URLs this strategy serves. */
  String getURLPattern() ;

  /** The URL that sign-in starts at. */
  String getURLStartingPoint() ;

  /** Further URL patterns the filter lets through, or null. */
  String [] getURLPatternsToSkip() ;

  String getLogoutURL() ;
}
