package com.lorsatia.api;

/**
 * Thrown when a Delta contains an invalid exchange element.
 * Each object of this class has an error code, which can be retrieved using
 * {@link LorsaTiaProcessingException#getErrorCode()} method.
 * The XPath to the invalid Delta element is returned from the
 * {@link InvalidExchangeElementException#getXPath()} method.
 */
public class InvalidExchangeElementException extends LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;

	private static final int errorCode = 65;

	private final String xPath;

    /**
     * Constructor of the invalid exchange element exception.
     * @param xpath the XPath to the invalid element.
     */
	public InvalidExchangeElementException(String xpath) {
		super(messages[1] + xpath + messages[0], errorCode, FailureSeverity.FATAL_ERROR);
		xPath = xpath;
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
	char chunkLength = '\r';
	int pos = -1;
	while (true) {
		pos++;
		out[index++] = decryptString(134, decodeChars(packed.substring(pos, pos + chunkLength)));
		if ((pos += chunkLength) >= length) {
			break;
		}
		chunkLength = packed.charAt(pos);
	}
	messages = out;
		}

		private static char[] decodeChars(String arrayStr) {
			char[] chars = arrayStr.toCharArray();
			if (chars.length < 2) { chars[0] ^= 39; }
			return chars;
		}

		private static String decryptString(int key, char[] arr) {
			for (int i=0; i < arr.length; i++) {
				arr[i] ^= (key ^ (i%7==0 ? 35 : i%7==1 ? 232 : i%7==2 ? 20 : i%7==3 ? 200 : i%7==4 ? 126 : i%7==5 ? 117 : 39));
			}

			return new String(arr).intern();
		}

}
