/*
 * Pairs a challenge with the answer values, one per challenge box.
 */
package net.sf.zenrilio.matrix;

public class Response {

	Challenge challenge;
	int[] responses = null;
	
}
