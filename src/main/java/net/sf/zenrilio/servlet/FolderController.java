package net.sf.zenrilio.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.gui.Controller;
import net.sf.zenrilio.service.SecurityService;

/**
 *  Serves the pages under one folder of the framework, such as /policy/,
 *  each by the method of an inner Controller that the page's name names.
 */
abstract class FolderController {

  CRManagerImpl mgr = null ;

  SecurityService service = null ;

  String prefix = null ;

  String fullPrefix = null ;

  FolderController(CRManagerImpl mgr, String prefix) {
    this.mgr = mgr ;
    this.prefix = prefix ;
    fullPrefix = "/" + mgr.frameworkFolder + prefix ;
    service = CRManagerImpl.securityService ;
  }

  public boolean dealsWith(String url) {
    return url.startsWith(prefix) ;
  }

  public void service(HttpServletRequest req, HttpServletResponse resp) {
    Controller ctrl = createController() ;
    ctrl.init(fullPrefix, req, resp) ;
    ctrl.service() ;
  }

  abstract Controller createController() ;
}
