/*
 * Serves framework URLs under "/ip/" through IndividualIPCtrl, which createController supplies.
 * The show action lists the stored IP ranges followed by a form for a new one, and saveIpRange
 * stores a submitted range and shows the list again. The manager dispatches here only for secure
 * requests.
 */
package net.sf.zenrilio.servlet;

import net.sf.zenrilio.dto.IpRange;
import net.sf.zenrilio.gui.Controller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPController extends FolderController {

  Log logger = LogFactory.getLog(IPController.class);

  IPController(CRManagerImpl mgr) {
    super(mgr, "/ip/") ;
  }

  Controller createController() {
    return new IndividualIPCtrl() ;
  }

  public class IndividualIPCtrl extends Controller {

    /**
     * Uses the same policy flag as question administration.
     */
    private boolean canAdmin() {
      return mgr.canAdministrateQuestions(request) ;
    }

    public void show() {
      pageBuilder.writeStart() ;
      String[] ranges = service.listIpRange();
      for (int x = 0; x < ranges.length; x++) {
        pageBuilder.message(ranges[x]);
      }
      pageBuilder.form("Enter IP Range", "Save", "saveIpRange");
      pageBuilder.textInput("IP Range", "range", "").
					 writeEnd();	
    }

    /**
     * Only users who may administer questions can save; an empty range just shows the form again,
     * and any other value is stored as given as the range filter before the list is shown again.
     */
    public void saveIpRange() {
      if (! canAdmin()) {
        pageBuilder.writeStart().message("Access denied").writeEnd() ;
      } else if (request.getParameter("range").equals("")) {
        show();
      } else {
        logger.info("saving ip range");		
				 String userID = mgr.getUserID(request) ;
				 logger.info("userID=" +userID);
				 String inp = request.getParameter("userID") ;
				 logger.info("inp=" +inp);
				 if (canAdmin() && inp != null) {
				   userID = inp ;
				 }
				 IpRange range = new IpRange();
				 range.setFilter(request.getParameter("range"));
				 logger.info("adding ip range");
				 service.addIpRange(range);			
				 logger.info("ip range added");
				 show();
      }
    }
  }


}
