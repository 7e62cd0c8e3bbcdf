/*
 * Holds one client's authentication state across requests: the machine record found through a
 * long-lived cookie, the certificate accepted for that machine, the signed-in user name, a login
 * failure count, a pending security question and the URL intercepted before authentication.
 * reviewAppClientIDCookies runs first. It finds or creates the machine, sets its cookie and checks
 * bans, then hands off to the manager's auth strategy. validateCertificate then reads the cert
 * cookie and may auto-install a super certificate for trusted IP ranges. It either adopts the
 * stored cert and redirects back to the intercepted URL, or reports a status to the manager's
 * serviceNoCert. Every cookie name starts with the configured cr.contextpath value and a dot.
 */
package net.sf.zenrilio.servlet;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.ban.BannedException;
import net.sf.zenrilio.dto.Cert;
import net.sf.zenrilio.dto.CertReference;
import net.sf.zenrilio.dto.Machine;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.dto.SecurityQuestion;
import net.sf.zenrilio.gui.EmptyGIF;
import net.sf.zenrilio.service.SecurityService;

import org.apache.log4j.Logger;

public class State {

    private static Logger log = Logger.getLogger(State.class);
    /**
     * Cookie name suffixes; for a user-specific cert the cert cookie also has the user name
     * appended, so with user "alice" the suffix "cert" becomes "certalice".
     */
    private static final String APPID_COOKIE = "machine";
    private static final String CERT_COOKIE = "cert";

    public State(CRManagerImpl manager) {
        super();
        this.manager = manager;
    }

    /**
     * One SecurityService shared by every State for all lookups and persistence, and also used
     * directly by SuperCertController through State.service.
     */
    static SecurityService service = new SecurityService();
    /**
     * Supplies the auth strategy, servlet URL, application context and the serviceNoCert fallback
     * used by the flows below.
     */
    CRManagerImpl manager = null;

	/**
	 * Null until reviewAppClientIDCookies resolves it; most flows below dereference it and so need
	 * that call to have run first.
	 */
	public Machine machine = null;
    Cert cert = null;
    int loginFailures = 0;

    String ip = null;
    /**
     * Max-age given to cert cookies; reset restores this Integer.MAX_VALUE default.
     */
    int certLongevitySeconds = Integer.MAX_VALUE;
    String userName = null;
    /**
     * Set by getQuestion and consumed once by isSecurityAnswer.
     */
    SecurityQuestion currentQuestion = null;
    String interceptedCallURL = null;

    /**
     * reset leaves this field unchanged.
     */
    BannedException bannedException = null;
    /**
     * Bound per request by StateHolder and cleared before the State goes into the session;
     * transient keeps it out of serialized session data.
     */
    transient private HttpServletRequest request = null;

    public void setRequest(HttpServletRequest req) {
        this.request = req;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Returns to a fresh state while keeping the manager and the banned exception.
     */
    public void reset() {
        this.request = null;
        this.machine = null;
        this.cert = null;
        this.loginFailures = 0;
        this.ip = null;
        this.certLongevitySeconds = Integer.MAX_VALUE;
        this.userName = null;
        this.currentQuestion = null;
        this.interceptedCallURL = null;
    }

    public String toString() {

        return "{machine='" + ((machine != null) ? machine.getCookie() : "") + "'(" + ((machine != null) ? machine.getMachineName() : "") + ")" +
                ",userName=" + userName +
                ",loginFailures='" + loginFailures + "'" +
                ",cert='" + ((cert != null) ? cert.toString() : "") + "'" +

                "}";
    }


    public boolean isMachineIdentified() {
        if (machine != null) return true;
        return false;
    }

    public boolean isUserAuthenticated() {
        if (userName != null) return true;
        return false;
    }

    public boolean isMachineCertified() {
        if (cert != null) return true;
        return false;
    }

    /**
     * Looked up from the service on each call rather than cached.
     */
    public Policy getPolicy() {
        return service.getPolicyByUser(userName);
    }

    /**
     * Issues a new cert for the current user on the identified machine; isUserSpecific later
     * decides whether the cert cookie name and path carry the user name. A NoAccessException
     * becomes a RuntimeException with its message, and with no machine a RuntimeException is
     * thrown before the service is called.
     */
    void authorFirstCert(String ip, boolean isUserSpecific) {

        if (machine != null) {
            try {
                this.cert = service.createNewCert(ip, userName, machine, isUserSpecific);
            } catch (SecurityService.NoAccessException e) {
                throw new RuntimeException("Access denied: " + e.getMessage());
            }
        } else {
            throw new RuntimeException("The machine cookie was not retrieved!");
        }

    }

    /** Auth failed, record it to the database */
    void recordFailure(String userName) {
        // The in-memory count lasts for this session only; the service also records the failure
        // against the machine.
        loginFailures++;
        service.recordFailure(machine, userName);
    }

    /** Auth succeeded */
    void recordSuccess(String userName) {
        // Clears the failure count and signs the user in. A machine created by
        // reviewAppClientIDCookies is persisted only once a login succeeds, and machine must be
        // non-null here.
        loginFailures = 0;
        this.userName = userName;
        if (!machine.isExistsInDatabase())
            service.saveMachine(machine);
    }

    /**
     * Called when the filter perform its app-client identification.
     */
    void reviewAppClientIDCookies(HttpServletRequest req, HttpServletResponse resp) throws BannedException {

        // act=clear only deletes the machine cookie and writes an empty GIF; no lookup or ban
        // check happens.
        String act = req.getParameter("act");
        if ((act != null) && (act.equals("clear"))) {
            clearAppClientIDCookie(req, resp);
            return;
        }

        // Cleared so a machine from an earlier request is never reused when the cookie is missing
        // or unknown.
        machine = null;
        Cookie c = Util.getCookie(req, CRFactory.getConfig().getProperty("cr.contextpath") + "." + APPID_COOKIE);

        if (c != null) {
            String machineCookie = c.getValue();
            try {
                machine = service.getMachineFromCookie(machineCookie);
            } catch (SecurityService.NoSuchMachineException e) {
                // An unknown cookie value is handled the same as no cookie, so a fresh machine and
                // cookie replace it.
                machine = null;
            }
        }

        //no Cookie or no Machine
        if (machine == null) {
            // The new cookie gets max-age Integer.MAX_VALUE and the remote address is recorded on
            // the machine; machines found by cookie are not updated here.
            machine = service.createNewMachine();

            c = new Cookie(CRFactory.getConfig().getProperty("cr.contextpath") + "." + APPID_COOKIE, machine.getCookie());
            c.setMaxAge(Integer.MAX_VALUE);
            resp.addCookie(c);

            machine.setIp(req.getRemoteAddr());
        }

        // A BannedException from the ban check propagates, skipping the image and redirect below.
        CRFactory.getFailureManager().getBanManager().checkMachine(machine.getId());

        // An image request gets an empty GIF back so the embedding page still renders; any other
        // request is sent on to authentication.
        if ((act != null) && (act.equals("image"))) { //need to render the image
            try {
                EmptyGIF.write(resp);
            } catch (IOException e) {
                log.warn(e);
            }
        } else { //authenticate the user
            manager.authStrategy.redirectToAuthentication(req, resp);
        }
    }

    void validateCertificate(HttpServletRequest req, HttpServletResponse resp) throws BannedException {

        log.info("validateCertificate()");
        Cookie c = null;
        log.info("looking for cookie: " + CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE);
        // The shared cookie name is tried first, then the per-user name that
        // processAfterCertSuccess uses for user-specific certs.
        c = Util.getCookie(req, CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE);

        if (c == null) c = Util.getCookie(req, CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE + userName);

        String status = null;

        //unconditional cert auto-installation in the IP trust range
        if (c == null) {
            // A remote address inside any configured trusted range gets a super cert generated
            // under the "default" policy and installed by setSuper. The cookie setSuper returns is
            // then validated like a received one. If generation fails, the error is printed and c
            // stays null, which leads to "nocert".
            String remoteIp = req.getRemoteAddr();
            String[] ipRanges = service.listIpRange();
            for (int x = 0; x < ipRanges.length; x++) {
                log.info("checking " + remoteIp + ":" + ipRanges[x]);
                if (SecurityService.checkIPrange(ipRanges[x], remoteIp)) {
                    log.info("trusted IP. auto-installing a super certificate");
                    try {
                        String[] certs = CRManagerImpl.securityService.generateSuperCertsBypassAccess(manager.getUserID(req), 1, service.getPolicyByID("default"));
                        Cert supCert = service.getSuperCert(certs[0]);
                        c = setSuper(resp, supCert);
                    } catch (SecurityService.NoAccessException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Status passed to serviceNoCert: "nocert" with no cookie, "faked" when the value does not
        // decode to a cert reference, or "invalid: " plus the validity code.
        if (c == null) {
            status = "nocert";
            log.info("no cert!");
        } else {
            CertReference proposedCert = service.getCertFromCookie(c.getValue());
            if (proposedCert == null) status = "faked";
            else {

                Cert storedCert = service.getStoredCert(proposedCert.getCertID());
                Policy policy = service.getPolicyByUser(userName);
                // Caps the stored remaining-use count at the policy limit so a tightened policy
                // applies to existing certs: stored 10 with policy 5 becomes 5, and a successful
                // check below leaves 4.
                if ((storedCert != null) && (storedCert.getUsageTimesBeforeReverify() > policy.getUsageTimesBeforeReverify()))
                    storedCert.setUsageTimesBeforeReverify(policy.getUsageTimesBeforeReverify());
                // The service checks the cookie's lastChanged value against the stored cert,
                // together with user, address, machine and policy.
                int val = service.isValidCert(userName, req.getRemoteAddr(), machine, policy, proposedCert.getLastChanged(), storedCert);
                // On success the cert is spent once, re-signed with the current time and saved,
                // and its cookie is reissued before the redirect; the return skips serviceNoCert.
                if (val == SecurityService.VALIDITY_OK) {
                    cert = storedCert;
                    cert.setUsageTimesBeforeReverify(cert.getUsageTimesBeforeReverify() - 1);
                    cert.setSignature(System.currentTimeMillis());
                    service.saveCert(cert);
                    processAfterCertSuccess(resp);
                    return;
                } else status = "invalid: " + val;

            }
        }
        log.info("serviceNoCert being called");
        manager.serviceNoCert(req, resp, status);
    }

    public boolean allowNewCert() {
        // False unless both machine and user are known; only then is the service asked.
        if (isMachineIdentified() && isUserAuthenticated()) {
            return service.allowCreationOfNewCert(userName);
        }
        return false;
    }

    void processAfterCertSuccess(HttpServletResponse res) {
        // Name and path gain the user name only for user-specific certs, scoping them per user:
        // with context and servlet URL joined as "/app/cr/" and user "alice", the path is
        // "/app/cr/cert/alice/".
        Cookie c = new Cookie(CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE + (cert.isUserSpecific() ? userName : ""), service.getCookieFromCert(cert));
        c.setMaxAge(certLongevitySeconds);
        c.setPath(manager.getApplicationContext() + manager.getServletURL() + CERT_COOKIE + "/" + (cert.isUserSpecific() ? userName + "/" : ""));
        res.addCookie(c);

        // Redirects back to the URL stored by setInterceptedCallURL, relative to the application
        // context.
        Util.gotoURL(manager.getApplicationContext(), getInterceptedCallURL(), res);
    }

    /**
     * Installs a super cert as this machine's shared cert. It expires the per-user cert cookie and
     * binds the cert to the machine's IP and ID. It then marks the cert assigned, signs and saves
     * it, adopts it as the current cert and sets the shared cookie. machine must be set, and the
     * new cookie is returned so validateCertificate can validate it in the same request.
     */
    Cookie setSuper(HttpServletResponse resp, Cert cert) throws IOException {
        Cookie cookie;// nuke personifyed cookie

        cookie = new Cookie(CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE + userName, "");
        cookie.setMaxAge(0);
        resp.addCookie(cookie);

        cert.setUnassigned(false);
        cert.setIp(machine.getIp());
        cert.setMachineID(machine.getId());
        cert.setSignature(System.currentTimeMillis());
        service.saveCert(cert);

        this.cert = cert;

        Cookie c = new Cookie(CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE, service.getCookieFromCert(cert));
        c.setMaxAge(certLongevitySeconds);
        c.setPath(manager.getApplicationContext() + manager.getServletURL() + CERT_COOKIE + "/");
        resp.addCookie(c);
        return c;
    }

    void clearAppClientIDCookie(HttpServletRequest req, HttpServletResponse resp) {
        // Max-age 0 tells the browser to delete the machine cookie; the GIF answers the image
        // request that carried act=clear.
        Cookie c = new Cookie(CRFactory.getConfig().getProperty("cr.contextpath") + "." + APPID_COOKIE, "");
        c.setMaxAge(0);
        resp.addCookie(c);

        try {
            EmptyGIF.write(resp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes both the shared cert cookie and this user's per-user cert cookie, each at the path
     * processAfterCertSuccess or setSuper gives it.
     */
    void clearCertCookie(HttpServletRequest req, HttpServletResponse resp) {
        // a cookie is only replaced by one of the same path
        Cookie c = new Cookie(CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE, "");
        c.setMaxAge(0);
        c.setPath(manager.getApplicationContext() + manager.getServletURL() + CERT_COOKIE + "/");
        resp.addCookie(c);

        c = new Cookie(CRFactory.getConfig().getProperty("cr.contextpath") + "." + CERT_COOKIE + userName, "");
        c.setMaxAge(0);
        c.setPath(manager.getApplicationContext() + manager.getServletURL() + CERT_COOKIE + "/" + userName + "/");
        resp.addCookie(c);

        try {
            EmptyGIF.write(resp);
        } catch (IOException e) {
            log.warn(e);
        }
    }

    /** Assigns a user-specified name to a machine */
    void nameLocation(String name) {
        // Requires an identified machine; the name is saved at once.
        machine.setMachineName(name);
        service.saveMachine(machine);
    }

    /** Returns security question for the local machine (using associated user ID) */
    public SecurityQuestion getQuestion() {
        // Kept so isSecurityAnswer can check the answer against this same question.
        currentQuestion = service.getQuestion(userName);
        return currentQuestion;


    }

    /** Returns "true" if the proposed answer matches the one in the question record stored in this object */
    public boolean isSecurityAnswer(String answer) {
        SecurityQuestion q = currentQuestion;
        // Cleared before checking, so each question can be answered only once; without a preceding
        // getQuestion the result is always false.
        currentQuestion = null; //reset
        if (q == null) return false;
        return service.isAnswerRight(q, answer);
    }


    /**
     * Returns the URL that was intercepted at the time of call. This URL always starts with the servlet path.
     */
    public String getInterceptedCallURL() {
        return interceptedCallURL;
    }

    /**
     * The system calls this method to store the URL that was intercepted at the time of call.
     */
    public void setInterceptedCallURL(HttpServletRequest req) {
        // Joins servlet path, path info and query string, omitting null parts: "/cr", "/x" and
        // "a=1" give "/cr/x?a=1".
        interceptedCallURL = req.getServletPath() + ((req.getPathInfo() != null) ? req.getPathInfo() : "") + (req.getQueryString() != null ? "?" + req.getQueryString() : "");
    }

    public BannedException getBannedException() {
        return bannedException;
    }

    public void setBannedException(BannedException bannedException) {
        this.bannedException = bannedException;
    }
}
