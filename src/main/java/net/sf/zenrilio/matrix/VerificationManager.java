/*
 * Checks a user's answers against a stored matrix. setMatrix must come first: it parses the salt
 * box positions and the hashes. createChallenge then asks for one salt box plus three ordinary
 * boxes in random order. isValid recovers the salt from the answer to the salt box, rehashes the
 * other answers and compares them with the stored hashes, found by box number through a lazily
 * built list that setMatrix resets.
 */
package net.sf.zenrilio.matrix;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

public class VerificationManager {
	
	String userid = null;
	int len = 0;
	int[] saltBoxes = null;
	String[] rawData = null;
	MatrixSettings settings = null;

	public MatrixSettings getSettings() {
		return settings;
	}

	public void setSettings(MatrixSettings settings) {
		this.settings = settings;
	}

	public void setMatrix(MatrixDTO matrix) {
		String[] split = matrix.getSaltBoxes().split(",");
		this.saltBoxes = new int[split.length];
		for(int i = 0; i < split.length; i++) {
			saltBoxes[i] = Integer.parseInt(split[i]);
		}
		this.rawData = matrix.getData().split(",");
		this.userid = matrix.getUserid();
		// This is the total box count, because the stored data leaves out salt boxes.
		this.len = saltBoxes.length + rawData.length;
		this.sortedData = null;
	}
	
	public Challenge createChallenge() {

		int size = 4; 

		ArrayList list = new ArrayList();
		
		// Each challenge has exactly one salt box, which isValid relies on.
		int saltBox = saltBoxes[rand(saltBoxes.length)];
		list.add(new Integer(saltBox));
		
		for(int i = 0; i < size - 1; i++) {
			Integer box = new Integer(rand(len));
			// Needs at least three boxes that are not salt boxes to finish.
			while(list.contains(box) || isSaltBox(box.intValue()) != -1) {
				box = new Integer(rand(len));
			}
			list.add(box);
		}
		
		Collections.shuffle(list, new SecureRandom());
		
		Integer[] intobjarr = (Integer[]) list.toArray(new Integer[list.size()]);
		int[] out = new int[intobjarr.length];
		for(int i = 0; i < intobjarr.length; i++) out[i] = intobjarr[i];
		
		Challenge o = new Challenge();
		o.settings = settings;
		o.boxes = out;
		
		return o;
		
	}
	
	public boolean isValid(Response resp) {
		
		int[] chls = resp.challenge.boxes;
		int[] allresps = resp.responses;
		
		int salt = 0;
		
		Attempt[] resps = new Attempt[chls.length - 1];
		
		for(int j = 0, k = 0; j < chls.length; j ++) {
			int saltIndex = -1;
			// The salt box's position in saltBoxes is the index Generator passed to getValue, so
			// getSalt recovers the generated salt.
			if((saltIndex = isSaltBox(chls[j])) != -1) {
				salt = settings.getSaltLogic().getSalt(allresps[j], saltIndex);
			} else {
				resps[k++] = new Attempt(chls[j], allresps[j]);
			}
		}
		
		for(int i = 0; i < resps.length; i++) {
			Attempt attempt = resps[i];
			attempt.data = settings.getHashingMethod().hash(userid, salt, attempt.value);
		}
		
		LinkedList list = getSortedData();
		
		boolean correct = true;
		// &= keeps checking after a mismatch, and a single wrong answer makes the result false.
		for(int i = 0; i < resps.length; i++) {
			Attempt attempt = resps[i];
			correct &= attempt.data.equals(list.get(attempt.box));
		}

		return correct;
		
	}
	
	transient LinkedList sortedData = null;
	
	private LinkedList getSortedData() {
		if(sortedData != null) return sortedData;
		sortedData = new LinkedList();
		for(int i = 0; i < rawData.length; i++) {
			sortedData.add(rawData[i]);
		}
		// salt boxes carry no hash; insert placeholders in ascending order so indexes match box numbers
		int[] ascending = saltBoxes.clone();
		Arrays.sort(ascending);
		for(int i = 0; i < ascending.length; i++) {
			// With salt boxes 5,0,9 and 13 hashes, nulls go in at 0, 5 and 9, leaving 16 entries
			// whose index equals the box number.
			sortedData.add(ascending[i], null);
		}
		return sortedData;
	}
	
	private class Attempt {
	
		Attempt(int box, int value) {
			this.box = box;
			this.value = value;
		}
		
		int box = -1;
		int value = -1;
		String data = null;
		
	}
	
	private static final SecureRandom RANDOM = new SecureRandom();

	private static int rand(int size) {
		return RANDOM.nextInt(size);
	}
	
	/**
	 * Returns the position within saltBoxes rather than the box number, or -1 if the box is not a
	 * salt box.
	 */
	private int isSaltBox(int box) {
		for(int i = 0; i < saltBoxes.length; i++) {
			if(saltBoxes[i] == box) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Default settings hash a value to its own digits, so answering 2 everywhere matches the all-2
	 * data and prints true.
	 */
	public static void main(String[] args) {
		VerificationManager m = new VerificationManager();
		m.setSettings(new MatrixSettings());
		MatrixDTO dto = new MatrixDTO();
		dto.setUserid("testuser");
		dto.setData(exampleData);
		dto.setSaltBoxes(exampleSaltBoxes);
		m.setMatrix(dto);
		Challenge c = m.createChallenge();
		Response r = new Response();
		r.challenge = c;
		int[] rsps = new int[c.boxes.length];
		for(int i = 0; i < c.boxes.length; i++) rsps[i] = 2;
		r.responses = rsps;
		System.out.println(m.isValid(r));
	}

	static String exampleSaltBoxes = "0,1,2,3";
	static String exampleData = "2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2";
	
}
