/*
 * Builds a JavaScript String.fromCharCode(...) call listing bytes as signed decimals, so {65,-1}
 * gives String.fromCharCode(65,-1).
 */
package net.sf.zenrilio.identity;

class IDUtil {

	public static String byteArr2JavaScriptStringExpression(byte[] arr) {
		return "String.fromCharCode("+arr2String(arr)+")";
	}
	
	private static String arr2String(byte[] arr) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<arr.length;i++) {
			sb.append(i>0?","+arr[i]:""+arr[i]);
		}
		return sb.toString();
	}

}
