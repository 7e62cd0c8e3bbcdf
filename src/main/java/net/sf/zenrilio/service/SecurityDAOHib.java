package net.sf.zenrilio.service;

import java.util.List;

import net.sf.zenrilio.dto.Cert;
import net.sf.zenrilio.dto.HibUtil;
import net.sf.zenrilio.dto.IpRange;
import net.sf.zenrilio.dto.Machine;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.dto.SecurityQuestion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * hibernate implementation for security dao
 *
 */
public class SecurityDAOHib implements SecurityDAO {
	
	private static Log log = LogFactory.getFactory().getInstance(SecurityDAOHib.class);
	

	/**
	 * saves cert into the database. updates to existing row with the same id if exists
	 */
	public void saveCert(Cert cert) {
		Session sess = HibUtil.createSession();
		// saveOrUpdate inserts or updates by primary key. The flush sends the write before the
		// session is closed.
		sess.saveOrUpdate(cert);
		sess.flush();
		sess.close();
	}

	/**
	 * loads back cert based on cert primary key, 
	 * @param id primary key
	 * @return cert or null if not found
	 */
	public Cert getCertByID(String id){
		Session sess = HibUtil.createSession();
		Object out;
		try{
			// A HibernateException during lookup is logged at debug level and turned into a null
			// return.
			out = sess.load(Cert.class,id);
		}
		catch(HibernateException e)
		{
			log.debug(e);
			out=null;
		}
		finally{
			sess.close();
		}
		return (Cert) out; 
	}
			
	
	/**
	 * retrieves policy by policy id primary key. (not userID which is unique secondary key)
	 * @param id id of policy
	 * @return policy if exists, null otherwise
	 */
	public Policy getPolicyByID(String id){
		Session sess = HibUtil.createSession();
		Object out;
		try{
			out = sess.load(Policy.class,id);
		}
		catch(HibernateException e)
		{
			log.debug(e);
			out=null;
		}
		finally{
			sess.close();
		}
		return (Policy) out; 
	}

	/**
	 * saves/updates a policy
	 */
	public void storePolicy(Policy policy)
	{
		Session sess = HibUtil.createSession();
		sess.saveOrUpdate(policy);
		sess.flush();
		sess.close();
	}
	
	/**
	 * returns the highest priority policy matching the user or, if roles are given, any of the user's roles.
	 * if none is found, gets "default" policy
	 */
	public Policy getPolicyForUser(String userName, RolesProvider rolesProvider) {
		
		String[] roles = null;
		if(rolesProvider!=null)
			roles = rolesProvider.getRolesForUser(userName);		
		
		Session sess = HibUtil.createSession();

		Policy out = null;
		
		// With no provider, or a null or empty roles result, only per-user policies are queried.
		// This also avoids building an empty IN () list.
		if(roles==null || roles.length==0)
		{
			Query q = sess.createQuery("FROM Policy p WHERE p.userID=? ORDER by priority DESC");
			q.setString(0,userName);
			List list = q.list();
			// Rows are ordered by priority descending, so the first row is the highest priority
			// match.
			if(!list.isEmpty())
				out = (Policy)list.get(0);
			else
			{
				try{
					// Falls back to the policy stored under id "default". If that cannot be
					// loaded, out stays null and null is returned.
					out = (Policy) sess.load(Policy.class,"default");
				}
				catch(HibernateException e){
					log.debug(e);
				}
			}
		}
		else
		{
			//check if there is a per user or per role policy:
			Query q = sess.createQuery("FROM Policy p WHERE p.userID=? OR (p.role IN (" + toString(roles) +
				")) ORDER by priority DESC");
				
			// Role names are inlined through toString, so only the userID placeholder at index 0
			// is bound.
			q.setString(0,userName);
			List list = q.list();
			if(!list.isEmpty())
				out = (Policy)list.get(0);
			else
			{
				try{
					out = (Policy) sess.load(Policy.class,"default");
					System.out.print("No specific policy for user '"+userName+"' using default.");
				}
				catch(HibernateException e){
					log.debug(e);
					System.err.print("default policy was deleted from database!");
				}
			}
		}
		
		sess.close();
		return out;
	}

	/**
	 * loads a cert record from the database
	 * @param userID
	 * @return cert record. null if none exists. note that no expiration date is set here because by 
	 * paradigm every cert always exists in matching machine. machine deletion doesn't delete cert. no need to double check here
	 */
	public Cert loadCertByUserIDandMachineID(String userID, String machineID)
	{
		Session sess = HibUtil.createSession();
		Cert out = null;
		try{
			Query q = sess.createQuery("FROM Cert c WHERE c.userID=? AND c.machineID=?");
			q.setString(0,userID);
			q.setString(1,machineID);
			// uniqueResult gives null when no row matches. More than one match throws a
			// HibernateException, which is caught here and also yields null.
			out = (Cert) q.uniqueResult();
		}
		catch(HibernateException e)
		{
			log.debug(e);
			out=null;
		}
		finally{
			sess.close();
		}
		return out;
	}

	/**
	 * loads a machine record from the database by machine id
	 */
	public Machine getMachineByID(String machineCookie)
	{
		Session sess = HibUtil.createSession();
		try{
			return (Machine) sess.load(Machine.class,machineCookie);
		}
		catch(HibernateException e)
		{
			return null;
		}
		finally{
			sess.close();
		}
	}

	/**
	 * stores a machine within the database.
	 */
	public void saveMachine(Machine machine)
	{
		Session sess = HibUtil.createSession();
		sess.saveOrUpdate(machine);
		sess.flush();
		sess.close();
	}

	/**
	 * retrieves security questions for a specific user, randomly in cases 
	 * where multiple qestions per user exist
	 */
	public SecurityQuestion getQuestion(String userID) {
		Session sess = HibUtil.createSession();
		List l = sess.createQuery("From SecurityQuestion WHERE userID=?").setString(0,userID).list();
		if(l.size()>0){
			// Math.random() is in [0,1), so the index is in [0, size-1]. With 3 questions, 0.99
			// gives index 2.
			int quest = (int) ( l.size()*Math.random() );
			sess.close();
			return (SecurityQuestion) l.get(quest);
		}
		else{
			sess.close();
			return null;
		}
	}


	public void addQuestion(SecurityQuestion quest) {
		Session sess = HibUtil.createSession();
		sess.save(quest);
		sess.flush();
		sess.close();
	}


	public void clearSecurityQuestions(String userID) {
		Session sess = HibUtil.createSession();
		Query q = sess.createQuery("DELETE FROM SecurityQuestion sq WHERE sq.userID=?");
		q.setString(0,userID);
		q.executeUpdate();
		sess.flush();
		sess.close();
	}


	/**
	 * joins the values as a comma separated list of quoted literals, escaping embedded quotes
	 */
	private static String toString(String[] arr) {
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<arr.length; i++)
		{
			if(i>0)
				sb.append(",");
			// Each value is quoted with inner quotes doubled, e.g. {"a","o'k"} becomes 'a','o''k'.
			// A null element becomes 'null'.
			sb.append("'"+(arr[i]==null?null:arr[i].replace("'","''"))+"'");
		}
		return sb.toString();
	}
	
	
	/**
	 * returns policy IDs remained listed in persistent storage
	 */
	public String[] listPolicyIDs() {
		Session sess = HibUtil.createSession();
		Query q = sess.createQuery("SELECT p.id FROM Policy p");
		// The typed empty array makes toArray return a String[] that can be returned directly.
		String[] list = (String[]) q.list().toArray(new String[0]);
		sess.close();
		return list;
		
	}


	public void saveIpRange(IpRange range)
	{
		log.info("in dao, saving range");
		Session sess = HibUtil.createSession();
		try{
			sess.saveOrUpdate(range);
		}catch (HibernateException e){
			sess.close();
			throw e;
		}
		log.info("ip range saved");	
		sess.flush();
		sess.close();
	}

	public IpRange getIpRange(String id){
			Session sess = HibUtil.createSession();
			try{
				return (IpRange) sess.load(IpRange.class,id);
			}catch(HibernateException e){
				return null;
			}
			finally{
				sess.close();
			}
		}
		
		public String[] listIpRanges(){
			Session sess = HibUtil.createSession();
			Query q = sess.createQuery (" SELECT i.filter FROM IpRange i");
			String[] list = (String[]) q.list().toArray(new String[0]);
			sess.close();
			return list;
		}



}
