/*
 * Pairs two components, read from the properties "<name>.start" and "<name>.end", so a caller can
 * write an opening fragment, its own output and then the closing fragment around it.
 */
package net.sf.zenrilio.gui;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BodyComp {
    Comp top = null;
    Comp bottom = null;
    public BodyComp(String name, HttpServletRequest req, HttpServletResponse resp) {
        top = new Comp(name+".start", req, resp);
        bottom = new Comp(name+".end", req, resp);
    }
    public void writeStart() {
        top.write();
    }    
    public void writeEnd() {
        bottom.write();
    }
    public Comp start() {return top;}
    public Comp end() {return bottom;}
}
