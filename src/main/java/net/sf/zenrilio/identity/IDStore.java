package net.sf.zenrilio.identity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRConfig;
import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.CRManager;
import net.sf.zenrilio.auth.AuthStrategy;
import net.sf.zenrilio.gui.Controller;
import net.sf.zenrilio.servlet.Util;

/**
 * Base class for authentication strategies that serve their pages under
 * the <code>/auth/</code> folder and look up users as {@link Identity} objects.
 */
public abstract class IDStore implements AuthStrategy {

	protected CRManager manager = null;
	
	protected String url = null;
	protected String pattern = null;
	
	public static String PACKAGE = Util.getPackageName(IDStore.class);

	/**
	 * Redirect the client to the given "action"
	 */
	protected void redirectToAction(String action,HttpServletResponse resp) {
		Util.gotoURL(url+action,resp);
	}

	/**
	 * Get the controller that handles the actions under this store's URL.
	 */
	protected abstract Controller getController();

	protected abstract String startingAction();
	
	protected abstract Identity getIdentity(String user);
	
	public void init(CRConfig config) {
		pattern = "/auth/*";
		url = "/"+config.getProperty("cr.folder")+"/auth/";
		manager = CRFactory.getManager();
	}

	public String getLogoutURL() {
		return url+"logout";
	}

	public void service(HttpServletRequest req, HttpServletResponse resp) {
		Controller c = getController();
		c.init(url,req,resp);
		c.service();
	}

	public String getURLPattern() {
		return pattern;
	}
	
	public String getURLStartingPoint() {
		return url+startingAction();
	}

	public String[] getURLPatternsToSkip() {
		return null;
	}
}
