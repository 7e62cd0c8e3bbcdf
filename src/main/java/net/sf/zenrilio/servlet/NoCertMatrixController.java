package net.sf.zenrilio.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.gui.PageBuilder;
import net.sf.zenrilio.matrix.Challenge;
import net.sf.zenrilio.matrix.MatrixDAO;
import net.sf.zenrilio.matrix.MatrixDTO;
import net.sf.zenrilio.matrix.VerificationManager;

/**
 *  Certifies a machine by the user's matrix card (cr.certify.by=matrix): the
 *  user types the letters in the boxes the challenge names. The challenge is
 *  kept in the HTTP session between the two requests.
 */
public class NoCertMatrixController extends NoCertController {

  private static final String CHALLENGE = Challenge.class.getName() ;

  MatrixDAO dao = new MatrixDAO() ;

  NoCertMatrixController(CRManagerImpl mgr) {
    super(mgr) ;
  }

  /**
   *  Only a user with a card on file can certify.
   */
  boolean canCertify(State st) {
    return dao.loadMatrix(st.userName) != null ;
  }

  void show(HttpServletRequest req, HttpServletResponse resp, State st, String message) {
    Challenge c = verifier(st).createChallenge() ;
    req.getSession().setAttribute(CHALLENGE, c) ;
    PageBuilder pb = startPage(req, resp, message) ;
    String [] boxes = c.getBoxNames() ;
    for (int i = 0; i < boxes.length; i++) {
      pb.textInput("Letter in box " + boxes[i].toUpperCase(), boxes[i], "") ;
    }
    endPage(pb) ;
  }

  boolean isRightAnswer(HttpServletRequest req, State st) {
    Challenge c = (Challenge)req.getSession().getAttribute(CHALLENGE) ;
    if (c == null) {
      return false ;
    }
    req.getSession().removeAttribute(CHALLENGE) ;
    String [] boxes = c.getBoxNames() ;
    String [] letters = new String[boxes.length] ;
    for (int i = 0; i < boxes.length; i++) {
      String letter = req.getParameter(boxes[i]) ;
      letters[i] = (letter == null) ? "" : letter.trim().toUpperCase() ;
    }
    return verifier(st).isValid(c.createResponse(letters)) ;
  }

  private VerificationManager verifier(State st) {
    MatrixDTO card = dao.loadMatrix(st.userName) ;
    VerificationManager vm = new VerificationManager() ;
    vm.setSettings(mgr.settings) ;
    vm.setMatrix(card) ;
    return vm ;
  }
}
