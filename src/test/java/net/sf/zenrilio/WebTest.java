package net.sf.zenrilio;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.dto.HibUtil;
import net.sf.zenrilio.dto.SecurityQuestion;
import net.sf.zenrilio.dto.User;

import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.junit.AfterClass;

/**
 * Runs the example web app (src/example/webapp: its web.xml, data and pages) in Jetty on an
 * ephemeral port of 127.0.0.1, with the host settings the README gives, and drives it over HTTP.
 */
public abstract class WebTest {

	protected static Server server;
	protected static String base;
	private static int users = 0;

	/**
	 * Starts the example with settings (name, value, ...) laid over its web.xml, and sends the
	 * first request, which initialises the framework.
	 */
	protected static void startExample(String... settings) throws Exception {
		server = new Server();
		HttpConfiguration http = new HttpConfiguration();
		http.setResponseCookieCompliance(CookieCompliance.RFC2965);
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext app = new WebAppContext("src/example/webapp", "/");
		app.addServlet(IncludedPage.class, "/included.jsp");
		server.setHandler(app);
		server.start();
		for (int i = 0; i < settings.length; i += 2) {
			CRFactory.getConfig().setProperty(settings[i], settings[i + 1]);
		}
		base = "http://127.0.0.1:" + connector.getLocalPort();
		new Browser().get("/index.html");
	}

	@AfterClass
	public static void stopExample() throws Exception {
		server.stop();
	}

	/** Stands in for a JSP page that a GUI setting names: shows the attribute "link". */
	public static class IncludedPage extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().write("included page, link " + req.getAttribute("link"));
		}
	}

	/** A new account in the database, with a security question when answer is not null. */
	protected static String newUser(String password, String answer) {
		String name = "user" + (++users);
		Session s = HibUtil.createSession();
		User u = new User();
		u.setUserID(name);
		u.setPasswordDigest(sha256(password.getBytes()));
		s.save(u);
		if (answer != null) {
			SecurityQuestion q = new SecurityQuestion();
			q.setId(name);
			q.setUserID(name);
			q.setQuestion("Question of " + name);
			q.setAnswer(answer);
			s.save(q);
		}
		s.flush();
		s.close();
		return name;
	}

	protected static String sha256(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (byte[] part : parts) {
				md.update(part);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** One browser: its own cookies, following redirects. */
	protected static class Browser {
		CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		/** Where the last request ended, after redirects. */
		String url;

		String get(String path) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(base + path)));
		}

		/** Posts a form of name, value pairs. */
		String post(String path, String... form) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
			}
			return send(HttpRequest.newBuilder(URI.create(base + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(BodyPublishers.ofString(body.toString())));
		}

		private String send(HttpRequest.Builder request) throws Exception {
			java.net.http.HttpResponse<String> resp = client.send(request.build(), BodyHandlers.ofString());
			url = resp.uri().toString();
			return resp.body();
		}

		/** Asks for the protected page and signs in on the page it leads to, as its script does. */
		String signIn(String user, String password) throws Exception {
			String page = get("/index.html");
			Matcher m = Pattern.compile("String.fromCharCode\\(([-0-9,]*)\\)").matcher(page);
			assertTrue(page, m.find());
			String[] codes = m.group(1).split(",");
			byte[] challenge = new byte[codes.length];
			for (int i = 0; i < codes.length; i++) {
				challenge[i] = Byte.parseByte(codes[i]);
			}
			String pwd = sha256(sha256(password.getBytes()).getBytes(), challenge);
			return post("/cr/auth/login", "user", user, "pwd", pwd);
		}

		/** Signs in and answers the question of the certification page. */
		String certify(String user, String password, String answer, boolean userSpecific) throws Exception {
			signIn(user, password);
			return userSpecific ? post("/cr/cert/" + user + "/?act=answer", "answer", answer, "userSpecific", "on")
					: post("/cr/cert/" + user + "/?act=answer", "answer", answer);
		}

		/** Ends the browser session; the cookies stay. */
		void newSession() {
			for (HttpCookie c : new ArrayList<HttpCookie>(cookies.getCookieStore().getCookies())) {
				if (c.getName().equals("JSESSIONID")) {
					cookies.getCookieStore().remove(null, c);
				}
			}
		}

		Map<String, String> cookies() {
			Map<String, String> out = new HashMap<String, String>();
			for (HttpCookie c : cookies.getCookieStore().getCookies()) {
				out.put(c.getName(), c.getValue());
			}
			return out;
		}
	}

	/** The example's administrator, signed in on a certified machine. */
	protected static Browser admin() throws Exception {
		Browser b = new Browser();
		b.certify("alice", "alice-secret", "rex", true);
		return b;
	}
}
