/*
 * Renders the pages that create and install super certificates. handleCreation runs only for
 * secure requests whose policy allows generation. It first offers a form for a count and a policy
 * ID, and on submission lists the generated cert identifiers. handleSetting installs a super cert
 * cookie on the current browser. It either generates one under the "default" policy after a
 * confirm click or, when generation is not allowed, uses an identifier the user types; both paths
 * end in State.setSuper.
 */
package net.sf.zenrilio.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.ban.BannedException;
import net.sf.zenrilio.dto.Cert;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.gui.PageBuilder;
import net.sf.zenrilio.service.SecurityService;

import org.apache.log4j.Logger;

public class SuperCertController {

    private static Logger log = Logger.getLogger(SuperCertController.class);

    CRManagerImpl mgr = null;

    SuperCertController(CRManagerImpl impl) {
        this.mgr = impl;
    }

    public void handleCreation(HttpServletRequest req, HttpServletResponse resp) throws BannedException {
        // Requests failing either check get no output from this method.
        if (mgr.isSecure(req) && mgr.getPolicy(req).isGenerateSuperCerts()) {
            String number = req.getParameter("c");
            // Without "c" the form is shown; it posts back to "?" so the fields return to this
            // same URL.
            if (number == null) {
                PageBuilder pb = new PageBuilder(req, resp).writeStart();
                pb.form("Super certificate form", "Create", "?");

                pb.textInput("Number of certs to generate", "c", "1");
                pb.textInput("Policy ID", "policy", "default");

                pb.writeEnd();
            } else {
                PageBuilder pb = new PageBuilder(req, resp).writeStart();

                try {

                    Policy p = State.service.getPolicyByID(req.getParameter("policy"));
                    if (p != null) {
                        // A non-numeric count throws NumberFormatException, which this method does
                        // not catch.
                        int numb = Integer.parseInt(number);

                        String[] certs = CRManagerImpl.securityService.generateSuperCerts(mgr.getUserID(req), numb, p);

                        for (int i = 0; i < certs.length; i++) {
                            pb.message(certs[i]);
                        }

                    } else {
                        pb.message("No such policy ID");
                    }
                } catch (SecurityService.NoAccessException e1) {
                    pb.message(e1.getMessage());
                } finally {
                    // The page is closed in every case, including after an access error message.
                    pb.writeEnd();
                }
            }
        }
    }


    public void handleSetting(HttpServletRequest req, HttpServletResponse resp) throws BannedException {

        State st = mgr.getState(req);


        try {

            PageBuilder pb = new PageBuilder(req, resp);

            // A cert that is not user-specific means the shared super cert is already installed;
            // st.cert must be set before this is called.
            if (!st.cert.isUserSpecific()) {


                pb.writeStart();
                pb.message("Super certificate cookie already set for this computer/browser.");


            } else {
                if (mgr.isSecure(req)) {
                    if (mgr.getPolicy(req).isGenerateSuperCerts()) {
                        // Without a mark the user gets a confirm form whose action adds
                        // act=super&mark=1, so the second request generates and sets the cert.
                        if ((req.getParameter("mark") == null) || (req.getParameter("mark").length() == 0)) {
                            pb.writeStart().form("Set super certificate",
                                    "Set",
                                    "?act=super&mark=1").message("Click the button to set super certificate cookie for this computer/browser.");

                        } else {

                            try {
                                String[] certs = CRManagerImpl.securityService.generateSuperCerts(mgr.getUserID(req), 1, State.service.getPolicyByID("default"));
                                Cert c = State.service.getSuperCert(certs[0]);
                                st.setSuper(resp, c);

                                pb.writeStart();
                                pb.message("Super certificate cookie set for this computer/browser.");

                            } catch (SecurityService.NoAccessException e1) {
                                // On denial only a warning is logged.
                                log.warn(e1);
                            }


                        }
                    } else {
                        // When generation is not allowed, an existing super cert can still be set
                        // by its identifier.
                        String inp = req.getParameter("id");
                        if ((inp == null) || (inp.length() == 0)) {
                            pb.writeStart();
                            pb.form("Enter super-cert", "Set", "?act=super");
                            pb.textInput("Super-cert", "id", "");

                        } else {
                            // Null means the identifier is unknown.
                            Cert cert = State.service.getSuperCert(inp);
                            if (cert == null) {
                                pb.writeStart();
                                pb.message("Not found.<br>");
                            } else {
                                st.setSuper(resp, cert);
                                pb.writeStart();
                                pb.message("Super certificate set.");


                            }

                        }
                    }
                } else {
                    pb.writeStart();
                    pb.message("Access denied");

                }

            }

            // Every branch above shares this page close.
            pb.writeEnd();

        } catch (IOException e) {
            // setSuper declares IOException; it is printed here.
            e.printStackTrace();
        }
    }


}
