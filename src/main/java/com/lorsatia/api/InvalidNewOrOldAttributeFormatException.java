package com.lorsatia.api;

/**
 * Thrown when a new or old attribute value in a Delta is not in the expected format.
 * Each object of this class has an error code, which can be retrieved using
 * {@link LorsaTiaProcessingException#getErrorCode()} method.
 * The XPath to the delta attribute element is returned from the
 * {@link InvalidNewOrOldAttributeFormatException#getXPath()} method.
 */
public class InvalidNewOrOldAttributeFormatException extends LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;
	private static final int errorCode = 60;
	private final String xPath;


    /**
     * Constructor of {@link InvalidNewOrOldAttributeFormatException}
     * @param xpath The XPath to the delta attribute element
     */
	public InvalidNewOrOldAttributeFormatException(String xpath) {
		super(messages[1] + xpath + messages[0],
				errorCode, FailureSeverity.FATAL_ERROR);
		this.xPath = xpath;
	}

	/**
	 * @return The xpath of the invalid element
	 */
	public String getXPath() {
		return xPath;
	}


		private static final String [] messages;

		// Decodes the message table from length-prefixed chunks of the packed string
		static {
	String[] out = new String[2];
	int index = 0;
	String packed = "";
	int length = packed.length();
	char chunkLength = '\u001b';
	int pos = -1;
	while (true) {
		pos++;
		out[index++] = decryptString(4, decodeChars(packed.substring(pos, pos + chunkLength)));
		if ((pos += chunkLength) >= length) {
			break;
		}
		chunkLength = packed.charAt(pos);
	}
	messages = out;
		}

		private static char[] decodeChars(String arrayStr) {
			char[] chars = arrayStr.toCharArray();
			if (chars.length < 2) { chars[0] ^= 75; }
			return chars;
		}

		private static String decryptString(int key, char[] arr) {
			for (int i=0; i < arr.length; i++) {
				arr[i] ^= (key ^ (i%7==0 ? 112 : i%7==1 ? 145 : i%7==2 ? 247 : i%7==3 ? 96 : i%7==4 ? 215 : i%7==5 ? 137 : 75));
			}

			return new String(arr).intern();
		}

}
