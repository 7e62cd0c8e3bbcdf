/*
 * Central manager behind the filter: init reads the configuration, sets up the security service
 * and builds the controllers and auth strategy, so it must run before any request is served.
 * Per-session progress lives in a State stored in the HttpSession, which every query method reads
 * through getState. Requests move through a fixed chain of steps (identify the machine,
 * authenticate the user, certify the machine, return to the intercepted URL), and framework-folder
 * URLs are dispatched to controllers, authlets or logout by the gatekeeper. Login outcomes are
 * recorded with the failure manager and checked against IP, machine and user bans, and a ban found
 * is stored on the State and shown as the ban page.
 */
package net.sf.zenrilio.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.zenrilio.CRConfig;
import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.CRManager;
import net.sf.zenrilio.auth.AuthManager;
import net.sf.zenrilio.ban.ActiveBan;
import net.sf.zenrilio.ban.BannedException;
import net.sf.zenrilio.ban.Disabler;
import net.sf.zenrilio.dto.HibUtil;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.failure.Failure;
import net.sf.zenrilio.failure.FailureManager;
import net.sf.zenrilio.gui.PageBuilder;
import net.sf.zenrilio.matrix.MatrixSettings;
import net.sf.zenrilio.service.SecurityDAOMemory;
import net.sf.zenrilio.service.SecurityService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Manager implementation used by the servlet filter. Talks to the controllers 
 *  and the failure and ban managers.
 */

public class CRManagerImpl implements CRManager {

  private static Log log = LogFactory.getLog(CRManagerImpl.class);

  private CRConfig config ;
  
  public CRConfig getConfig() {
    return config ;
  }

  public FailureManager getFailureManager() {
    return CRFactory.getFailureManager() ;
  }
  
  /** 
   *  The folder under which the framework's own URLs are served.
   */
  String frameworkFolder = null ;

  public String getApplicationContext() {
    return appContext ;
  }

  /**
   * Folder plus slash, e.g. "cr" becomes "cr/"; the filter and the gatekeeper both rely on this
   * exact length and prefix.
   */
  public String getServletURL() {
    return frameworkFolder + "/" ;
  }

  /** 
   *  The context path of the application.
   */
  String appContext = null ;

  /** 
   *  Only for development testing.
   */
  String firstAnswer = null ;

  /**
   * Created in init from this manager; it handles authentication redirects, logout and the extra
   * URLs the filter skips.
   */
  AuthManager authStrategy = null ; 

  /**
   * Static and taken from State.service, so init's mock setup and default policy apply to the one
   * shared service.
   */
  public static SecurityService securityService = State.service ;

  /**
   * These two controllers are built with the manager itself; the others below stay null until
   * init.
   */
  NoCertController noCertCtrl = new NoCertController(this) ;

  SuperCertController superCtrl = new SuperCertController(this) ;

  QuestionController questCtrl = null ;

  PolicyAdminCtrl policyAdminCtrl = null ;

  MatrixAdminCtrl matrixAdminCtrl = null ;

  NoCertMatrixController noCertMtrxCtrl = null ;

  /**
   * Rows, columns and salt boxes are filled in init before the matrix controllers are created.
   */
  MatrixSettings settings = new MatrixSettings() ;


  IPController ipCtrl = null ;

  private static int CERT_BY_QUEST = 1 ;

  private static int CERT_BY_MATRIX = 2 ;

  /**
   * Question certification by default; init switches to the matrix when cr.certify.by is "matrix".
   */
  int certBy = CERT_BY_QUEST ;

  /**
   * getSession creates a session if needed; the State is kept under the State class name and
   * created by StateHolder on first use, so later calls in the same session share it.
   */
  State getState(HttpServletRequest req) {
    HttpSession session = req.getSession() ;
    State out = (State)session.getAttribute(State.class.getName()) ;
    if (out == null) {
      out = StateHolder.getState() ;
      session.setAttribute(State.class.getName(), out) ;
    }
    return out ;
  }

  /**
   * checkUser signals a ban by throwing, so null means the user is not banned and a ban yields its
   * details.
   */
  public ActiveBan getUserBan(String user) {
    try {
      getFailureManager().getBanManager().checkUser(user) ;
      return null ;
    } catch (BannedException e) {
      return e.getBanDetails() ;
    }
  }

  /**
   * Null unless the user is authenticated, which also makes canAdministrateQuestions false for
   * anonymous users.
   */
  public Policy getPolicy(HttpServletRequest req) {
    State st = getState(req) ;
    if (st.isUserAuthenticated()) {
      return st.getPolicy() ;
    }
    return null ;
  }

  /**
   *  True if the user's policy lets him set other users' questions and matrix cards.
   */
  boolean canAdministrateQuestions(HttpServletRequest req) {
    Policy p = getPolicy(req) ;
    return p != null && p.isAdministrateQuestions() ;
  }

  /**
   *  The user named in the userID field where the signed-in user may administer
   *  questions, else the signed-in user.
   */
  String getAdministeredUser(HttpServletRequest req) {
    String inp = req.getParameter("userID") ;
    if (canAdministrateQuestions(req) && inp != null && inp.length() > 0) {
      return inp ;
    }
    return getUserID(req) ;
  }

  /**
   * Resets the session's State in place rather than removing it.
   */
  public void recordLogout(HttpServletRequest req) {
    State st = getState(req) ;
    st.reset() ;
  }

  public String getUserID(HttpServletRequest req) {
    State st = getState(req) ;
    return st.userName ;
  }

  public String getMachineName(HttpServletRequest req) {
    State st = getState(req) ;
    return st.machine.getMachineName() ;
  }

  public boolean isMachineIdentified(HttpServletRequest req) {
    State st = getState(req) ;
    return st.isMachineIdentified() ;
  }

  public String getStateDescription(HttpServletRequest req) {
    State st = getState(req) ;
    return st.toString() ;
  }

  /**
   *  Records a failed login and checks whether the IP, machine or user
   *  is banned as a result.
   */
  public void recordLoginFailure(HttpServletRequest req, String userName) {
    recordFailure(req, userName, FailureActions.LOGIN) ;
  }

  /**
   *  Records a failure of the given action (see FailureActions) and checks
   *  whether the IP, machine or user is banned as a result.
   */
  void recordFailure(HttpServletRequest req, String userName, String action) {
    // The finally block still builds and records the Failure and runs the ban check when getState
    // or State.recordFailure throws; if getState failed, s stays null and no machine id is set.
    State s = null ;
    FailureManager mgr = getFailureManager() ;
    try {
      s = getState(req) ;
      s.recordFailure(userName) ;
    } finally {
      Failure f = new Failure() ;
      f.setAction(action) ;
      f.setIp(req.getRemoteAddr()) ;
      f.setUserID(userName) ;
      // The action string is used as both the action and the failure type.
      f.setFailureType(action) ;
      f.setTimeStamp(System.currentTimeMillis()) ;
      f.setReq(req) ;
      if (s != null && s.machine != null) {
        f.setMachineID(s.machine.getId()) ;
      }
      mgr.recordFailure(f) ;
      // Runs after the failure is handed to the failure manager, so the ban check comes after this
      // attempt is recorded.
      checkBan(s, req, userName, action) ;
    }
  }

  /**
   * Checks IP, then machine when one is known, then user; the first ban stops the rest and is
   * stored on the State, where the filter's next doFilter finds it and serves the ban page.
   */
  private void checkBan(State s, HttpServletRequest req, String user, String action) {
    FailureManager mgr = getFailureManager() ;
    try {
      mgr.getBanManager().checkIP(req.getRemoteAddr(), action) ;
      if (s != null && s.machine != null) {
        mgr.getBanManager().checkMachine(s.machine.getId()) ;
      }
      mgr.getBanManager().checkUser(user, action) ;
    } catch (BannedException e) {
      s.setBannedException(e);
    }
  }

  /**
   *  Records a successful login and checks whether the IP, machine or user
   *  is banned.
   */
  public void recordLoginSuccess(HttpServletRequest req, String userName) {
    // A successful login is still checked against bans, so an already banned user ends up with a
    // banned State.
    State s= getState(req) ;
    s.recordSuccess(userName) ;
    checkBan(s, req, userName, FailureActions.LOGIN) ;
  }


  /**
   * Returns the machine's cookie value, not the machine id used for failures and bans.
   */
  public String getMachineID(HttpServletRequest req) {
    State st = getState(req) ;
    return st.machine.getCookie() ;
  }

  /** 
   *  True if the machine is identified, the user authenticated and the machine certified.
   */
  public boolean isSecure(HttpServletRequest req) {
    State st = getState(req) ;
    if (st.isMachineIdentified() && st.isUserAuthenticated() && st.isMachineCertified()) {
      return true ;
    }
    return false ;
  }
    
  /** 
   *  Redirects correctly after authentication. Does not record the current
   *  page as the intercepted call.
   */
  public void redirectAfterLogin(HttpServletRequest req, HttpServletResponse rsp) {
    redirectToNextStep(req, rsp, false) ;
  }

  /**
   * System and IP bans are checked before any step. The first missing step decides the target: no
   * machine id goes to "appid/", no authentication checks the machine ban and defers to the auth
   * strategy, no certificate goes to "cert/<user>/", and a fully secure State returns to the
   * remembered URL. With rememberPage false the current URL is not stored, so the login page is
   * not taken as the destination.
   */
  private void redirectToNextStep(HttpServletRequest req, HttpServletResponse resp, 
      boolean rememberPage) {
    try {
      getFailureManager().getBanManager().checkSystem() ;
      getFailureManager().getBanManager().checkIP(req.getRemoteAddr()) ;
      State st = getState(req) ;
      if (rememberPage) {
        st.setInterceptedCallURL(req) ;
      }
      if (! st.isMachineIdentified()) {
        Util.gotoURL(appContext, getServletURL() +  "appid/", resp) ;
      } else if (! st.isUserAuthenticated()) {
        getFailureManager().getBanManager().checkMachine(st.machine.getId()) ;
        authStrategy.redirectToAuthentication(req, resp) ; 
      } else if (! st.isMachineCertified()) {
        Util.gotoURL(appContext, getServletURL() +  "cert/" + st.userName + "/", resp) ;
      } else {
        // finally we can redirect to where we wanted to
        Util.gotoURL(appContext, st.getInterceptedCallURL(), resp) ;
      }
    } catch (BannedException e) {
      serveBan(req, resp, e) ;
    } catch (Throwable e) {
      log.info("Unexpected exception: ", e) ;
      // Any other throwable is logged and the generic error page is written instead.
      new PageBuilder(req, resp).writeStart().namedComponent("error").writeEnd() ;
    }
  }

  /**
   * Folder and context path are read first since getServletURL and the redirects use them; the
   * mock store is put in place before the default policy is initiated, and the matrix settings are
   * set before the matrix controllers are built.
   */
  public void init(CRConfig config) {
    this.config = config ;

    String defaultPolicy = config.getProperty("cr.policy.default") ;

    frameworkFolder = config.getProperty("cr.folder") ;
    appContext = config.getProperty("cr.contextpath") ;

    if (AuthManager.isMockMode()) {
      // Mock it up only during the framework is constructed
      SecurityDAOMemory mockDAO = new SecurityDAOMemory() ;
      securityService.store = mockDAO ;
      securityService.rolesProvider = mockDAO ;
    }
    
    HibUtil.setConfig(config.getPropertiesSubset("hibernate")) ;
    
    Policy p = Policy.getStandardPolicyLevels(defaultPolicy) ;
    // A missing standard policy is only reported; the null policy is still passed to
    // initiateDefaultPolicy.
    if (p == null) {
      System.err.println("Standard Policy '" + defaultPolicy + "' does not exist. Please use one of the following standard " +
          "policies for the 'cr.policy.default' config property: " + 
          Policy.STANDARD_LIST) ;
    }
    p = State.service.initiateDefaultPolicy(p) ;

    // the development mode!
    firstAnswer = p.getDefaultAnswer() ;
    // A policy with a default answer prints a warning to standard error.
    if (firstAnswer != null) {
      System.err.println("Running in unsafe mode with first answer: '" + firstAnswer + "'. This is not safe, please remove before using this in production!!") ;
    }

    authStrategy = AuthManager.createAuthManager(this) ;

    questCtrl = new QuestionController(this) ;
    policyAdminCtrl = new PolicyAdminCtrl(this) ;

    // Defaults are a 4 by 4 matrix with 3 salt boxes; a non-numeric value throws
    // NumberFormatException and init stops.
    settings.setCols(Integer.parseInt(config.getProperty("cr.matrix.cols", "4"))) ;
    settings.setRows(Integer.parseInt(config.getProperty("cr.matrix.rows", "4"))) ;
    settings.setSaltBoxes(Integer.parseInt(config.getProperty("cr.matrix.salts", "3"))) ;

    matrixAdminCtrl = new MatrixAdminCtrl(this) ;

    noCertMtrxCtrl = new NoCertMatrixController(this) ;

    ipCtrl = new IPController(this) ;

    Disabler.register() ; 

    // Compared without case; any value other than "matrix" keeps question certification.
    if (config.getProperty("cr.certify.by", "question").equalsIgnoreCase("matrix")) {
      certBy = CERT_BY_MATRIX ;
    }
    
    // Authlets get the application context as their base URL.
    AuthletManager.setBaseURL(getApplicationContext()) ;
  }


  public void interceptAndRedirect(HttpServletRequest req, HttpServletResponse rsp) {
    redirectToNextStep(req, rsp, true) ;
  }

  /**
   * The first matching branch wins, so order matters: cert and appid, then the admin controllers,
   * "clear", "supercert", registered authlets, and "/logout", so an authlet whose pattern matches
   * "/logout" takes it first. Admin controllers run only for secure requests; otherwise nothing is
   * written.
   */
  public void serviceAsGateKeeper(HttpServletRequest req, HttpServletResponse resp) 
      throws ServletException, IOException {
    try {

      getFailureManager().getBanManager().checkSystem() ;
      getFailureManager().getBanManager().checkIP(req.getRemoteAddr()) ;

      String url = req.getServletPath() +
          ((req.getPathInfo() != null) ? req.getPathInfo() : "" ) ;

      // Strips the folder prefix: "/cr/cert/bob/" minus the length of "cr/" gives "/cert/bob/",
      // which keeps the leading slash the checks below expect.
      url = url.substring(getServletURL().length()) ;

      if (url.startsWith("/cert/")) {
        serviceCert(req, resp) ;
      } else if (url.startsWith("/appid/")) {
        getState(req).reviewAppClientIDCookies(req, resp) ;
      } 

      else if (questCtrl.dealsWith(url)) {
        if (isSecure(req)) {
          questCtrl.service(req, resp) ;
        }
      } else if (policyAdminCtrl.dealsWith(url)) {
        if (isSecure(req)) {
          policyAdminCtrl.service(req, resp) ;
        }
      } else if (matrixAdminCtrl.dealsWith(url)){
        if (isSecure(req)) {
          matrixAdminCtrl.service(req, resp) ;
        }
      } else if (ipCtrl.dealsWith(url)) {
        if (isSecure(req)) {
          ipCtrl.service(req, resp) ;
        }
      }

      else if (url.endsWith("clear")) {
        State st = getState(req) ;
        PageBuilder pb = new PageBuilder(req, resp).writeStart().
            namedComponent("clear", "timestamp", "" + System.currentTimeMillis()) ;
        pb.message("Cookie for user '" + st.userName + "' cleared.") ;
        if (! st.cert.isUserSpecific()) {
          pb.message("Super certificate cookie cleared.") ;
        }
        pb.writeEnd() ;

      } else if (url.endsWith("supercert")) {
        superCtrl.handleCreation(req, resp) ;
      } else if (AuthletManager.serveAuthletIfMatchIsFound(url, req, resp)) {
        // successfully hooked up and served an authlet 
      } else if (url.equals("/logout")) {
        authStrategy.logout(req, resp) ;
      } 
    } catch (BannedException e) {
      // The ban is stored on the State as well as served, so the filter serves the ban page again
      // on later requests.
      State st = getState(req) ;
      st.setBannedException(e) ;
      serveBan(req, resp, e) ;
    } catch (Throwable e) {
      log.info("Unexpected exception: ", e) ;
      new PageBuilder(req, resp).writeStart().namedComponent("error").writeEnd() ;
    }
  }

  private void serviceCert(HttpServletRequest req, HttpServletResponse resp) 
      throws BannedException {

    // No act validates the certificate, "clear" and "super" have their own handlers, and any other
    // value goes to certification by question or matrix.
    String act = req.getParameter("act") ;

    if (act == null || (act.length() == 0)) {
      getState(req).validateCertificate(req, resp) ;
    } else if (act.equals("clear")) {
      getState(req).clearCertCookie(req, resp) ;
    } else if (act.equals("super")) {
      superCtrl.handleSetting(req, resp) ;
    } else {
      serviceNoCert(req, resp, act) ;
    }
  }
  
  /** 
   *  Certifies the machine by question or by matrix, as configured.
   */
  void serviceNoCert(HttpServletRequest req, HttpServletResponse resp, String act) 
      throws BannedException {
    if (certBy == CERT_BY_QUEST) {
      log.info("certByQuest") ; 
      noCertCtrl.handle(req, resp, act) ;
    } else if (certBy == CERT_BY_MATRIX) {
      log.info("certByMatrix") ;
      noCertMtrxCtrl.handle(req, resp, act) ;
    }
  }

  /**
   *  Shows the page telling the user that he has no access from this machine,
   *  together with a logout link.
   */
  public void serviceNoRemoteAccess(HttpServletRequest req, 
      HttpServletResponse resp, String status) {

    // The link is the context path plus "logout.jsp"; with cr.contextpath set by the filter as
    // "/app/" this gives "/app/logout.jsp".
    new PageBuilder(req, resp).writeStart().
        namedComponent("noaccess_useronmachine").
        namedComponent("logout_link", "link", getApplicationContext() + "logout.jsp").
        writeEnd() ;
    
  }

  /** 
   *  Serves the ban page for the ban provided in #ex.
   */
  public void serveBan(HttpServletRequest req, HttpServletResponse resp, BannedException ex) {
    // The ban details are logged at info level before the page is built.
    log.info(ex.getBanDetails().getInfo()) ;
    // stored as request attribute for the page
    req.setAttribute("ban", ex.getBanDetails()) ;
    new PageBuilder(req, resp).writeStart().namedComponent("ban").writeEnd() ;
  }
}
