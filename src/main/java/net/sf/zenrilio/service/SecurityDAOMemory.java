/*
 * Keeps every security record in memory, in a static map of maps keyed first by class and then by
 * id, so all instances share one store. A save replaces any earlier object with the same id, and a
 * lookup returns the stored object itself or null. Policy selection and cert lookup scan every
 * stored object of their class.
 */
package net.sf.zenrilio.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.zenrilio.dto.Cert;
import net.sf.zenrilio.dto.IpRange;
import net.sf.zenrilio.dto.Machine;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.dto.SecurityQuestion;

/**
 * in-memory implementation of security dao, also acting as a roles provider
 *
 */
public class SecurityDAOMemory implements SecurityDAO,RolesProvider{

	public String[] listPolicyIDs(){
		Object[] arr = dao.array(Policy.class);
		String[] out = new String[arr.length];
		for(int i =0; i<arr.length; i++)
			out[i]=((Policy) arr[i]).getId();
		return out;
	}
	
	public void saveCert(Cert cert) {
		dao.store(cert,cert.getId());
	}		
	
	public Cert getCertByID(String id) {
		return (Cert) dao.get(Cert.class,id);
	}

	/**
	 * Keeps the highest-priority policy whose userID equals userName or whose role is in the
	 * provider's list, and falls back to the "default" policy. The comparison is strict, so on a
	 * tie the first match in map order wins. For example, a user policy of priority 5 and a role
	 * policy of priority 5 yield whichever the scan reaches first.
	 */
	public Policy getPolicyForUser(String userName, RolesProvider rolesProvider) {	
		
		List roles = null;
		if(rolesProvider!=null)
			roles = Arrays.asList(rolesProvider.getRolesForUser(userName));
		
		Object[] arr = dao.array(Policy.class);
		
		Policy out = null;
		for(int i =0; i<arr.length; i++)
		{
			Policy p = (Policy) arr[i];
			String u = p.getUserID();
			if(u!=null && u.equals(userName))	
				out = (out==null || out.getPriority()<p.getPriority())?p:out;
						
			String r = p.getRole();
			if(r!=null && roles!=null && roles.contains(r))	
				out = (out==null || out.getPriority()<p.getPriority())?p:out;
		}
		
		return out!=null?out:(Policy) dao.get(Policy.class,"default");
	}

	public Policy getPolicyByID(String id){
		return (Policy) dao.get(Policy.class,id);
	}
	
	public void storePolicy(Policy policy)
	{
		dao.store(policy,policy.getId());
	}

	/**
	 * Returns the first cert in map order whose user and machine both match. Certs with a null
	 * userID are skipped.
	 */
	public Cert loadCertByUserIDandMachineID(String userID, String machineID)
	{
		Object[] arr = dao.array(Cert.class);
		for(int i =0; i<arr.length; i++)
		{
			Cert c = (Cert) arr[i];
			if(c.getUserID()!=null && c.getUserID().equals(userID) && c.getMachineID().equals(machineID))
				return c;
		}
		
		return null;		
	}
	
	public Machine getMachineByID(String machineCookie)
	{
		return (Machine) dao.get(Machine.class,machineCookie);
	}
	

	public void saveMachine(Machine machine)
	{
		dao.store(machine,machine.getId());
	}

	/**
	 * Questions are stored under the user id, so each user holds at most one. addQuestion replaces
	 * it and clearSecurityQuestions removes it.
	 */
	public SecurityQuestion getQuestion(String userID) {
		return (SecurityQuestion) dao.get(SecurityQuestion.class, userID);
	}

	/**
	 * adds a question (overrides existing one)
	 */
	public void addQuestion(SecurityQuestion quest) {
		dao.store(quest,quest.getUserID());
	}


	public void clearSecurityQuestions(String userID) {
		dao.remove(SecurityQuestion.class,userID);
	}

	
	/**
	 * Every user gets the same single role, whatever the name.
	 */
	public String[] getRolesForUser(String user) {
		return new String[] {"admin"};
	}



	/**
	 * simple per-class map store keyed by id
	 */
	private static class MockDAO{
		
		/**
		 * Maps each Class to its id map. store keys by the object's runtime class, so a get must
		 * pass that exact class to find it.
		 */
		HashMap map = new HashMap();
		
		private Map getMapForClass(Class c)
		{
			Map out = (Map) map.get(c);
			if(out==null)
			{
				out = new HashMap();
				map.put(c,out);
			}
			return out;
		}
		
		public List list(Class c){
			// Copies the values into an array first, so the returned list does not change when
			// later stores or removals change the map.
			return Arrays.asList(getMapForClass(c).values().toArray());
		}
		
		public Object[] array(Class c){
			return getMapForClass(c).values().toArray();
		}
		
		public Object get(Class c, String id){
			return getMapForClass(c).get(id);
		}
		
		public Object store(Object o, String id){
			return getMapForClass(o.getClass()).put(id,o);
		}
		
		public Object remove(Class c, String id)
		{
			return getMapForClass(c).remove(id);
		}
		
	}
	
	public IpRange getIpRange(String id){
		return (IpRange) dao.get(IpRange.class, id);
	}
	public void saveIpRange(IpRange range){
		dao.store(range, range.getId());
	}
	public String[] listIpRanges(){
		Object[] arr = dao.array(IpRange.class);
		String[] out = new String[arr.length];
		for(int i =0; i<arr.length; i++)
			out[i]=((IpRange) arr[i]).getFilter();
		return out;
	}

	static MockDAO dao = new MockDAO();

}
