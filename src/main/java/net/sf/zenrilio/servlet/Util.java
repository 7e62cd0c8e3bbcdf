/*
 * Static helpers for the servlet code: loading resources and classes through the thread's context
 * class loader, copying streams, finding request cookies by name, redirecting with a cache-busting
 * parameter, and gathering init parameters or a properties file into Properties.
 */
package net.sf.zenrilio.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRFactory;

import org.apache.log4j.Logger;

public class Util {

    private static Logger log = Logger.getLogger(Util.class);

    /**
     * Turns a class name into its package path with a trailing slash: net.sf.zenrilio.servlet.Util
     * gives "net/sf/zenrilio/servlet/", and a class in the default package gives "".
     */
    public static String getPackageName(Class c) {
        String cn = c.getName();
        int i = cn.lastIndexOf('.');
        if (i != -1) {
            return cn.substring(0, i + 1).replace('.', '/');
        } else
            return "";
    }

    public static InputStream getResourceIS(String resource) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);

    }

    /**
     * Returns an empty array when the resource is missing; a read error returns whatever was
     * copied before it.
     */
    public static byte[] getResourceContent(String resource) {
        InputStream is = getResourceIS(resource);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (is != null) {
            try {
                write(is, baos, 100);
            } catch (IOException e) {

            }
            return baos.toByteArray();
        } else
            return new byte[0];

    }


    public static Object getInstance(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // The class needs an accessible no-argument constructor.
        return Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();
    }

    /**
     * Copies until read reports no more bytes, writing straight to os and flushing it. The finally
     * closes the buffered wrappers, which also closes both is and os, so callers must not reuse
     * them.
     */
    public static void write(InputStream is, OutputStream os, int chunkSize) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedOutputStream bus = new BufferedOutputStream(os);
        try {
            byte[] tmp = new byte[chunkSize];
            while (true) {
                int size = bis.read(tmp);
                if (size < 1) break;
                os.write(tmp, 0, size);
            }
            os.flush();
        } finally {
            try {
                if (bis != null) bis.close();
                if (bus != null) bus.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Keyed by cookie name; with duplicate names the later cookie wins, and a request with no
     * cookies gives an empty map.
     */
    public static Map getCookieMap(HttpServletRequest req) {
        Cookie[] cookie = req.getCookies();
        Map m = new HashMap();
        if (cookie == null) return m;
        for (int i = 0; i < cookie.length; i++) {
            m.put(cookie[i].getName(), cookie[i]);
        }
        return m;
    }

    public static Cookie getCookie(HttpServletRequest req, String name) {
        Map m = Util.getCookieMap(req);
        return (Cookie) m.get(name);
    }

    /**
     * Builds the redirect from the context and the url without its leading slash, adding a
     * timestamp so each redirect URL differs: "/app/" and "/home" give
     * "/app/home?&uniqifier=<millis>". appCtx needs a trailing slash for the two to join, and a
     * null url redirects to the context with only the parameter.
     */
    public static void gotoURL(String appCtx, String url, HttpServletResponse resp) {
        try {

            if (url == null) url = "";

            if (url.indexOf('?') == -1) url += "?";
            if (url.startsWith("/")) url = url.substring(1);
            url = appCtx + url + "&uniqifier=" + System.currentTimeMillis();

            resp.sendRedirect(url);
        } catch (IOException e) {
            log.warn(e);
        }
    }

    /**
     * Filled from cr.contextpath on first use and reused afterwards, so later config changes are
     * not seen.
     */
    static String APPCTX = null;

    /**
     * Works like the other gotoURL but uses the configured context; url must not be null.
     */
    public static void gotoURL(String url, HttpServletResponse resp) {
        try {

            if (APPCTX == null) APPCTX = CRFactory.getConfig().getProperty("cr.contextpath");


            if (url.indexOf('?') == -1) url += "?";
            if (url.startsWith("/")) url = url.substring(1);
            url = APPCTX + url + "&uniqifier=" + System.currentTimeMillis();

            resp.sendRedirect(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps only keys starting with prefix, stored with the prefix intact.
     */
    public static Properties getInitParametersToProperties(ServletConfig config, String prefix) {
        Enumeration en = config.getInitParameterNames();
        Properties out = new Properties();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (key.startsWith(prefix)) out.setProperty(key, config.getInitParameter(key));
        }
        return out;
    }

    public static Properties getInitParametersToProperties(ServletConfig config) {
        Enumeration en = config.getInitParameterNames();
        Properties out = new Properties();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            out.setProperty(key, config.getInitParameter(key));
        }
        return out;
    }

    public static Properties getInitParametersToProperties(FilterConfig config) {
        Enumeration en = config.getInitParameterNames();
        Properties out = new Properties();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            out.setProperty(key, config.getInitParameter(key));
        }
        return out;
    }

    /**
     * A source containing "://" is opened as a URL, anything else as a classpath resource. Null is
     * returned when the resource is missing, the URL is malformed or reading fails.
     */
    public static Properties getProperties(String source) {
        InputStream is = null;
        try {
            URL u = null;
            if (source.indexOf("://") != -1) {
                u = new URL(source);
            } else {
                u = Thread.currentThread().getContextClassLoader().getResource(source);
            }
            if (u == null) return null;
            is = u.openStream();
            Properties p = new Properties();
            p.load(is);
            return p;
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {

            }
        }
    }


}
