package com.lorsatia.api;

import java.util.Optional;

/**
 * Thrown when an original position value in a Delta is not in the expected format.
 * The invalid value and its XPath are output within the exception message.
 * Each object of this class has an error code, which can be retrieved using the
 * {@link LorsaTiaProcessingException#getErrorCode()} method.
 */
public class InvalidOriginalPositionException extends LorsaTiaProcessingException {
  private static final long serialVersionUID = 1L;

  private static final int errorCode = 358;

  private final String invalidXPath;
  private final String invalidValue;
  private final Optional<String> diagnostics;

  public InvalidOriginalPositionException(String xpath, String originalPositionValue,
			Optional<String> diagnostics) {
    super(messages[2] + xpath + messages[0] + originalPositionValue + messages[1] + (diagnostics.isPresent() ? "\n" + diagnostics.get() : ""),
    		errorCode,
    		FailureSeverity.FATAL_ERROR);
    this.invalidXPath = xpath;
    this.invalidValue = originalPositionValue;
    this.diagnostics = diagnostics;

  }

  /***
   * Return the XPath to the element with the invalid original position
   * @return The XPath to the element with the invalid original position
   */
  public String getInvalidOriginalPositionXPath() {
    return invalidXPath;
  }

  /***
     * Returns the invalid original position value
     * @return The invalid original position value
     */
  public String getInvalidOriginalPositionValue() {
    return invalidValue;
  }

  /***
   * Returns details about the invalid original position, if any
   * @return Optional string containing details about the invalid original position
   */
  public Optional<String> getDiagnostics() {
	return diagnostics;
  }


		private static final String [] messages;

		// Decodes the message table from length-prefixed chunks of the packed string
		static {
	String[] out = new String[3];
	int index = 0;
	String packed = "";
	int length = packed.length();
	char chunkLength = '.';
	int pos = -1;
	while (true) {
		pos++;
		out[index++] = decryptString(212, decodeChars(packed.substring(pos, pos + chunkLength)));
		if ((pos += chunkLength) >= length) {
			break;
		}
		chunkLength = packed.charAt(pos);
	}
	messages = out;
		}

		private static char[] decodeChars(String arrayStr) {
			char[] chars = arrayStr.toCharArray();
			if (chars.length < 2) { chars[0] ^= 184; }
			return chars;
		}

		private static String decryptString(int key, char[] arr) {
			for (int i=0; i < arr.length; i++) {
				arr[i] ^= (key ^ (i%7==0 ? 59 : i%7==1 ? 206 : i%7==2 ? 10 : i%7==3 ? 145 : i%7==4 ? 44 : i%7==5 ? 131 : 184));
			}

			return new String(arr).intern();
		}


}
