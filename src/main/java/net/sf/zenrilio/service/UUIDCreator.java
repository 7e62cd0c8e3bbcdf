package net.sf.zenrilio.service;

import org.safehaus.uuid.UUID;
import org.safehaus.uuid.UUIDGenerator;

import java.util.Base64;

/**
 * Class that generates random-based UUIDs and converts them to and from
 * byte arrays.
 */
public class UUIDCreator {
	
	/**
	 * Converts an UUID string - such as 4161e3ae-b17a-4549-83d4-04afabf69525 - to an array
	 * of 16 bytes of equivalent value.
	 * 
	 * @param uuid a string that apears in the format "AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA" or "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
	 * @return the 16 bytes of the UUID
	 */
	public static byte[] uuid2Bytes(String uuid) {		
		uuid = uuid.replaceAll("-", "");
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++) {
			Integer b = Integer.decode("#" + uuid.substring(i*2, i*2+2));
			out[i] = b.byteValue();
		}
		return out;
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(Base64.getMimeEncoder().encodeToString(uuid2Bytes("4161e3ae-b17a-4549-83d4-04afabf69525")));
		System.out.println(bytes2uuid(uuid2Bytes("4161e3ae-b17a-4549-83d4-04afabf69525")));
		System.out.println(bytes2uuid(uuid2Bytes("6bb37b35-b74e-4309-bee7-56723abc7f32")));
		System.out.println(bytes2uuid(uuid2Bytes("79177c84-8caf-478f-90b7-baba2bef90ca")));
	}
	
	/**
	 * Converts an array of 16 bytes to a UUID string.
	 * 
	 * @param bytes
	 * 
	 * @return a string that apears in the format "AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA"
	 */
	public static String bytes2uuid(byte[] bytes) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			int j = bytes[i] & 0xFF; // note that you MUST do AND 0xFF, since
									// Java does not support unsigned 
									// datatypes
			String theChar = Integer.toHexString(j);
			if (theChar.length() == 1) {
				theChar = "0" + theChar;
			}
			out.append((theChar.length()==0 ? "0"+theChar : theChar));
		}
		return out.substring(0, 8) + "-"
		+ out.substring(8, 12) + "-"
		+ out.substring(12,16) + "-"
		+ out.substring(16, 20) + "-"
		+ out.substring(20);
	}
	

	public static String generateUUID() {
		UUID id = UUIDGenerator.getInstance().generateRandomBasedUUID();
		return id.toString();
	}
}
