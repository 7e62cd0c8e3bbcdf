/*
 * Keeps only a cert's id and signature, and turns them into bytes and back through object streams.
 */
package net.sf.zenrilio.dto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CertReference {
	String certID = null;
	long lastChanged = 0;
	public CertReference(Cert c) {			
		this.certID = c.getId();
		// The cert's signature, not its change date, becomes lastChanged.
		this.lastChanged = c.getSignature();
	}

	public CertReference(byte[] serialized) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
		ObjectInputStream ois = new ObjectInputStream(bis);
		// Fields must be read in the order serialize writes them: the long first, then the UTF
		// string.
		lastChanged = ois.readLong();
		certID = ois.readUTF();
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeLong(lastChanged);
		// writeUTF throws NullPointerException when certID is null.
		oos.writeUTF(certID);
		oos.flush();
		bos.flush();
		return bos.toByteArray();
	}

	public String getCertID() {
		return certID;
	}

	public long getLastChanged() {
		return lastChanged;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public void setLastChanged(long lastChanged) {
		this.lastChanged = lastChanged;
	}	
	
	
	
}
