/*
 * Binds one State to the current thread for a request and keeps it in the HTTP session between
 * requests under the State class name. getStateFromSession loads or creates it and attaches the
 * request. saveStateToSession detaches the request, unbinds the thread and stores the State back,
 * creating a session if none exists.
 */
package net.sf.zenrilio.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.CRManager;

import org.apache.log4j.Logger;

public class StateHolder {

    private static Logger log = Logger.getLogger(StateHolder.class);
    /**
     * Thread-local slot holding the current request's State.
     */
    static CRSessionHolder stateHolder = new CRSessionHolder();

    public static State getStateFromSession(HttpServletRequest req, CRManager mgr) {
        HttpSession session = req.getSession();
        State out = (State) session.getAttribute(State.class.getName());
        // A State already bound to this thread wins over the one read from the session.
        out = getState(out, mgr);
        out.setRequest(req);
        return out;
    }

    public static void saveStateToSession(State st, HttpServletRequest req) {
        st.setRequest(null);
        // Unbinding keeps a pooled thread from carrying this State into another request.
        stateHolder.set(null);
        HttpSession sess = req.getSession(false);
        if (sess == null) {
            try {
                sess = req.getSession(); //create
            } catch (Throwable t) {
                log.warn("Could not create new session to store security state in! ", t);
                return;
            }
        }
        sess.setAttribute(State.class.getName(), st);
    }

    public static State getState() {
        return stateHolder.getState(null, CRFactory.getManager());
    }

    public static State getState(State st, CRManager mgr) {
        return stateHolder.getState(st, mgr);
    }

    private static class CRSessionHolder extends ThreadLocal {

        public State getState(State st, CRManager mgr) {
            State out = (State) get();
            if (out == null) {
                // The manager must be a CRManagerImpl for this cast.
                out = (st != null) ? st : new State((CRManagerImpl) mgr);
                set(out);
            }
            return out;
        }

    }

}
