/*
 * Backs the challenge sign-in with User records read and written through Hibernate, and each
 * DAOHelper call opens and closes its own session. An account page, served only when the manager
 * reports the request as secure, lists users as HTML rows with links to disable, enable, lock,
 * unlock or reset a password. doAdmin applies these changes and redirects back to admin. A reset
 * parks the new plain password in the session for showPassword to print once.
 */
package net.sf.zenrilio.identity;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

import net.sf.zenrilio.dto.HibUtil;
import net.sf.zenrilio.dto.User;
import net.sf.zenrilio.encrypt.SHA;
import net.sf.zenrilio.gui.Comp;
import net.sf.zenrilio.gui.Controller;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;

public class DBIDStore extends ChallengeIDStore {

	public class DAOHelper {

		public User getUser(String userID) {
			Session s = HibUtil.createSession();
			User out = (User) s.load(User.class,userID);
			s.close();
			return out;
		}

		public User[] listUsers() {
			Session s = HibUtil.createSession();
			List l = s.createQuery("FROM User u").list();
			User[] out = (User[]) l.toArray(new User[l.size()]);
			s.close();
			return out;
		}

		public boolean createUser(User u) {
			Session s = HibUtil.createSession();
			// Every created user gets a digest of a fresh random password here, replacing any
			// digest already set on the object.
			setPassword(u,generatePwd());
			s.save(u);
			s.flush();
			s.close();
			return true;
		}

		private void setPassword(User u,String pwd) {
			u.setPasswordDigest(SHA.SHA2.createDigestHex(pwd));
		}

		public void saveUser(User u) {
			Session s = HibUtil.createSession();
			s.update(u);
			s.flush();
			s.close();
		}

	}

	private DAOHelper DAO = new DAOHelper();

	public DBIDStore() {
	}

	protected Identity getIdentity(String username) {
		// ObjectNotFoundException raised during the lookup maps to null, which login treats as an
		// unknown user.
		try {
			return DAO.getUser(username);
		} catch (ObjectNotFoundException e) {
		}
		return null;
	}

	protected Controller getController() {
		return new DBIDStoreCtrl();
	}

	protected class DBIDStoreCtrl extends ChallengeCtrl {

		protected DBIDStoreCtrl() {
			super();
		}

		public void admin() {
			if (!manager.isSecure(request)) return;

			// A message left by doAdmin is shown once: it is read, removed from the session and
			// given a trailing line break.
			String msg = (String) request.getSession().getAttribute("msg");
			if (msg!=null) {
				request.getSession().removeAttribute("msg");
				msg += "<br>";
			}
			String rows = "";

			User[] users = DAO.listUsers();
			for (int i=0;i<users.length;i++) {
				// Cell colour is red when locked out, otherwise gray when the password has
				// expired, and disabled users are struck through.
				boolean lo = users[i].isLockedout();
				boolean ex = users[i].isPasswordExpired();
				boolean ds = users[i].isDisabled();
				String userID = String.valueOf(users[i].getUserID());
				String htmlID = escapeHtml(userID);
				// The ID sits in a JavaScript string inside an HTML attribute, so it is
				// JavaScript-escaped first and HTML-escaped second.
				String jsID = escapeHtml(escapeJs(userID));
				rows +=
					"<tr>" +
						"<td bgcolor='"+(lo?"red":ex?"gray":"") + "'>" +
							(ds?"<s>":"") + htmlID + (ds?"</s>":"") + 
						"</td>" +
						"<td colspan=2><nobr>" +
							"[<a href=\"javascript:"+(ds?"enb":"dis") + "('"+ jsID +"');\">"+(ds?"Enabled":"Disable") + "</a>]" + 
							"[<a href=\"javascript:"+(lo?"unlock":"lock") + "('"+ jsID +"');\">"+(lo?"Unlock":"Lock") + "</a>]" + 
							"[<a href=\"javascript:pwd('"+ jsID +"');\">New password</a>]" + 
						"</nobr></td>"; 
			}

			pageBuilder.writeStart()
						.comp(new Comp(PACKAGE+"accounts.xhtml",request,response)
							  .setProperty("msg",(msg!=null?msg:""))
							  .setProperty("rows",rows))
						.writeEnd();
		}

		public void doAdmin() {
			if (!manager.isSecure(request)) return;

			String ac = request.getParameter("action");
			String userID = request.getParameter("user");
			if (ac==null || userID==null) {
			} else {
				// create only proceeds when the lookup throws ObjectNotFoundException, and a found
				// user instead leaves a message for the admin page.
				if (ac.equals("create")) {
					try {
						DAO.getUser(userID);
						request.getSession().setAttribute("msg","User already exists.");
					} catch (ObjectNotFoundException e) {
						User u = new User();
						u.setUserID(userID);
						u.setPasswordDigest( hash(generatePwd()));
						u.setDisabled(false);
						DAO.createUser(u);
					}
				} else {
					User u = DAO.getUser(userID);
					if (u==null) return;
					if (ac.equals("disable")) {
						u.setDisabled(true);
						DAO.saveUser(u);
					} else if (ac.equals("enable")) {
						u.setDisabled(false);
						DAO.saveUser(u);
					} else if (ac.equals("lock")) {
						u.setLockedout(true);
						DAO.saveUser(u);
					} else if (ac.equals("unlock")) {
						u.setLockedout(false);
						DAO.saveUser(u);
					} else if (ac.equals("pwd")) {
						String pwd = generatePwd();
						// The plain password is kept in the session because the redirect to
						// showPassword arrives as a new request.
						request.getSession().setAttribute("pwd",pwd);
						request.getSession().setAttribute("user",userID);
						u.setPasswordDigest(hash(pwd));
						u.setPasswordExpired(false);
						DAO.saveUser(u);
						redirectToAction("showPassword",response);
						return;
					}
				}
			}
			// Reached for missing parameters, create, unknown action names and every change except
			// pwd.
			redirectToAction("admin",response);

		}

		public void showPassword() {
			if (!manager.isSecure(request)) return;
			String out =
			"Username: "+escapeHtml(String.valueOf(request.getSession().getAttribute("user")))+
			"<br>Temporary password: "+escapeHtml(String.valueOf(request.getSession().getAttribute("pwd")))+
			"<br><br><a href='admin'>Back</a>";
			try {
				response.getWriter().write(out);
			} catch (IOException e) {
			}
			// Removed after writing so the temporary password is displayed only once.
			request.getSession().removeAttribute("user");
			request.getSession().removeAttribute("pwd");
		}

	}

	private String generatePwd() {
		// Masking with Long.MAX_VALUE clears the sign bit so the base-36 text has no minus sign,
		// and the leading a makes it start with a letter.
		return "a"+Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
	}

	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			if ((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9')) {
				sb.append(c);
			} else {
				sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			}
		}
		return sb.toString();
	}
}
