package net.sf.zenrilio.servlet;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Allows an application developer to hook up custom intercepts.<p>
 *
 *  An authlet is registered with a URL pattern. When a request to the framework
 *  folder matches the pattern of a registered authlet, the request is handed to
 *  that authlet.
 */
public class AuthletManager {
 
  /** 
   *  Accepts a string like /login* /*.login and converts it to a 
   *  regular expression as used in java.util.regex.Pattern for matching.
   * 
   */
  public static String urlPatternToRegexp(String urlPattern) {
    String out = Pattern.quote(urlPattern).replace("*", "\\E[\\S]*\\Q") ;
    return out ;
  }

  public static void main(String [] args) throws Exception {
    String e1 = urlPatternToRegexp("/login*") ;
    String e2 = urlPatternToRegexp("/*.login") ;
    Pattern p1 = Pattern.compile(e1) ;
    Pattern p2 = Pattern.compile(e2) ;
    Pattern [] pa = {p1, p2} ;
    System.out.println(matches(pa, "/login.jsp")) ;
    System.out.println(matches(pa, "/login.html")) ;
    System.out.println(matches(pa, "/logins.html")) ;
    System.out.println(matches(pa, "/login/index.jsp")) ;
    System.out.println(matches(pa, "/main.jsp")) ;
    System.out.println(matches(pa, "/main.login")) ;
  }  

  public static boolean matches(Pattern [] patterns, String url) {
    for (int i=0; i < patterns.length; i++) {
      if (patterns[i].matcher(url).matches()) {
        return true ;
      } 
    }
    return false ;
  }

  static Authlet [] hooks = {} ;

  public static boolean serveAuthletIfMatchIsFound(String url, 
      HttpServletRequest req, HttpServletResponse resp) {
    for (int i=0; i < hooks.length; i++) {
      if (hooks[i].getPattern().matcher(url).matches()) {
        hooks[i].redirectRequest(req, resp) ;
        return true ;
      } 
    }
    return false ;
  }

  public abstract static class Authlet {

    Pattern p = null ;

    public abstract void redirectRequest(HttpServletRequest req, HttpServletResponse resp) ;

    public void setPattern(String urlPattern) {
      this.p = Pattern.compile(urlPatternToRegexp(urlPattern)) ;
    }

    public void setPattern(Pattern pattern) {
      this.p = pattern ;
    }

    public Pattern getPattern() {
      return p ;
    }

    /**
     *  The base url is the context path of the application.
     */
    public String getBaseURL() {
      return baseURL ;
    }
  }

  static String baseURL = null ;

  /** 
   *  This is the context path.
   */
  public static void setBaseURL(String baseUrl) {
    baseURL = baseUrl ;
  }

  public static void addAuthlet(Authlet authlet) {
    hooks = addToArray(hooks, authlet) ;
  }

  private static Authlet [] addToArray(Authlet [] arr, Authlet authlet) {
    Authlet [] out = new Authlet [arr.length + 1 ] ;
    System.arraycopy(arr, 0, out, 0, arr.length) ;
    out[arr.length] = authlet ;
    return out ;
  }
}
