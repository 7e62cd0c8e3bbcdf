/*
 * Holds one security question with its answer and the id of the user it belongs to, as a bean
 * registered for persistence in HibUtil.
 */
package net.sf.zenrilio.dto;

public class SecurityQuestion {
	String id = null;
	String userID = null;
	String question = null;
	String answer = null;
	public String getAnswer() {
		return answer;
	}
	public String getId() {
		return id;
	}
	public String getQuestion() {
		return question;
	}
	public String getUserID() {
		return userID;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}	
}
