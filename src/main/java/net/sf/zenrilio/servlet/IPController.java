package net.sf.zenrilio.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.dto.IpRange;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.gui.Controller;
import net.sf.zenrilio.service.SecurityService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPController {

  Log logger = LogFactory.getLog(IPController.class);
  
  CRManagerImpl mgr = null ;

  SecurityService service = null ;

  String prefix = "/ip/" ;

  String fullPrefix = null ;

  IPController(CRManagerImpl mgr) {
    this.mgr = mgr ;
    fullPrefix = "/" + mgr.frameworkFolder + prefix ;
    service = CRManagerImpl.securityService ;
  }

  public boolean dealsWith(String url) {
    return url.startsWith(prefix) ;
  }

  public void service(HttpServletRequest req, HttpServletResponse resp) {
    IndividualIPCtrl ctrl = new IndividualIPCtrl() ;
    ctrl.init(fullPrefix, req, resp) ;
    ctrl.service() ;
  } 

  public class IndividualIPCtrl extends Controller {

    private boolean canAdmin() {
      Policy p = mgr.getPolicy(request) ;
      if (p != null && p.isAdministrateQuestions()) {
        return true ;
      }
      return false ;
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
