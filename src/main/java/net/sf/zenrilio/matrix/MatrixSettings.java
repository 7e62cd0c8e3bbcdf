/*
 * Holds the matrix geometry, a 32-symbol alphabet and the pluggable hashing and salt strategies
 * that Generator, Challenge and VerificationManager consult. Setting rows or columns copies that
 * many header labels and recomputes the box count, and boxes are numbered column by column.
 */
package net.sf.zenrilio.matrix;

public class MatrixSettings {

	private static String[] baseColText = new String[]{"a","b","c","d","e","f","g","h","i"};
	private static String[] baseRowText = new String[]{"1","2","3","4","5","6","7","8","9"};
	
	public interface HashingMethod {
		public String hash(String userid, int salt, int value);
	}

	public interface SaltLogic {
		public int getValue(int salt, int index);
		public int getSalt(int value, int index);
		public SaltLogic setMaxValue(int maxValue);
	}
	
	/**
	 * Returns the value as decimal text and ignores user and salt.
	 */
	private static class DfltMethod implements HashingMethod {
		public String hash(String userid, int salt, int value) {
			return value + "";
		}
	}
	
	private static class DfltSalt implements SaltLogic {
		int maxValue = 0;
		public SaltLogic setMaxValue(int maxValue) {
			this.maxValue = maxValue;
			return this;
		}
		public int getSalt(int value, int index) {
			// Inverts getValue: with maxValue 32, salt 30 and index 3, getValue gives 33 % 32 = 1,
			// and getSalt(1, 3) gives (32 + 1 - 3) % 32 = 30. maxValue must be above zero.
			return (maxValue + value - index) % maxValue;
		}
		public int getValue(int salt, int index) {
			return (salt + index) % maxValue;
		}
	}
	
	String[] colText = null;
	String[] rowText = null;
	
	int cols = 0;
	int rows = 0;
	int boxes = 0;
	int saltBoxes = 0;
	
	/**
	 * Holds 32 symbols; a value is an index into this array.
	 */
	String[] letters = new String[]{"2","3","4","5","6","7","8","9","A","B","C","D","E","F","G","H","J","K","L","M","N","P","Q","R","S","T","U","V","W","X","Y","Z"};
	int values = letters.length;
	
	public MatrixSettings() {
		// Rows are set first, so boxes is 0 while cols is still 0; setCols then makes it 16.
		setRows(4);
		setCols(4);
		setSaltBoxes(3);
	}
	
	HashingMethod hashingMethod = new DfltMethod();
	/**
	 * Field initializers run before the constructor body, so the salt logic takes its modulus from
	 * the 32 letters; setValues does not change it later.
	 */
	SaltLogic saltLogic = new DfltSalt().setMaxValue(values);
	
	public int getBoxes() {
		return boxes;
	}
	public void setBoxes(int boxes) {
		this.boxes = boxes;
	}
	public int getCols() {
		return cols;
	}
	public void setCols(int cols) {
		this.cols = cols;
		colText = new String[cols];
		// More than nine columns goes past the label table and throws.
		System.arraycopy(baseColText, 0, colText, 0, cols);
		boxes = rows * cols;
	}
	public int getRows() {
		return rows;
	}
	public void setRows(int rows) {
		this.rows = rows;
		rowText = new String[rows];
		System.arraycopy(baseRowText, 0, rowText, 0, rows);
		boxes = rows * cols;
	}
	
	public int getValues() {
		return values;
	}

	public void setValues(int values) {
		this.values = values;
	}

	public String convValue2Letter(int value) {
		return letters[value];
	}
	public int convLetter2Value(String letter) {
		for(int i = 0; i < letters.length; i++) {
			if(letter.equals(letters[i])) {
				return i;
			}
		}
		// Matching is exact and case-sensitive.
		return -1;
	}

	public String getBoxName(int box) {
		// Column-major: with 4 rows, box 5 is column 1, row 1, named b2.
		int col = box / rows;
		int row = box % rows;
		return colText[col]+rowText[row]; 
	}
	
	public String getColHeader(int col) {
		return colText[col];
	}
	
	public String getRowHeader(int row) {
		return rowText[row];
	}

	public static void main(String args[]) {
		MatrixSettings s = new MatrixSettings();
		System.out.println(s.getBoxName(0));
		System.out.println(s.convValue2Letter(15));
	}
	
	public HashingMethod getHashingMethod() {
		return hashingMethod;
	}
	public void setHashingMethod(HashingMethod hashingMethod) {
		this.hashingMethod = hashingMethod;
	}
	public int getSaltBoxes() {
		return saltBoxes;
	}
	public void setSaltBoxes(int saltBoxes) {
		this.saltBoxes = saltBoxes;
	}
	public SaltLogic getSaltLogic() {
		return saltLogic;
	}
	public void setSaltLogic(SaltLogic saltLogic) {
		this.saltLogic = saltLogic;
	}

}
