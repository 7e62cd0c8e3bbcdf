/*
 * Represents one verification question as a list of matrix box indexes, uses the shared settings
 * to name those boxes, and turns the user's typed letters into a Response tied back to this
 * challenge.
 */
package net.sf.zenrilio.matrix;

public class Challenge {

	MatrixSettings settings = null;	
	
	int boxes[] = null;

	Challenge() {
	}
	
	public String[] getBoxNames() {
		String[] out = new String[boxes.length];
		for(int i = 0; i < out.length; i++) {
			out[i] = settings.getBoxName(boxes[i]);
		}
		return out;
	}
	
	public String toString() {
		String o = new String();
		for(int i = 0; i < boxes.length; i++) {
			if(i > 0) o += ",";
			o += boxes[i];
		}
		return o;
	}

	/**
	 * Answers must come in the same order as the boxes, and any letter outside the alphabet
	 * becomes -1.
	 */
	public Response createResponse(String[] arr) {
		Response out = new Response();
		out.challenge = this;
		if(arr.length != boxes.length) {
			throw new RuntimeException("Response string array is different size than questions!");
		}
		int[] resp = new int[arr.length];
		for(int i = 0; i < resp.length; i++) {
			resp[i] = settings.convLetter2Value(arr[i]);
		}
		out.responses = resp;
		return out;
	}

}
