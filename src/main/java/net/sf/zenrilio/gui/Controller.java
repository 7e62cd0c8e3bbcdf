/*
 * Base for request handlers that map the remaining URL path to work. init takes the servlet path
 * and path info, removes the mount prefix and a leading slash, and creates a PageBuilder for the
 * response. service then either serves a static resource, when the path contains a dot, or
 * reflectively calls a public no-argument method of the subclass with the same name. init must run
 * before service, since service reads the stored path and builder.
 */
package net.sf.zenrilio.gui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Controller {
    private static Log log = LogFactory.getLog(Controller.class);
    
    protected PageBuilder pageBuilder = null;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected String prefix = null;
    
    String url;
    
    /**
     * Example: servlet path "/app", path info "/save" and prefix "/app" give "/save", then "save".
     * The prefix length is cut without checking that the path starts with it.
     */
    public final void init(String prefix, HttpServletRequest req, HttpServletResponse resp) {
        this.url = req.getServletPath()+(req.getPathInfo()!=null?req.getPathInfo():"");
        this.url = this.url.substring(prefix.length());
        if (url.startsWith("/")) url = url.substring(1);
        log.debug(url);
        pageBuilder = new PageBuilder(req,resp);
        this.request = req;
        this.response = resp;
    }
    
    public final void service() {
        if (url.indexOf('.')!=-1) {
            pageBuilder.serveStaticContent(url);
        } else {
            invokeMethod(url);
        }
    }
    /**
     * getMethod finds only public methods without parameters, including inherited ones. Every
     * failure, including an exception thrown by the called method, is only logged at debug level.
     */
    private final void invokeMethod(String method) {
        try {
            Method m = this.getClass().getMethod(method);
            // final methods cannot be called through the URL
            if ((m.getModifiers() & Modifier.FINAL)==0) m.invoke(this);
            
        } catch (SecurityException e) {
            log.debug(e);
        } catch (NoSuchMethodException e) {
            log.debug(e);
        } catch (IllegalArgumentException e) {
            log.debug(e);
        } catch (IllegalAccessException e) {
            log.debug(e);
        } catch (InvocationTargetException e) {
            log.debug(e.getCause());
        }
    }
    
    /**
     * Treats an empty parameter the same as a missing one, so callers test only for null.
     */
    public final String getPara(String name) {
        String out = pageBuilder.req.getParameter(name);
        if (out!=null && out.length() == 0) out=null;
        return out;
    }
}
