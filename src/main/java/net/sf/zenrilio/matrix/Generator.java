/*
 * Builds a new random matrix for one user. Each box gets a random value, a few distinct boxes are
 * then turned into salt boxes whose values encode a random salt, and the remaining values are
 * hashed together with the user and the salt. The hashes (without salt boxes) and the salt box
 * positions go into a MatrixDTO for storage, while displayValues keeps the letters shown to the
 * user. Settings must be set before generate, and generate must run before getHTMLTableContent.
 */
package net.sf.zenrilio.matrix;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedList;

public class Generator {

	/**
	 * Marks salt boxes in values; real values run from 0 to base-1, so -1 cannot collide with
	 * them.
	 */
	private static final int NULL = -1;

	MatrixSettings settings = null;
	
	MatrixDTO dto = null;
	
	String[] displayValues = null;
	
	public void generate(String user) {
		
		SecureRandom rand = new SecureRandom();
		
		int boxCount = settings.getBoxes();
		int base = settings.getValues();
		int[] values = new int[boxCount];
		displayValues = new String[boxCount];
		for(int i = 0; i < boxCount; i++) {
			values[i] = rand.nextInt(base);
			displayValues[i] = settings.convValue2Letter(values[i]);
		}
		
		int salt = rand.nextInt(base);
		int saltBoxCount = settings.getSaltBoxes();
		int[] saltBoxIndexes = new int[saltBoxCount];
		int[] saltBoxValues = new int[saltBoxCount];
		HashSet set = new HashSet();
		for(int i = 0; i < saltBoxCount; i++) {
			int saltBox = rand.nextInt(boxCount);
			// Redraws until the index is unused, so the salt boxes are distinct.
			while(set.contains(new Integer(saltBox))) {
				saltBox = rand.nextInt(boxCount);
			}
			saltBoxIndexes[i] = saltBox;
			// Salt box i shows SaltLogic.getValue(salt, i), and verification relies on the same
			// position i to get the salt back.
			saltBoxValues[i] = settings.getSaltLogic().getValue(salt, i);
			values[saltBox] = NULL;
			displayValues[saltBox] = settings.convValue2Letter(saltBoxValues[i]);
			set.add(new Integer(saltBox));
		}
		
		LinkedList dataList = new LinkedList();
		for(int i = 0; i < values.length; i++) {
			if(values[i] != NULL) {
				String dataItem = settings.getHashingMethod().hash(user, salt, values[i]);
				dataList.add(dataItem);
			}
		}
		// Hashes are listed in ascending box order with salt boxes skipped, so the stored data has
		// boxes minus saltBoxes entries (13 with the defaults).
		String[] dataArr = (String[]) dataList.toArray(new String[dataList.size()]);
		String data = conv(dataArr);
		
		dto = new MatrixDTO();
		dto.setSaltBoxes(conv(saltBoxIndexes));
		dto.setData(data);
		dto.setUserid(user);
		
	}
	
	public String getHTMLTableContent() {
		int rows = settings.getRows();
		int cols = settings.getCols();
		StringBuffer out = new StringBuffer();
		out.append("<tr><th></th>");
		for(int col = 0; col < cols; col++) {
			out.append("<th>").append(settings.getColHeader(col)).append("</th>");
		}
		out.append("</tr>");
		for(int row = 0; row < rows; row++) {
			out.append("<tr class=matrixRow").append(row%2).append(">");
			out.append("<th>").append(settings.getRowHeader(row)).append("</th>");
			for(int col = 0; col < cols; col++) {
				out.append("<td>");
				// Boxes are numbered column by column: with 4 rows, row 1 of column 2 is index
				// 2*4+1 = 9, the same layout that getBoxName reads.
				out.append(displayValues[(col * rows) + row]);
				out.append("</td>");
			}
			out.append("<th>").append(settings.getRowHeader(row)).append("</th>");
			out.append("</tr>");
		}
		out.append("<tr><th></th>");
		for(int col = 0; col < cols; col++) {
			out.append("<th>").append(settings.getColHeader(col)).append("</th>");
		}
		out.append("</tr>");
		return out.toString();
	}

	public MatrixDTO getDto() {
		return dto;
	}

	public MatrixSettings getSettings() {
		return settings;
	}

	public void setSettings(MatrixSettings settings) {
		this.settings = settings;
	}
	
	private static String conv(int[] arr) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < arr.length; i++) {
			if(i > 0) sb.append(",");
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	private static String conv(String[] arr) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < arr.length; i++) {
			if(i > 0) sb.append(",");
			sb.append(arr[i]);
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		Generator g = new Generator();
		MatrixSettings s = new MatrixSettings();
		s.setHashingMethod(new EncryptionUtil.HashPlenty());
		g.setSettings(s);
		g.generate("testuser");
		System.out.println(g.getDto());
		System.out.println(g.getHTMLTableContent());
	}

}
