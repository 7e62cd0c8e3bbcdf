/*
 * Shows the signed-in user's current question with a form to replace it. On save, the stored
 * questions of the user that getAdministeredUser picks are swapped for the single new one.
 */
package net.sf.zenrilio.servlet;

import net.sf.zenrilio.dto.SecurityQuestion;
import net.sf.zenrilio.gui.Controller;

/**
 *  Lets a user set his security question under /quest/; a user whose policy
 *  allows administrating questions may set another user's.
 */
public class QuestionController extends FolderController {

  QuestionController(CRManagerImpl mgr) {
    super(mgr, "/quest/") ;
  }

  Controller createController() {
    return new QuestionCtrl() ;
  }

  public class QuestionCtrl extends Controller {

    public void show() {
      show(null) ;
    }

    private void show(String message) {
      // The question displayed is always the requester's own, even after an administrator saves
      // one for someone else.
      SecurityQuestion q = service.getQuestion(mgr.getUserID(request)) ;
      pageBuilder.writeStart() ;
      if (message != null) {
        pageBuilder.message(message) ;
      }
      pageBuilder.message("Your security question: " + ((q != null) ? q.getQuestion() : "none")) ;
      pageBuilder.form("Set a new security question", "Save", "save").
          textInput("Question", "question", "").
          textInput("Answer", "answer", "") ;
      if (mgr.canAdministrateQuestions(request)) {
        pageBuilder.textInput("User (administrators only)", "userID", "") ;
      }
      pageBuilder.writeEnd() ;
    }

    public void save() {
      String question = getPara("question") ;
      String answer = getPara("answer") ;
      // Null from getPara for either field stops here, before any stored question is touched.
      if (question == null || answer == null) {
        show("Please enter both a question and an answer.") ;
        return ;
      }
      String userID = mgr.getAdministeredUser(request) ;
      // Clearing first leaves the user with just the new question rather than adding it to the old
      // ones.
      service.clearSecurityQuestions(userID) ;
      SecurityQuestion q = new SecurityQuestion() ;
      q.setUserID(userID) ;
      q.setQuestion(question) ;
      q.setAnswer(answer) ;
      service.addQuestion(q) ;
      show("Security question saved for '" + userID + "'.") ;
    }
  }
}
