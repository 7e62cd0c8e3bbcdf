/*
 * Serves the policy administration pages through a PolicyCtrl that FolderController creates for
 * each request. Each action first checks through hasAccess that the user's policy allows
 * administrating policies. show lists stored policies as edit links and offers the standard
 * levels, create stores a copy of one, edit fills a form from a stored policy, and save writes the
 * form back through the shared SecurityService store. The form carries the id as a hidden field,
 * so save reloads the same policy the edit page showed.
 */
package net.sf.zenrilio.servlet;

import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.gui.Controller;

/**
 *  Administers policies under /policy/: lists them, makes new ones from the
 *  standard levels and edits them. Only for users whose policy allows
 *  administrating policies.
 */
public class PolicyAdminCtrl extends FolderController {

  PolicyAdminCtrl(CRManagerImpl mgr) {
    super(mgr, "/policy/") ;
  }

  Controller createController() {
    return new PolicyCtrl() ;
  }

  public class PolicyCtrl extends Controller {

    /**
     *  Writes the denial page itself when the user may not administrate policies.
     */
    private boolean hasAccess() {
      // A user with no policy is denied as well as one whose policy lacks the flag; callers must
      // return at once on false, since the page is already written.
      Policy p = mgr.getPolicy(request) ;
      if (p != null && p.isAdministratePolicies()) {
        return true ;
      }
      pageBuilder.writeStart().message("Access denied").writeEnd() ;
      return false ;
    }

    public void show() {
      if (! hasAccess()) {
        return ;
      }
      pageBuilder.writeStart() ;
      String [] ids = service.listPolicies() ;
      for (int i = 0; i < ids.length; i++) {
        // Each stored id becomes a relative link to the edit action, which reads it back as the id
        // parameter.
        pageBuilder.message("<a href='edit?id=" + ids[i] + "'>" + ids[i] + "</a>") ;
      }
      // STANDARD_LIST is one string separated by a comma and a space; the resulting array is
      // passed twice to the dropdown.
      String [] levels = Policy.STANDARD_LIST.split(", ") ;
      pageBuilder.form("New policy from a standard level", "Create", "create").
          dropdown("Standard level", "level", null, levels, levels).
          writeEnd() ;
    }

    /**
     *  Stores a copy of the chosen standard level, so the shared constants stay
     *  untouched, and shows it for editing.
     */
    public void create() {
      if (! hasAccess()) {
        return ;
      }
      Policy p = Policy.getStandardPolicyLevels(getPara("level")) ;
      // An unknown or missing level falls back to the list page rather than an error.
      if (p == null) {
        show() ;
        return ;
      }
      p = p.copy() ;
      service.store.storePolicy(p) ;
      edit(p, null) ;
    }

    /**
     *  The policy the id field names, where the user may administrate policies;
     *  else null, with the denial or the list shown.
     */
    private Policy requestedPolicy() {
      if (! hasAccess()) {
        return null ;
      }
      Policy p = service.getPolicyByID(getPara("id")) ;
      // An unknown id shows the list too; the caller gets null and writes nothing more.
      if (p == null) {
        show() ;
      }
      return p ;
    }

    public void edit() {
      Policy p = requestedPolicy() ;
      if (p != null) {
        edit(p, null) ;
      }
    }

    private void edit(Policy p, String message) {
      pageBuilder.writeStart() ;
      if (message != null) {
        pageBuilder.message(message) ;
      }
      pageBuilder.form("Policy '" + p.getId() + "'", "Save", "save").
          hiddenInput("id", p.getId()).
          checkbox("Remote access", "remoteAccess", p.isRemoteAccess()).
          checkbox("Static IP", "staticIP", p.isStaticIP()).
          checkbox("Generate super certificates", "generateSuperCerts", p.isGenerateSuperCerts()).
          checkbox("Administrate policies", "administratePolicies", p.isAdministratePolicies()).
          checkbox("Administrate questions", "administrateQuestions", p.isAdministrateQuestions()).
          checkbox("Remove bans", "removeBans", p.isRemoveBans()).
          textInput("IP", "ip", text(p.getIp())).
          textInput("IP filter", "ipFilter", text(p.getIpFilter())).
          textInput("User", "userID", text(p.getUserID())).
          textInput("Role", "role", text(p.getRole())).
          textInput("Default answer", "defaultAnswer", text(p.getDefaultAnswer())).
          textInput("Priority", "priority", "" + p.getPriority()).
          textInput("Certificate lifetime", "expireCookie", "" + p.getExpireCookie()).
          textInput("Longest time between uses", "maxTimeBetweenUsage", "" + p.getMaxTimeBetweenUsage()).
          textInput("Uses before reverification", "usageTimesBeforeReverify", "" + p.getUsageTimesBeforeReverify()).
          textInput("Most certificates", "certsMax", "" + p.getCertsMax()).
          textInput("Certificates made", "certsCurrent", "" + p.getCertsCurrent()).
          writeEnd() ;
    }

    private String text(String value) {
      return (value != null) ? value : "" ;
    }

    /**
     *  Saves every field of the form; where a number field is not a number,
     *  nothing is saved and the form is shown again.
     */
    public void save() {
      Policy p = requestedPolicy() ;
      if (p == null) {
        return ;
      }
      String [] names = {"priority", "expireCookie", "maxTimeBetweenUsage", 
          "usageTimesBeforeReverify", "certsMax", "certsCurrent"} ;
      int [] numbers = new int[names.length] ;
      for (int i = 0; i < names.length; i++) {
        try {
          // A missing field fails in trim and a non-number in parseInt; both are caught. For
          // example priority ' 5 ' parses to 5, while priority 'high' stops the loop and re-shows
          // the form with the policy as loaded and a message naming 'priority'.
          numbers[i] = Integer.parseInt(request.getParameter(names[i]).trim()) ;
        } catch (RuntimeException e) {
          edit(p, "'" + names[i] + "' must be a whole number. Nothing was saved.") ;
          return ;
        }
      }
      // Browsers send no field for an unchecked checkbox, so presence alone means true.
      p.setRemoteAccess(request.getParameter("remoteAccess") != null) ;
      p.setStaticIP(request.getParameter("staticIP") != null) ;
      p.setGenerateSuperCerts(request.getParameter("generateSuperCerts") != null) ;
      p.setAdministratePolicies(request.getParameter("administratePolicies") != null) ;
      p.setAdministrateQuestions(request.getParameter("administrateQuestions") != null) ;
      p.setRemoveBans(request.getParameter("removeBans") != null) ;
      p.setIp(getPara("ip")) ;
      p.setIpFilter(getPara("ipFilter")) ;
      p.setUserID(getPara("userID")) ;
      p.setRole(getPara("role")) ;
      p.setDefaultAnswer(getPara("defaultAnswer")) ;
      // The numbers array keeps the order of names: index 0 is priority, index 5 certsCurrent.
      p.setPriority(numbers[0]) ;
      p.setExpireCookie(numbers[1]) ;
      p.setMaxTimeBetweenUsage(numbers[2]) ;
      p.setUsageTimesBeforeReverify(numbers[3]) ;
      p.setCertsMax(numbers[4]) ;
      p.setCertsCurrent(numbers[5]) ;
      service.store.storePolicy(p) ;
      edit(p, "Policy saved.") ;
    }
  }
}
