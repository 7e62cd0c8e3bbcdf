/*
 * Builds a single Hibernate SessionFactory lazily from the mapped entity classes and the
 * Properties given to setConfig, then opens new Sessions from it. The volatile field lets
 * createSession skip locking once the factory exists, and the synchronized init checks it again so
 * only one factory is built.
 */
package net.sf.zenrilio.dto;

import java.util.Properties;

import net.sf.zenrilio.matrix.MatrixDTO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibUtil {
	private static Log log = LogFactory.getLog(HibUtil.class);
	
	static volatile SessionFactory sf = null;	
	static Properties configSource = new Properties();    
	static String connectionURL = null;
	public static void setConnectionURL(String url) { connectionURL = url; }
	public static void setConfig(Properties p) { configSource=p; 
	
	}
	
	private synchronized static void init() {
		if ( sf == null ) {
			try {
				Configuration con = new Configuration()
			        .addClass(Cert.class)
			        .addClass(Machine.class)
			        .addClass(Policy.class)
			        .addClass(User.class)
			        .addClass(UserRole.class)
			        .addClass(SecurityQuestion.class)
			        .addClass(MatrixDTO.class)			        
			        .addClass(IpRange.class);
				// The properties are read only here, so setConfig must run before the first
				// createSession to have any effect.
				con.setProperties(configSource);
				sf = con.buildSessionFactory();
			} catch (MappingException e) {
				log.warn(e);
			} catch (HibernateException e) {
				log.warn(e);
			}
			// Mapping and Hibernate errors are only logged above; this turns a missing factory
			// into an unchecked failure for the caller.
			if ( sf == null ) throw new RuntimeException("Session factory was not created!");
		}				
	}
	
    public static Session createSession()  {
    		if ( sf == null ) {
    			init();
    		}
            return sf.openSession();
    }
}
