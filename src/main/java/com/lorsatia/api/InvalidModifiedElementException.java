package com.lorsatia.api;

/**
 * Thrown when invalid modified elements are found in a Delta.
 * Each object of this class has an error code, which can be retrieved using
 * {@link LorsaTiaProcessingException#getErrorCode()} method; it differs depending on
 * whether the failure occurred in unordered matching.
 * The XPath to the invalid Delta element is returned from the
 * {@link InvalidModifiedElementException#getXPath()} method.
 */
public class InvalidModifiedElementException extends LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;
	private static final int orderedErrorCode = 55;
	private static final int unorderedErrorCode = 68;
	private final boolean unordered;
	private final String xPath;


    /**
     * Constructor of the invalid modified element exception.
     * @param unordered whether this has thrown in the unordered matching algorithm.
     * @param xpath the XPath to the invalid element.
     */
	public InvalidModifiedElementException(boolean unordered, String xpath) {
		super(messages[0] + xpath + messages[1],
				unordered ? unorderedErrorCode : orderedErrorCode,
						FailureSeverity.FATAL_ERROR);
		this.xPath = xpath;
		this.unordered = unordered;
	}


	/**
	 * @return The unordered exception flag
	 */
	public boolean isUnordered() {
		return unordered;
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
	char chunkLength = '\u0017';
	int pos = -1;
	while (true) {
		pos++;
		out[index++] = decryptString(223, decodeChars(packed.substring(pos, pos + chunkLength)));
		if ((pos += chunkLength) >= length) {
			break;
		}
		chunkLength = packed.charAt(pos);
	}
	messages = out;
		}

		private static char[] decodeChars(String arrayStr) {
			char[] chars = arrayStr.toCharArray();
			if (chars.length < 2) { chars[0] ^= 249; }
			return chars;
		}

		private static String decryptString(int key, char[] arr) {
			for (int i=0; i < arr.length; i++) {
				arr[i] ^= (key ^ (i%7==0 ? 81 : i%7==1 ? 201 : i%7==2 ? 58 : i%7==3 ? 222 : i%7==4 ? 42 : i%7==5 ? 166 : 249));
			}

			return new String(arr).intern();
		}

}
