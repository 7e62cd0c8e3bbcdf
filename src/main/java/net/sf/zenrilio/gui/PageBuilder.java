/*
 * Writes an HTML page to the response as a sequence of named components. Each widget method builds
 * a Comp, fills its placeholders and writes it at once, so output order is the call order.
 * writeStart opens the page and form opens a form, closing the previous one first; writeEnd closes
 * any open form and then the page. serveStaticContent instead copies a classpath resource to the
 * response, using the part before the first dot as a property that names the folder.
 */
package net.sf.zenrilio.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.servlet.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageBuilder {
    static Log log = LogFactory.getLog(PageBuilder.class);
    BodyComp page = null;
    BodyComp form = null;
    HttpServletRequest req;
    HttpServletResponse resp;
    /**
     * Marks the page as HTML and disables caching before anything is written.
     */
    public PageBuilder(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control","no-cache");
        resp.setHeader("Pragma","no-cache");
    }
    public PageBuilder comp(Comp c) {
        c.write();
        return this;
    }
    public PageBuilder namedComponent(String name) {
        new Comp(name, req, resp).write();
        return this;
    }
    public PageBuilder namedComponent(String name, String prop, String value) {
        new Comp(name, req, resp).setProperty(prop, value).write();
        return this;
    }
    /**
     * The writer is flushed before the component is written, so the raw prefix comes before it in
     * the output, including when the component is written through an included page.
     */
    public PageBuilder namedComponentWithPrefixAndSuffix(String prefix, String name, String suffix) {
        try {
            resp.getWriter().write(prefix);
            resp.getWriter().flush();
            
            new Comp(name, req, resp).write();
            
            resp.getWriter().write(suffix);
            resp.getWriter().flush();
        } catch (IOException e) {
            log.warn(e);
        }
        return this;
    }
    /**
     * Only one form is open at a time: a second call writes the end of the first, with its submit
     * text, before opening the new one.
     */
    public PageBuilder form(String title, String submitText, String action) {
        if (form != null) form.writeEnd();
        form = new BodyComp("form", req, resp);
        form.start().setProperty("action", action).setProperty("title", title);
        form.end().setProperty("submitText", submitText);
        form.writeStart();
        return this;
    }
    /**
     * Options come from parallel arrays indexed by captions, so values must be at least as long as
     * captions; the option whose value equals value is marked selected. For example, value "b"
     * with values {"a","b"} selects the second option.
     */
    public PageBuilder dropdown(String caption , String name, String value, String[] captions, String[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < captions.length; i++) {
            if (value != null && value.equals(values[i]))
                sb.append( "<option value='" + values[i] + "' selected='1'>" + captions[i] + "</option>");
            else
                sb.append( "<option value='" + values[i] + "'>" + captions[i] + "</option>");
        }
        new Comp("dropdown", req, resp)
        .setProperty("name", name)
        .setProperty("caption", caption)
        .setProperty("options", sb.toString()).write();
        return this;
    }
    public PageBuilder checkbox(String caption , String name, boolean checked) {
        new Comp("checkbox", req, resp)
        .setProperty("name", name)
        .setProperty("checked", checked?" checked='1'":"")
        .setProperty("caption", caption).write();
        return this;
    }
    
    public PageBuilder textInput(String caption, String name, String value) {
        new Comp("inputText", req, resp)
        .setProperty("name", name)
        .setProperty("value", value)
        .setProperty("caption", caption).write();
        return this;
    }
    
    /**
     * The rows argument picks the multi-line component and is written as text.
     */
    public PageBuilder textInput(String caption, String name, String value, int rows) {
        new Comp("inputTextarea", req, resp)
        .setProperty("name", name)
        .setProperty("value", value)
        .setProperty("rows", ""+rows)
        .setProperty("caption", caption).write();
        return this;
    }
    
    public PageBuilder pwdInput(String caption, String name, String value) {
        new Comp("inputPwd", req, resp)
        .setProperty("name", name)
        .setProperty("value", value)
        .setProperty("caption", caption).write();
        return this;
    }
    
    public PageBuilder hiddenInput(String name, String value) {
        new Comp("inputHidden", req, resp)
        .setProperty("name", name)
        .setProperty("value", value)
        .write();
        return this;
    }

	public PageBuilder message(String text) {
		new Comp("message", req, resp)
		.setProperty("text", text)
		.write();
		return this;
	}

	public PageBuilder small(String text) {
		new Comp("small", req, resp)
		.setProperty("text", text)
		.write();
		return this;
	}	
    
    public PageBuilder writeStart() {
        page = new BodyComp("page", req, resp);
        page.writeStart();
        return this;
    }
    /**
     * Requires writeStart to have been called, since page is otherwise null; the open form is
     * closed first so its end comes before the page end.
     */
    public PageBuilder writeEnd() {
        if (form!=null) form.writeEnd();
        page.writeEnd();
        return this;
    }    

    /**
     * Example: "img.logo.gif" splits into "img" and "logo.gif"; if property "img" is "static.img",
     * the resource read is "static/img/logo.gif". A missing dot, an unknown prefix, a path that
     * leaves the folder or a missing resource throws a RuntimeException; an IOException while
     * copying is ignored and the stream is still closed.
     */
    public void serveStaticContent(String url) {
        String[] split = url.split("\\.",2);
        if (split.length > 1) {
            String v = Comp.getPropertyValue(split[0]);
            if (v != null ) {
                // Dots in the property value become folder separators and a trailing slash is
                // added, so the file name can be appended directly.
                v = v.replace('.','/');
                if (!v.endsWith("/")) v += "/";
                if (!staysInFolder(split[1])) throw new RuntimeException("Incorrect static content URI: "+url);
                InputStream is = null;
                try {
                    is = Util.getResourceIS(v+split[1]);
                    if (is == null) throw new RuntimeException("Incorrect static content URI: "+url);
                    resp.setContentType(req.getServletContext().getMimeType(split[1]));
                    OutputStream os = resp.getOutputStream();
                    Util.write(is, os, 1000);
                } catch (IOException e){
                } finally {
                    try {
                        if (is !=null) is.close();
                    } catch (IOException ex) {
                    }                    
                }
            } else throw new RuntimeException("Incorrect static content URI: "+url);
        } else throw new RuntimeException("Incorrect static content URI: "+url);
    }

    /**
     * Rejects absolute paths, backslashes and any ".." segment, so "a/b.css" passes while
     * "../x.css" and "/x.css" fail.
     */
    private static boolean staysInFolder(String path) {
        if (path.startsWith("/") || path.indexOf('\\') != -1) return false;
        for (String segment : path.split("/")) {
            if (segment.equals("..")) return false;
        }
        return true;
    }
}
