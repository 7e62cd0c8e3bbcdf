package net.sf.zenrilio.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.zenrilio.CRConfig;
import net.sf.zenrilio.CRFactory;
import net.sf.zenrilio.dto.Cert;
import net.sf.zenrilio.dto.CertReference;
import net.sf.zenrilio.dto.IpRange;
import net.sf.zenrilio.dto.Machine;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.dto.SecurityQuestion;
import net.sf.zenrilio.encrypt.BaseEncryptor;
import net.sf.zenrilio.encrypt.Receiver;
import net.sf.zenrilio.encrypt.SSHA;
import net.sf.zenrilio.encrypt.Sender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The object responsible for storing and Reading up Certificates and Policies.
 */
public class SecurityService {

	private static Log	log						= LogFactory.getLog(SecurityService.class);

	/** Encrypts the xml data */
	private static Sender			send					= null;

	/** Decrypts the xml data */
	private static Receiver			rec					= null;

	public SecurityDAO				store					= new SecurityDAOHib();

	public RolesProvider			rolesProvider		= null;

	// certificate validity status constants
	public static final int			VALIDITY_OK							= 0;
	public static final int			VALIDITY_WRONG_MACHINE				= 1;
	public static final int			VALIDITY_WRONG_USER					= 2;
	public static final int			VALIDITY_INVALIDATED				= 3;
	public static final int			VALIDITY_WRONG_STATIC_IP_RESTRICTION	= 4;
	public static final int			VALIDITY_WRONG_TIMESTAMP			= 5;
	public static final int			VALIDITY_NO_SUCH_CERT				= 6;
	public static final int			VALIDITY_IP_FILTER_RESTRICTION		= 7;

	public SecurityService() {
		try {
			CRConfig cfg = CRFactory.getConfig();
			String publicKeyName = cfg.getProperty("cr.key.public", "public.key");
			String privateKeyName = cfg.getProperty("cr.key.private", "private.key");
			send = new Sender(publicKeyName);
			rec = new Receiver(publicKeyName, privateKeyName);
			
			String rolesProviderName = cfg.getProperty("cr.rolesProvider");
			if (rolesProviderName != null) {
				if (rolesProviderName.toLowerCase().equals("default")) {
					this.rolesProvider = new RolesProviderHibImpl();
				} else {
					try {
						Class clazz = Thread.currentThread().getContextClassLoader().loadClass(rolesProviderName);
						if (clazz != null) {
							this.rolesProvider = (RolesProvider) clazz.newInstance();
						}
					} catch (RuntimeException e) {
						log.warn("Could not create Roles Provider ("+rolesProviderName+"): ", e);
					}
				}
			}	
		} catch (Throwable t) {
			log.fatal("SecurityService could not be started, probably missing key files: ", t);
		}
	}

	public String[] listPolicies() {
		return this.store.listPolicyIDs();
	}

	/**
	 * Stores the given default policy as having the ID "default" - the default
	 * policy is used whenever a user is not mapped to a different policy.
	 * 
	 * @param defaultPolicy
	 *            the default policy
	 * @return the stored default policy, or the given one if none was stored yet
	 */
	public Policy initiateDefaultPolicy(Policy defaultPolicy) {
		if (defaultPolicy == null) {
			// set up a default, simple policy after all.
			defaultPolicy = Policy.RESTRICTIVE;
			System.out.print("No default policy defined, defaulting to RESTRICTIVE");
		}
		Policy p = store.getPolicyByID("default");
		if (p == null) {
			defaultPolicy.setId("default");
			this.store.storePolicy(defaultPolicy);
			p = defaultPolicy;
		}
		return p;
	}

	/**
	 * Looks up the policy that applies to the given user.
	 * 
	 * @param user
	 */
	public Policy getPolicyByUser(String user) {
		return this.store.getPolicyForUser(user, this.rolesProvider);
	}

	public Policy getPolicyByID(String policyID) {
		return this.store.getPolicyByID(policyID);
	}

	public Machine createNewMachine() {
		return new Machine(UUIDCreator.generateUUID());
	}

	/**
	 * Creates a new certificate and sets the appropriate timestamps. Puts the
	 * certificate in the store.
	 * 
	 * @param ip
	 * @param userName
	 * @param machine
	 * @param userSpecific
	 *            whether to create a user specific cert, as oppsed to not user
	 *            specific
	 * @return the cookie certificate
	 * @throws NoAccessException
	 *             thrown if the user is not allowed access
	 */
	public Cert createNewCert(String ip, String userName, Machine machine, boolean userSpecific) throws NoAccessException {
		Policy policy = getPolicyByUser(userName);
		if (policy.isRemoteAccess()) {
			if (policy.isStaticIP() && (policy.getIp() != null)) {
				if (!policy.getIp().equals(ip)) {
					throw new NoAccessException("IP restriction");
				} else if (!machine.getIp().equals(ip)) {
					throw new NoAccessException("IP restriction");
				}
			}
			if (policy.getIpFilter() != null) {
				boolean inRange;
				try {
					inRange = checkIPrange(policy.getIpFilter(), ip);
				} catch (PatternSyntaxException e) {
					log.warn(e);
					inRange = false;
				}
				if (!inRange) {
					throw new NoAccessException("IP restriction");
				}
			}
			
			Cert out = new Cert(UUIDCreator.generateUUID());
			out.setCreated(System.currentTimeMillis());
			out.setSignature(System.currentTimeMillis());
			out.setUsageTimesBeforeReverify(policy.getUsageTimesBeforeReverify());
			out.setIp(machine.getIp());
			out.setMachineID(machine.getId());

			out.setUserID(userName);
			out.setUserSpecific(userSpecific);
			this.store.saveCert(out);

			recordCreationOfCertForPolicy(userName);

			return out;
		} else {
			throw new NoAccessException("Remote access denied");
		}
	}

	public void saveCert(Cert c) {
		this.store.saveCert(c);
	}

	/**
	 * 
	 * @param userName
	 * @return true if the policy does not limit the creation of such a cert,
	 *         this changes all the time, just because the method returns true
	 *         now, does not mean it will return true if called again a few ms
	 *         later.
	 */
	public boolean allowCreationOfNewCert(String userName) {
		Policy p = getPolicyByUser(userName);
		if (!p.isRemoteAccess()) {
			return false;
		} else {
			if (p.getCertsCurrent() < p.getCertsMax()) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void recordCreationOfCertForPolicy(String userName) {
		Policy p = getPolicyByUser(userName);
		p.setCertsCurrent(p.getCertsCurrent() + 1);
		this.store.storePolicy(p);
	}

	public void invalidateCert(String userID, String machineID) {
		Cert cert = store.loadCertByUserIDandMachineID(userID, machineID);
		if (cert != null) {
			cert.setVerficationNeeded(true);
			store.saveCert(cert);
		}
	}

	public Cert getStoredCert(String certID) {
		return this.store.getCertByID(certID);
	}

	// / SERIALIZERS AND DESERIALIZERS

	/**
	 * Converts a cookie value back to a cert reference.
	 * 
	 * Basically URL-decodes and decrypts the Base64 input.
	 * 
	 * @param cookieValue
	 * @return the cert reference, or null if the cookie could not be decoded
	 */
	public CertReference getCertFromCookie(String cookieValue) {
		// the cookie value is URL-encoded Base64, so decode it first.
		try {
			cookieValue = URLDecoder.decode(cookieValue,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
		try {
			byte[] out = rec.decryptFromBase64(cookieValue);
			return new CertReference(out);
		} catch (IOException e) {
			return null;
		} catch (BaseEncryptor.EncryptionException e) {
			return null;
		}
	}

	public String getCookieFromCert(Cert c) {
		try {
			String out = send.encryptToBase64(new CertReference(c).serialize());
			// Base64 may contain '+', '/' and '=', so the value is URL-encoded.
			return URLEncoder.encode(out,"UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Looks up the machine object based on the machine cookie.
	 * 
	 * @param machineCookie
	 * @return the machine object
	 * @throws NoSuchMachineException
	 */
	public Machine getMachineFromCookie(String machineCookie) throws NoSuchMachineException {
		return this.store.getMachineByID(machineCookie);
	}

	/**
	 * Exception that gets thrown if a computer cannot be found in the machine
	 * store.
	 */
	public static class NoSuchMachineException extends Exception {

		public NoSuchMachineException(String s) {
			super(s);
		}

		private static final long	serialVersionUID	= 5151735061283089164L;

	}

	public static class NoAccessException extends Exception {

		public NoAccessException(String s) {
			super(s);
		}

		private static final long	serialVersionUID	= -4444364883235024698L;

	}

	/**
	 * TODO: implement failure counter.
	 * 
	 * @param machine
	 * @param userName
	 */
	public void recordFailure(Machine machine, String userName) {
	}

	// FUNCTIONALITY FOR SUPER-CERTIFICATES

	/**
	 * Similar to {@link SecurityService#generateSuperCertsBypassAccess(String, int, Policy)}  
	 * but will throw a NoAccessException if user does not have permission to generate certs.
	 * 
	 * 
	 * @param userName the user on whose behalf the certs are generated
	 * @param numberOfCerts how many certs to generate
	 * @param certPolicy what policy certs should use
	 * @return the ids of all generated certs
	 * @throws NoAccessException if policy for user says he cannot generate super certs
	 */
	public String[] generateSuperCerts(String userName, int numberOfCerts, Policy certPolicy) throws NoAccessException {
		Policy po = getPolicyByUser(userName);
		if (po.isGenerateSuperCerts()) {
			String[] out = new String[numberOfCerts];
			for (int i = 0; i < numberOfCerts; i++) {
				Cert c = new Cert(UUIDCreator.generateUUID());
				c.setStaticIP(false);
				c.setUserID("no-user");
				c.setUserSpecific(false);
				c.setMachineID("no-machine");
				c.setUnassigned(true);
				c.setCreated(System.currentTimeMillis());
				c.setUsageTimesBeforeReverify(certPolicy.getUsageTimesBeforeReverify());
				c.setPolicyID(certPolicy.getId());
				// NOTE!!!!!!!! timestampID not set as USER/MACHINE not known.

				// store the cert.
				store.saveCert(c);

				// return out ID so super-user client knows.
				out[i] = c.getId();
			}
			return out;
		} else {
			throw new NoAccessException("User can't generate super certs");
		}
	}

	/**
	 * Generate an array of certificates that have no assigned user or machine.
	 * The first time one of these certs is used it will be reserved again the
	 * first user/machine that attempts to use it.
	 * 
	 * (Bypasses any permission checks regarding creation.)
	 * 
	 * @param userName
	 *            the user on whose behalf the certs are generated
	 * @param numberOfCerts
	 *            how many certs to generate
	 * @param certPolicy
	 *            what policy certs should use
	 * @return the ids of all generated certs
	 */
	public String[] generateSuperCertsBypassAccess(String userName, int numberOfCerts, Policy certPolicy) throws NoAccessException {
		String[] out = new String[numberOfCerts];
		for (int i = 0; i < numberOfCerts; i++) {
			Cert c = new Cert(UUIDCreator.generateUUID());
			c.setStaticIP(false);
			c.setUserID("no-user");
			c.setUserSpecific(false);
			c.setMachineID("no-machine");
			c.setUnassigned(true);
			c.setCreated(System.currentTimeMillis());
			c.setUsageTimesBeforeReverify(certPolicy.getUsageTimesBeforeReverify());
			c.setPolicyID(certPolicy.getId());
			// NOTE!!!!!!!! timestampID not set as USER/MACHINE not known.

			// store the cert.
			store.saveCert(c);

			// return out ID so super-user client knows.
			out[i] = c.getId();
		}
		return out;
	}

	public Cert getSuperCert(String certID) {
		Cert out = this.store.getCertByID(certID);
		if (out != null && out.isUnassigned()) {
			out.setUnassigned(false);
			return out;
		} else {
			// unknown, or already assigned to somebody else.
			return null;
		}
	}

	// METHODS FOR VALIDATING CERTS

	/**
	 * Performs a number of tests in one check.
	 * 
	 * @param userName
	 * @param ip
	 * @param machine
	 * @param userPolicy
	 * @param proposedCertTimestamp
	 * @param storedCert
	 * @return an int representing the outcome of the test, 0 means everything
	 *         is fine. Integer constants is the easiest way of understanding
	 *         the codes. See the VALIDITY_XXX constants.
	 */
	public int isValidCert(String userName, String ip, Machine machine, Policy userPolicy, long proposedCertTimestamp, Cert storedCert) {
		log.info("isValidCert()");
		Policy certificatePolicy;

		if (storedCert == null) {
			return VALIDITY_NO_SUCH_CERT;
		} else {
			certificatePolicy = getPolicyByID(storedCert.getPolicyID());
		}

		// IP check
		String ipFilter = userPolicy.getIpFilter();
		log.info("ip filter for user policy is:" + userPolicy.getIpFilter());
		if (ipFilter != null) {
			try {
				log.info("testing ip against filter " + ip + ":" + ipFilter);
				if (!checkIPrange(ipFilter, ip)) {
					log.info("checkIPrange returned false");
					return VALIDITY_IP_FILTER_RESTRICTION;
				} else {
					log.info("checkIPrange returned true");
				}
			} catch (PatternSyntaxException e) {
				//Bogus filter syntax, log and continue
				log.warn(e);
			}
		}

		ipFilter = certificatePolicy.getIpFilter();
		log.info("ip filter for cert policy is:" + certificatePolicy.getIpFilter());
		if (ipFilter != null) {
			try {
				if (!checkIPrange(ipFilter, ip)) {
					log.info("failed IP range check");
					return VALIDITY_IP_FILTER_RESTRICTION;
				} else {
					log.info("passed IP range check");
				}

			} catch (PatternSyntaxException e) {
				// TODO call security logger
				e.printStackTrace();
			}
		}
		log.info("moving on to static ip check");
		// STATIC IP check
		if (storedCert.isStaticIP()) {
			if (!storedCert.getIp().equals(ip)) {
				return VALIDITY_WRONG_STATIC_IP_RESTRICTION;
			}
		}

		// MACHINE check
		log.info("checking machine");
		log.info("storedCert.machineID=" + storedCert.getMachineID());
		log.info("machine.id=" + machine.getId());
		if (!storedCert.getMachineID().equals(machine.getId())) {
			return VALIDITY_WRONG_MACHINE;
		}

		// USER check
		log.info("checking user");
		log.info("storedCert.isUserSpecific=" + storedCert.isUserSpecific());
		log.info("storedCert.userID=" + storedCert.getUserID());
		log.info("userName=" + userName);
		if (storedCert.isUserSpecific() && (!storedCert.getUserID().equals(userName))) {
			return VALIDITY_WRONG_USER;
		}

		// TIME-BASED checks
		log.info("life-span checks");
		long minutesSinceLastUsed = (System.currentTimeMillis() - storedCert.getSignature()) / (60 * 1000);
		long minutesSinceCreated = (System.currentTimeMillis() - storedCert.getCreated()) / (60 * 1000);
		// is the usage count positive?
		if (storedCert.getUsageTimesBeforeReverify() < 1) {
			return VALIDITY_INVALIDATED;
		}
		// is the last usage time acceptable?
		int maxBetween;
		if (storedCert.isUserSpecific()) {
			maxBetween = userPolicy.getMaxTimeBetweenUsage();
		} else {
			maxBetween = certificatePolicy.getMaxTimeBetweenUsage();
		}
		int maxLife;
		if (storedCert.isUserSpecific()) {
			maxLife = userPolicy.getExpireCookie();
		} else {
			maxLife = certificatePolicy.getExpireCookie();
		}
		if (minutesSinceLastUsed > maxBetween) {
			return VALIDITY_INVALIDATED;
		}
		// is the creation time acceptable?
		if (minutesSinceCreated > maxLife) {
			return VALIDITY_INVALIDATED;
		}

		log.info("checking verification");
		// STATE-BASED validation check
		if (storedCert.isVerficationNeeded()) {
			return VALIDITY_INVALIDATED;
		}

		log.info("checking signature");
		// COOKIE TIMESTAMP check
		if (storedCert.getSignature() != proposedCertTimestamp) {
			return VALIDITY_WRONG_TIMESTAMP;
		}
		log.info("all good");
		// congratulations, you are valid.
		return VALIDITY_OK;
	}

	public void saveMachine(Machine machine) {
		this.store.saveMachine(machine);
	}

	/**
	 * @return Returns the rolesProvider.
	 */
	public RolesProvider getRolesProvider() {
		return this.rolesProvider;
	}

	/**
	 * @param provider
	 *            The rolesProvider to set.
	 */
	public void setRolesProvider(RolesProvider provider) {
		this.rolesProvider = provider;
	}

	public void clearSecurityQuestions(String userID) {
		this.store.clearSecurityQuestions(userID);
	}

	/**
	 * Checks if the answer matches the stored answer of the security question,
	 * either as an SSHA digest (stored value starting with "{") or as plain text.
	 * 
	 * @param quest
	 * @param answer
	 * @return true if the answer is right, false otherwise
	 */
	public boolean isAnswerRight(SecurityQuestion quest, String answer) {
		if ((quest == null) || (answer == null)) {
			return false;
		}
		if (quest.getAnswer().startsWith("{")) {
			if ((quest != null) && (SSHA.getInstance().checkDigest(quest.getAnswer(), answer))) {
				return true;
			} else {
				return false;
			}
		} else {
			// plaintext - compare ignoring case
			if ((quest != null) && (quest.getAnswer().equalsIgnoreCase(answer))) {
				return true;
			} else {
				return false;
			}
		}
	}

	public SecurityQuestion getQuestion(String userID) {
		return this.store.getQuestion(userID);
	}

	public void addQuestion(SecurityQuestion quest) {
		quest.setId(UUIDCreator.generateUUID());
		quest.setAnswer(SSHA.getInstance().createDigest(quest.getAnswer()));
		this.store.addQuestion(quest);
	}

	public void addIpRange(IpRange range) {
		range.setId(UUIDCreator.generateUUID());
		this.store.saveIpRange(range);
	}
	

	public static boolean checkIPrange(String range, String ip) {
		// without '[' the range is a wildcard pattern: '*' matches any non-whitespace
		if (range.indexOf('[') == -1) {
			String regexpedRange = Pattern.quote(range).replace("*", "\\E[\\S]*\\Q");
			return ip.matches(regexpedRange);
		} else {
			return ip.matches(range);
		}
	}

	public String[] listIpRange() {
		return this.store.listIpRanges();
	}

}
