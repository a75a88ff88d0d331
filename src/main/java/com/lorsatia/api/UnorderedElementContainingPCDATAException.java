package com.lorsatia.api;

/**
 * 
 * Some unordered elements contain unordered children mixed with PCDATA.
 * 
 */
public class UnorderedElementContainingPCDATAException extends
		LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;
	private static final String message = decode(153, prepare(""));
	private static final int errorCode = 47;
	private final String incorrectElement;

	/**
	 * An exception to be thrown if a PCDATA child is found with an unordered
	 * parent.
	 * 
	 * @param incorrectElement
	 *            the incorrect element name.
	 */
	public UnorderedElementContainingPCDATAException(String incorrectElement) {
		super(message + incorrectElement, errorCode,
				FailureSeverity.FATAL_ERROR);
		this.incorrectElement = incorrectElement;
	}

	/**
	 * Returns the illegal element name.
	 * 
	 * @return the element name.
	 */
	public String getIncorrectElement() {
		return incorrectElement;
	}

	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x67;
		}
		return chars;
	}

	/** XORs each character with the key and a mask that cycles every seven positions. */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 43;
				break;
			case 1:
				mask = 234;
				break;
			case 2:
				mask = 7;
				break;
			case 3:
				mask = 102;
				break;
			case 4:
				mask = 194;
				break;
			case 5:
				mask = 207;
				break;
			default:
				mask = 103;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
