package net.sf.zenrilio.service;

import net.sf.zenrilio.dto.Cert;
import net.sf.zenrilio.dto.IpRange;
import net.sf.zenrilio.dto.Machine;
import net.sf.zenrilio.dto.Policy;
import net.sf.zenrilio.dto.SecurityQuestion;

/**
 * a semi DAO that deal both with storage and retrieval and business logic 
 *
 */
public interface SecurityDAO {
	
	/**
	 * returns a list of ip ranges 
	 * @return
	 */
	public String[] listIpRanges();

	/**
	 * returns a persistent ip range 
	 * @param id
	 * @return
	 */
	public IpRange getIpRange(String id);


	/**
	 * saves an ip range 
	 * @param policy
	 */
	public void saveIpRange(IpRange policy);
	
	
	/**
	 * returns a list of policy ids
	 * @return
	 */
	public String[]  listPolicyIDs();
	
	/**
	 * saves a cert. overwrites any matching existing cert
	 * @param cert cert to be saved (by primary key)
	 */
	public void saveCert(Cert cert);
	
	/**
	 * returns a cert by cert id
	 * @param id cert id
	 * @return
	 */
	public Cert getCertByID(String id);
	
	/**
	 * gets a policy to be applied for a user
	 * @param userName userName of user
	 * @param rolesProvider roles provider
	 * @return
	 */
	public Policy getPolicyForUser(String userName, RolesProvider rolesProvider);

	/**
	 * gets policy by ID
	 * @param id primary key id of policy (not userName but policy unique id) 
	 */
	public Policy getPolicyByID(String id);
	
	/**
	 * saves a policy. if already existing one with the same id, then overwrites
	 * @param policy
	 */
	public void storePolicy(Policy policy);
	
	/**
	 * retrieves a cert record by user id and machine
	 * @param userID
	 * @param machineID encrypted machine guid and full uid,  
	 * @return
	 */
	public Cert loadCertByUserIDandMachineID(String userID, String machineID);

	/**
	 * retrieves a machine record by machine encrypted id
	 * cookie value returned from cookie 
	 * @param machineCookie
	 * @return
	 */
	public Machine getMachineByID(String machineCookie);

	/**
	 * saves a machine
	 * @param machine
	 */
	public void saveMachine(Machine machine);
	
	/**
	 * retrieves security questions for a specific user
	 * @param userID
	 * @return
	 */
	public SecurityQuestion getQuestion(String userID);
	
	/**
	 * adds a security question (ussrID + question)
	 * @param quest
	 */
	public void addQuestion(SecurityQuestion quest);
	
	/**
	 * clear all security questions for a given user
	 * @param userID userID of user
	 */
	public void clearSecurityQuestions(String userID);

}
