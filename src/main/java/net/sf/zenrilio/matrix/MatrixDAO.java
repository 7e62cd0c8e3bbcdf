/*
 * Loads and stores MatrixDTO records through Hibernate, keyed by user id, with a fresh session
 * opened and closed on each call; a failed load returns null.
 */
package net.sf.zenrilio.matrix;

import net.sf.zenrilio.dto.HibUtil;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class MatrixDAO {

	public MatrixDTO loadMatrix(String user) {
		Session sess = HibUtil.createSession();
		MatrixDTO dto = null;
		try {
			dto = (MatrixDTO) sess.load(MatrixDTO.class, user);
		} catch(HibernateException e) {
			// do nothing
		} finally {
			sess.close(); 
		}
		return dto;
	}

	public void saveMatrix(MatrixDTO dto) {
		Session sess = HibUtil.createSession();
		sess.saveOrUpdate(dto); sess.flush(); sess.close();
	}

	
}
