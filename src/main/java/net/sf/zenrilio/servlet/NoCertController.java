package net.sf.zenrilio.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.ban.BannedException;
import net.sf.zenrilio.dto.SecurityQuestion;
import net.sf.zenrilio.gui.PageBuilder;

/**
 *  Certifies a machine after sign-in by the user's security question, or by
 *  the default policy's default answer where the user has no question.
 */
public class NoCertController {

  CRManagerImpl mgr = null ;

  NoCertController(CRManagerImpl mgr) {
    this.mgr = mgr ;
  }

  /**
   *  Asks the question for a status such as "nocert", "faked" or "invalid: N",
   *  and checks the answer sent with act=answer.
   */
  public void handle(HttpServletRequest req, HttpServletResponse resp, String act) 
      throws BannedException {
    State st = mgr.getState(req) ;
    if (! st.allowNewCert() || ! canCertify(st)) {
      mgr.serviceNoRemoteAccess(req, resp, act) ;
    } else if (! "answer".equals(act)) {
      show(req, resp, st, null) ;
    } else if (isRightAnswer(req, st)) {
      certify(req, resp, st) ;
    } else {
      mgr.recordFailure(req, st.userName, FailureActions.CERTIFY) ;
      if (st.getBannedException() != null) {
        throw st.getBannedException() ;
      }
      show(req, resp, st, "Wrong answer, please try again.") ;
    }
  }

  boolean canCertify(State st) {
    return st.currentQuestion != null || st.getQuestion() != null || mgr.firstAnswer != null ;
  }

  void show(HttpServletRequest req, HttpServletResponse resp, State st, String message) {
    SecurityQuestion q = st.getQuestion() ;
    PageBuilder pb = startPage(req, resp, message) ;
    pb.textInput((q != null) ? q.getQuestion() : "Default answer", "answer", "") ;
    endPage(pb) ;
  }

  /**
   *  An empty answer is a wrong one.
   */
  boolean isRightAnswer(HttpServletRequest req, State st) {
    String answer = req.getParameter("answer") ;
    if (answer == null || answer.length() == 0) {
      return false ;
    }
    if (st.currentQuestion == null) {
      return answer.equalsIgnoreCase(mgr.firstAnswer) ;
    }
    return st.isSecurityAnswer(answer) ;
  }

  /**
   *  Names the machine, authors its certificate and sets the certificate cookie,
   *  which sends the browser on to the page first asked for.
   */
  void certify(HttpServletRequest req, HttpServletResponse resp, State st) {
    String name = req.getParameter("name") ;
    if (name != null && name.length() > 0) {
      st.nameLocation(name) ;
    }
    try {
      st.authorFirstCert(req.getRemoteAddr(), req.getParameter("userSpecific") != null) ;
    } catch (RuntimeException e) {
      mgr.serviceNoRemoteAccess(req, resp, e.getMessage()) ;
      return ;
    }
    st.processAfterCertSuccess(resp) ;
  }

  PageBuilder startPage(HttpServletRequest req, HttpServletResponse resp, String message) {
    PageBuilder pb = new PageBuilder(req, resp).writeStart().
        form("Certify this computer", "Certify", "?act=answer") ;
    if (message != null) {
      pb.message(message) ;
    }
    return pb ;
  }

  void endPage(PageBuilder pb) {
    pb.textInput("Name of this computer (optional)", "name", "").
        checkbox("Certificate for me only, not for every user of this computer", "userSpecific", true).
        writeEnd() ;
  }
}
