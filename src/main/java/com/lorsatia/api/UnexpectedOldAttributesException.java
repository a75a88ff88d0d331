package com.lorsatia.api;

/**
 * 
 * An unexpected attribute X/@old was found in the output.
 * 
 *
 */
public class UnexpectedOldAttributesException extends
		LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;
	private static final int errorCode = 61;
	private final String xPath;
	private static final String[] messages;

	static {
		// the packed string holds length-prefixed encoded segments
		String[] decoded = new String[2];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\u001a';
		int position = -1;
		while (true) {
			position++;
			decoded[index++] = decode(145,
					prepare(packed.substring(position, position + segmentLength)));
			if ((position += segmentLength) >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(position);
		}
		messages = decoded;
	}

	/**
	 * An exception to be thrown when the input contains an unexpected
	 * X/@old attribute.
	 * 
	 * @param xPath
	 *            the path including the X/@old attribute.
	 */
	public UnexpectedOldAttributesException(String xPath) {
		super(messages[0] + xPath + messages[1], errorCode,
				FailureSeverity.FATAL_ERROR);
		this.xPath = xPath;
	}

	/**
	 * Returns the xPath at which the exception occurred.
	 * 
	 * @return the path
	 */
	public String getXPath() {
		return xPath;
	}

	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0xfe;
		}
		return chars;
	}

	/** XORs each character with the key and a mask that cycles every seven positions. */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 95;
				break;
			case 1:
				mask = 118;
				break;
			case 2:
				mask = 77;
				break;
			case 3:
				mask = 103;
				break;
			case 4:
				mask = 183;
				break;
			case 5:
				mask = 213;
				break;
			default:
				mask = 254;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
