package com.lorsatia.api;

/**
 * 
 * The modified left and/or right of an unordered element contained PCDATA
 * when combining a result.
 * 
 *
 */
public class UnorderedModifiedContainsPCDATAException extends
		LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;
	private static final int errorCode = 69;
	private final String xPath;
	private static final String[] messages;

	static {
		// the packed string holds length-prefixed encoded segments
		String[] decoded = new String[2];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = ' ';
		int position = -1;
		while (true) {
			position++;
			decoded[index++] = decode(126,
					prepare(packed.substring(position, position + segmentLength)));
			if ((position += segmentLength) >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(position);
		}
		messages = decoded;
	}

	/**
	 * An exception to be thrown when a modified unordered element contains
	 * PCDATA.
	 * 
	 * @param xPath
	 *            the xPath of the element which contains PCDATA.
	 */
	public UnorderedModifiedContainsPCDATAException(String xPath) {
		super(messages[0] + xPath + messages[1], errorCode,
				FailureSeverity.FATAL_ERROR);
		this.xPath = xPath;
	}

	/**
	 * Returns the path to the element with the incorrect content.
	 * 
	 * @return the xpath where the exception occurred.
	 */
	public String getXPath() {
		return xPath;
	}

	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x7b;
		}
		return chars;
	}

	/** XORs each character with the key and a mask that cycles every seven positions. */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 229;
				break;
			case 1:
				mask = 137;
				break;
			case 2:
				mask = 144;
				break;
			case 3:
				mask = 123;
				break;
			case 4:
				mask = 248;
				break;
			case 5:
				mask = 175;
				break;
			default:
				mask = 123;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
