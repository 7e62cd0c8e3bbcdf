/*
 * Resolves a named HTML fragment from configuration and writes it to the response. A name is
 * looked up first in the application config under "cr.gui." and then in the GUI properties, which
 * fall back to the bundled defaults. A fragment ending in ".jsp" is written by including that
 * page, and its placeholders become request attributes. Any other fragment is plain text whose
 * ${prop} placeholders are replaced in the string. Callers set properties after construction and
 * call write last.
 */
package net.sf.zenrilio.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRConfig;
import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.servlet.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Comp {
    static Log log = LogFactory.getLog(Comp.class);
    
    static Properties defaultProperties = new Properties();
    static Properties guiProperties = new Properties(defaultProperties);
    
    static CRConfig cfg = CRFactory.getConfig();

    HttpServletRequest req;
    HttpServletResponse resp;
    boolean fileMode = false;
    
    String value = null;
    
    static {
        InputStream is = null;
        try {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream("net/sf/zenrilio/gui/defaultGUI.properties");
            defaultProperties.load(is);
            is.close();
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream("zenrilio-gui.properties");
            if (is != null) {
                guiProperties.load(is);
            }
            is.close();
            is = null;
        } catch (Throwable e) {
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception ex) {
            }
        }
    }
    /**
     * Returns null when neither the config nor either properties file has the key; for example,
     * "form.start" is first looked up as "cr.gui.form.start".
     */
    public static String getPropertyValue(String prop) {
        String value = cfg.getProperty("cr.gui."+prop);
        if (value == null) {
            value = guiProperties.getProperty(prop);
        }
        return value;
    }
    
    public Comp(String name, HttpServletRequest req, HttpServletResponse resp) {
        value = getPropertyValue(name);
        if (value==null) value = "";
        // A value such as "/WEB-INF/form.jsp" selects include mode, while "<b>x</b>.jsp" stays
        // text because it contains '<'.
        if (value.endsWith(".jsp") && value.indexOf("<")==-1) fileMode=true;
        // A name such as "page.html" is also tried as a resource; when that resource exists, its
        // content replaces the looked-up value.
        if (!fileMode && name.endsWith("html") && name.indexOf('.') != -1 ) {
            byte[] cntArr = Util.getResourceContent(name);
            if (cntArr != null) {
                value = new String(cntArr);
            }
                
        }
        this.req = req;this.resp = resp;
    }
    /**
     * Returns this so calls can be chained; in include mode the value is only seen by the included
     * page, through the request.
     */
    public Comp setProperty(String p, String v) {
        if (fileMode) {
            req.setAttribute(p, v);
        }
        else {
            value = replaceProperty(value, p, v);
        }
        return this;
    }
    
    public static String replaceProperty(String source, String prop, String value){
        // the value is inserted literally, so '$' and '\' in it are not taken as group references
        return source.replaceAll("\\$\\{"+prop+"\\}", value == null ? "" : Matcher.quoteReplacement(value));
    }
    /**
     * Errors are logged at warn level and not rethrown, so a failing fragment leaves the rest of
     * the page to be written.
     */
    public void write() {
        try {
            if (fileMode) req.getRequestDispatcher(value).include(req, resp);
            else {
                resp.getWriter().write(value);
                resp.getWriter().flush();
            }
        } catch (ServletException e) {
            log.warn(e);
        } catch (IOException e) {
            log.warn(e);
        }
    }
}
