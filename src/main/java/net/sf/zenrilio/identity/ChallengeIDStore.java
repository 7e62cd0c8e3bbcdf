/*
 * Runs a challenge-response sign-in over two requests: show0 draws a random challenge, stores it
 * in the session and embeds it in the form, and login reads it back, removes it and compares the
 * posted hash with the stored digest hashed with that challenge. Successful sign-in replaces the
 * session and hands off to the manager, and failures redisplay the form with a fresh challenge.
 */
package net.sf.zenrilio.identity;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import net.sf.zenrilio.encrypt.SHA;
import net.sf.zenrilio.gui.Comp;
import net.sf.zenrilio.gui.Controller;
import net.sf.zenrilio.servlet.Util;

/**
 * In this IDStore, the client hashes the password typed by the user with a
 * random challenge that's being sent by the server. The server hashes the
 * stored password digest with the same challenge and then compares the result
 * to the posted hash.
 */
public abstract class ChallengeIDStore extends IDStore {

	protected String startingAction() {
		return "show";
	}

	/**
	 * Ten bytes from SecureRandom.generateSeed, with a new challenge produced each time the form
	 * is rendered.
	 */
	protected byte[] generateChallenge() {
		return new SecureRandom().generateSeed(10);
	}

	protected String retrivePasswordHash(HttpServletRequest req) {
		return req.getParameter("pwd");
	}

	protected Controller getController() {
		return new ChallengeCtrl();
	}

	protected class ChallengeCtrl extends Controller {
		
		public void show() {
			show0(null);
		}
	
		protected void show0(String error) {
			byte[] chl = generateChallenge();
			// The challenge must be in the session before the page is sent, since login reads it
			// from there rather than from the post.
			setChallenge(request,chl);
			pageBuilder.writeStart().form("Sign in","Sign in","login");
			if (error!=null) pageBuilder.message(error);
			pageBuilder.textInput("Username","user","").comp(new Comp(PACKAGE+"challenge.xhtml",request,response)
						.setProperty("label","Password").setProperty("challengeJSExpression",IDUtil.byteArr2JavaScriptStringExpression(chl)))
					.writeEnd();
		}
	
		public void login() {
			String user = request.getParameter("user");
			String pwd = retrivePasswordHash(request);
			byte[] chl = getChallenge(request);
	
			// A missing field, or no challenge in the session (for instance after it expired or on
			// a direct post), restarts at the form, which issues a new challenge.
			if (user==null || user.length()==0 || pwd==null || pwd.length()==0 || chl==null) {
				redirectToAction("show",response);
				return;
			}
	
			// Removed before any checks, so each challenge serves one attempt whatever the
			// outcome.
			clearChallenge(request);
			Identity id = getIdentity(user);
	
			if (id==null) {
				//user not found
				redirectToAction("deny",response);
			} else if (id.isDisabled() || id.isLockedout()) {
				redirectToAction("denyByUser",response);
			} else if (isCorrectPassword(id,pwd,chl)) {
				// Invalidating and then calling getSession creates a new session after sign-in,
				// dropping the old one and its attributes.
				request.getSession().invalidate();
				request.getSession();
				manager.recordLoginSuccess(request,user);
				manager.redirectAfterLogin(request,response);
			} else {
				manager.recordLoginFailure(request,user);
				redirectToAction("deny",response);
			}
		}
	
		public void deny() {
			show0("Invalid username or password.");
		}
	
		public void denyByUser() {
			show0("Access denied.");
		}
	
		public void logout() {
			// Returns without any effect unless the manager reports the request as secure.
			if (!manager.isSecure(request)) return;
			request.getSession().invalidate();
			request.getSession();
			manager.recordLogout(request);
			Util.gotoURL("/",response);
		}
	
		public void admin() {
			pageBuilder.message("No admin has been defined for this authentication type");
		}
	}

	/**
	 * Recomputes the expected value as the hex digest of the stored digest and the challenge, and
	 * a null posted hash always fails.
	 */
	protected boolean isCorrectPassword(Identity id, String pwdHash, byte[] challenge) {
		String correctHash = hash(id.getPasswordDigest(),challenge);
		if (pwdHash!=null && correctHash.equals(pwdHash)) {
			//success
			return true;
		}
		//fail
		return false;
	}
	
	protected static String hash(String pwd) {
		return SHA.SHA2.createDigestHex(pwd);
	}

	protected static String hash(String pwd,byte[] challenge) {
		return SHA.SHA2.createDigestHex(pwd,challenge);
	}

	private static String sessionKey = "idstore.challenge";
	
	private static void clearChallenge(HttpServletRequest req) {
		req.getSession().removeAttribute(sessionKey);
	}
	
	private static byte[] getChallenge(HttpServletRequest req) {
		return (byte[])req.getSession().getAttribute(sessionKey);
	}
	
	private static void setChallenge(HttpServletRequest req,byte[] chl) {
		req.getSession().setAttribute(sessionKey,chl);
	}
}
