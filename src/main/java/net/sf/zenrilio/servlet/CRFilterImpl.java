/*
 * Servlet filter that gates every request of the application. On the first request (unless
 * cr.disabled is "true") it builds the skip patterns once from the ignore list, the ignore regexp,
 * the framework folder and the auth strategy's own URLs. Each request then loads the session
 * State: a banned session is replaced and shown the ban page, skip-matched framework URLs go to
 * the manager's gatekeeper, other skip-matched URLs pass on, and unskipped URLs pass only when the
 * manager finds the request secure. The State is saved back in a finally block, and init must run
 * before the first doFilter because the lazy setup reads the configuration it fills.
 */
package net.sf.zenrilio.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRConfig;
import net.sf.zenrilio.CRFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Catches all requests and redirects those that do not come from a user who is 
 *  authenticated on an identified and certified machine. URLs matching the skip 
 *  patterns pass through; requests to the framework folder are handled by the manager.
 *  A banned session is invalidated and the ban page is served.
 */
public class CRFilterImpl implements Filter {

  private static Log log = LogFactory.getLog(CRFilterImpl.class);

  /**
   * Set by init, so getInstance returns null until the container has initialised the filter.
   */
  static CRFilterImpl instance = null ;

  public static CRFilterImpl getInstance() {
    return instance ;
  }

  /**
   * Null means "not built yet"; volatile lets the unlocked check in localInit see the array that
   * doInit assigns only after the list is complete.
   */
  volatile Pattern [] skipPatterns = null ;

  /**
   * Fetched from CRFactory in doInit; stays null when the framework is disabled.
   */
  CRManagerImpl manager = null ;

  /**
   * The manager's servlet URL, i.e. the folder with a trailing slash: folder "cr" gives "cr/",
   * used both as a skip pattern and as the gatekeeper prefix.
   */
  String servletName = null ;

  CRConfig config = null ;

  /**
   * Static, so the first request through any instance fixes the context path for all of them.
   */
  private static String CONTEXT_PATH = null ;


  /**
   * Set only by doInit; once true, every request goes straight down the chain and the lazy setup
   * is not attempted again.
   */
  public boolean frameworkIsDisabled = false ;

  /**
   * Reads the filter parameters into the framework configuration.
   *
   * @param filterConfig the filter configuration
   */
  public void init(FilterConfig filterConfig) throws ServletException {
    // The factory's configuration is filled from the filter parameters here; doInit later reads
    // cr.disabled and the ignore settings from it.
    config = CRFactory.getConfig();
    config.setProperties(filterConfig) ;
    instance = this ;
  }

  public void destroy() {
  }

  public void doFilter(ServletRequest servletRequest, 
      ServletResponse servletResponse,
      FilterChain chain) throws ServletException, IOException {
    HttpServletRequest req = (HttpServletRequest) servletRequest ;
    HttpServletResponse resp = (HttpServletResponse)servletResponse ;

    // Captured before localInit because doInit writes it into cr.contextpath.
    if (CONTEXT_PATH == null) {
      CONTEXT_PATH = req.getContextPath() ;
    }
    if (! frameworkIsDisabled) {
      localInit(req) ;
    }
    // Checked a second time because localInit may have just set the flag.
    if (frameworkIsDisabled) {
      chain.doFilter(servletRequest, servletResponse) ;
      return ;
    }
    State st = StateHolder.getStateFromSession(req, manager) ;
    try {
      if (st.getBannedException() != null) {
        // Invalidating and then calling getSession leaves the request with a new, empty session
        // before the ban page is served.
        req.getSession().invalidate() ;
        req.getSession() ;
        manager.serveBan(req, resp, st.getBannedException()) ;
        return ;
      } 

      // Full path inside the context, e.g. servlet path "/cr" plus path info "/cert/bob/" gives
      // "/cr/cert/bob/"; patterns must match this whole string.
      String url = req.getServletPath() + 
          ((req.getPathInfo() != null) ? req.getPathInfo() : "" ) ;

      if (AuthletManager.matches(skipPatterns, url)) {
        log.debug(url + " matched skip patterns") ; 
        if (url.startsWith("/" + servletName)) {
          manager.serviceAsGateKeeper(req, resp) ;
        } else {
          chain.doFilter(servletRequest, servletResponse) ;
        }
      } else {
        log.debug(url + " did not match skip patterns") ; 
        // Unskipped URLs need an identified machine, an authenticated user and a certified
        // machine; otherwise the manager redirects and remembers the page.
        if (! manager.isSecure(req)) {
          manager.interceptAndRedirect(req, resp) ;
        } else {
          chain.doFilter(servletRequest, servletResponse) ;
        }
      }
    } finally {
      StateHolder.saveStateToSession(st, req) ;
    }

  } //doFilter


  /**
   * Lock-free fast path; only the first requests, while skipPatterns is still null, reach the
   * synchronized method.
   */
  private void localInit(HttpServletRequest req) {
    if (skipPatterns == null) {
      localSyncInit(req) ;
    }
  }

  private synchronized void localSyncInit(HttpServletRequest req) {
    // Re-checked under the lock so concurrent first requests build the patterns only once.
    if (skipPatterns == null) {
      doInit(req) ;
    }
  }

  private void doInit(HttpServletRequest req) {

    if (config.getProperty("cr.disabled", "").equals("true")) {
      log.warn("The Cookie-revolver security framework is disabled.") ;
      frameworkIsDisabled = true ;
      return ;
    }
    // Context path with a trailing slash, e.g. "/app" becomes "/app/"; it is set before the
    // manager is fetched.
    config.setProperty("cr.contextpath", CONTEXT_PATH + "/") ;

    manager = (CRManagerImpl)CRFactory.getManager() ;

    ArrayList list = new ArrayList() ;

    this.servletName = manager.getServletURL() ;

    String urlP = config.getProperty("cr.filter.ignore") ;
    if (urlP != null) {
      String [] arr = (urlP + " ").replace(',', ' ').split("\\s") ;
      addURLPatternsToList(arr, list) ;
    }

    String rx = config.getProperty("cr.filter.ignore.regexp") ;
    if (rx != null) {
      try {
        // The whole property is one full-match regexp; an invalid one is logged and skipped while
        // the other patterns still apply.
        Pattern p = Pattern.compile(rx) ;
        list.add(p) ;
      } catch (PatternSyntaxException e) {
        log.warn(e) ;
      }
    }

    addURLPatternToList(servletName + "*", list) ;

    addURLPatternsToList(manager.authStrategy.getURLPatternsToSkip(), list) ;

    // Assigned last, so a non-null skipPatterns is always the finished list.
    skipPatterns = (Pattern [])list.toArray(new Pattern [list.size()]) ;

  } //doInit

  /**
   * A null array adds nothing; each entry is trimmed before conversion.
   */
  private void addURLPatternsToList(String [] arr, List list) {
      if (arr != null) {
        for (int i=0; i<arr.length; i++) {
          addURLPatternToList(arr[i].trim(), list) ;
        }
    }
  } 

  /**
   * Blank patterns are ignored, a leading slash is added ("login*" becomes "/login*") and the
   * result goes through urlPatternToRegexp, where each "*" matches any run of non-whitespace; a
   * pattern that fails to compile is skipped.
   */
  private void addURLPatternToList(String urlPattern, List list) {
    if ((urlPattern == null) || (urlPattern.trim().length() == 0)) {
      return ;
    }
    if (! urlPattern.startsWith("/")) {
      urlPattern = "/" + urlPattern ;
    }
    if ((list != null) && (urlPattern != null)) {
      try {
        Pattern p = Pattern.compile(AuthletManager.urlPatternToRegexp(urlPattern)) ;
        list.add(p) ;
      } catch (PatternSyntaxException e) {
        e.printStackTrace() ;
      } 
    }
  } 
} // CRFilter
