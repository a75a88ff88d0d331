package com.lorsatia.api;

/**
 * Thrown when a Delta value is invalid.
 * Each object of this class has an error code, which can be retrieved using the {@link LorsaTiaProcessingException#getErrorCode()} method.
 * The XPath to the invalid Delta element is returned from the {@link InvalidDeltaValueException#getXPath()} method.
 * The invalid Delta value is returned from the {@link InvalidDeltaValueException#getDelta()} method.
 */
public class InvalidDeltaValueException extends LorsaTiaProcessingException {
    private static final long serialVersionUID = 1L;
    private static final int errorCode = 57;
    private final String xPath;
    private final String delta;

    private static final String [] messages;

	/***
     * Constructor of the invalid Delta value exception.
     * @param xpath The XPath to the invalid delta element.
     * @param delta The invalid delta value.
     */
    public InvalidDeltaValueException(String xpath, String delta) {
        super(messages[1] + xpath + messages[2] + delta + messages[0],
        		errorCode, FailureSeverity.FATAL_ERROR);
        this.xPath = xpath;
        this.delta = delta;
    }

    /***
     * @return The XPath to the invalid Delta value
     */
    public String getXPath() {
        return xPath;
    }

    /***
     * @return The invalid Delta value
     */
    public String getDelta() {
        return delta;
    }

		// Decodes the message table from length-prefixed chunks of the packed string
		static {
	String[] out = new String[3];
	int index = 0;
	String packed = "";
	int length = packed.length();
	char chunkLength = '\u0002';
	int pos = -1;
	while (true) {
		pos++;
		out[index++] = decryptString(179, decodeChars(packed.substring(pos, pos + chunkLength)));
		if ((pos += chunkLength) >= length) {
			break;
		}
		chunkLength = packed.charAt(pos);
	}
	messages = out;
		}

		private static char[] decodeChars(String arrayStr) {
			char[] chars = arrayStr.toCharArray();
			if (chars.length < 2) { chars[0] ^= 210; }
			return chars;
		}

		private static String decryptString(int key, char[] arr) {
			for (int i=0; i < arr.length; i++) {
				arr[i] ^= (key ^ (i%7==0 ? 222 : i%7==1 ? 37 : i%7==2 ? 183 : i%7==3 ? 119 : i%7==4 ? 170 : i%7==5 ? 78 : 210));
			}

			return new String(arr).intern();
		}

		}
