package net.sf.zenrilio.servlet;

import net.sf.zenrilio.gui.Controller;
import net.sf.zenrilio.matrix.Generator;
import net.sf.zenrilio.matrix.MatrixDAO;

/**
 *  Makes matrix cards under /matrix/: a new card for the signed-in user, or
 *  for another user where the policy allows administrating questions.
 */
public class MatrixAdminCtrl extends FolderController {

  MatrixDAO dao = new MatrixDAO() ;

  MatrixAdminCtrl(CRManagerImpl mgr) {
    super(mgr, "/matrix/") ;
  }

  Controller createController() {
    return new MatrixCtrl() ;
  }

  public class MatrixCtrl extends Controller {

    public void show() {
      pageBuilder.writeStart().form("Matrix card", "Make a new card", "create") ;
      if (mgr.canAdministrateQuestions(request)) {
        pageBuilder.textInput("User (administrators only)", "userID", "") ;
      }
      pageBuilder.writeEnd() ;
    }

    /**
     *  Makes and stores a new card, replacing the old one, and shows it to print.
     */
    public void create() {
      String userID = mgr.getAdministeredUser(request) ;
      Generator g = new Generator() ;
      g.setSettings(mgr.settings) ;
      g.generate(userID) ;
      dao.saveMatrix(g.getDto()) ;
      pageBuilder.writeStart().
          message("New matrix card for '" + userID + "'. Print it and keep it safe:").
          message("<table class='matrix'>" + g.getHTMLTableContent() + "</table>").
          writeEnd() ;
    }
  }
}
