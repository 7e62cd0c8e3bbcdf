package net.sf.zenrilio.matrix;

/**
 * A user's stored matrix card: the hashed values of its boxes and the indexes of its salt boxes.
 */
public class MatrixDTO {
	String userid = null;
	String data = null;
	String saltBoxes = null;

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getSaltBoxes() {
		return saltBoxes;
	}
	public void setSaltBoxes(String saltBoxes) {
		this.saltBoxes = saltBoxes;
	}

	public String toString() {
		return "userid=" + userid + ", saltBoxes=" + saltBoxes + ", data=" + data;
	}
}
