package net.sf.zenrilio.ban;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.failure.FailureManager;
import net.sf.zenrilio.gui.Controller;
import net.sf.zenrilio.servlet.AuthletManager;
import net.sf.zenrilio.servlet.State;
import net.sf.zenrilio.servlet.StateHolder;

/**
 * Delete a ban
**/
public class Disabler extends AuthletManager.Authlet {

	public void redirectRequest(HttpServletRequest req, HttpServletResponse resp) {
		Ctrl c = new Ctrl(); 
		c.init("/" + CRFactory.getConfig().getProperty("cr.folder") + "/banremover", req, resp);
		c.service();
	}

	public static void register() {
		Disabler s = new Disabler();
		s.setPattern("/banremover/*");
		AuthletManager.addAuthlet(s);
	}

	public static class Ctrl extends Controller {

		public void show() {
			if (!hasAccess()) { return; }

			this.pageBuilder.writeStart()
				.form("Effective ban removal", "Remove", "remove")
				.message("Check effective bans to remove");

			FailureManager mgr = CRFactory.getFailureManager();
			ActiveBan[] bans = mgr.getBanManager().getActiveBans();
			for (int i = 0; i < bans.length; i++) {
				// The checkbox name is the ban id, which remove reads back as the request
				// parameter.
				this.pageBuilder.checkbox(bans[i].getInfo(), bans[i].getId(), false);
			}
			this.pageBuilder.writeEnd();
		}

		public void remove() {
			if (!hasAccess()) { return; }

			FailureManager mgr = CRFactory.getFailureManager();
			ActiveBan[] bans = mgr.getBanManager().getActiveBans();
			// Loops over the array fetched once; deactivate swaps in a new array in the manager
			// rather than changing this one.
			for (int i = 0; i < bans.length; i++) {
				String s = this.request.getParameter(bans[i].getId());
				if (s == null) { continue; }
				// A blank value counts as unchecked.
				if (s.trim().length() == 0) { continue; }
				mgr.getBanManager().deactivate(bans[i].getId());
			}

			show();
		}

		private boolean hasAccess() {
			State state = StateHolder.getState();
			if (state.isMachineCertified() && StateHolder.getState().getPolicy().isRemoveBans()) {
				return true;
			}
			pageBuilder.writeStart()
				.message("Access denied")
				.writeEnd();
			return false;
		}
	}
}
