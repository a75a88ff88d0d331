package com.lorsatia.api;

/**
 * Thrown when a license of an unexpected type is used.
 * Each object of this class has an error code,
 * which can be retrieved using the
 * {@link LorsaTiaProcessingException#getErrorCode()} method.
 */
public class InvalidLicenseException extends LicenseException {
  private static final long serialVersionUID = 1L;

  private static final int errorCode8 = 14;

  private final String expectedLicenseType;
  private final String providedLicenseType;

  /**
   * Constructor of the InvalidLicenseException exception.
   * @param expectedLicenseType the expected type of license.
   * @param providedLicenseType the provided type of license.
   */
  public InvalidLicenseException(String expectedLicenseType, String providedLicenseType) {
    super(messages[2] + providedLicenseType + messages[1] + expectedLicenseType + messages[0],
    		errorCode8, FailureSeverity.FATAL_ERROR);
    this.expectedLicenseType = expectedLicenseType;
    this.providedLicenseType = providedLicenseType;
  }


  /**
   * @return The expected license
   */
  public String getExpectedLicenseType() {
    return expectedLicenseType;
  }

  /**
   * @return The provided license
   */
  public String getProvidedLicenseType() {
    return providedLicenseType;
  }



		private static final String [] messages;

		// Decodes the message table from length-prefixed chunks of the packed string
		static {
	String[] out = new String[3];
	int index = 0;
	String packed = "";
	int length = packed.length();
	char chunkLength = '\u000e';
	int pos = -1;
	while (true) {
		pos++;
		out[index++] = decryptString(60, decodeChars(packed.substring(pos, pos + chunkLength)));
		if ((pos += chunkLength) >= length) {
			break;
		}
		chunkLength = packed.charAt(pos);
	}
	messages = out;
		}

		private static char[] decodeChars(String arrayStr) {
			char[] chars = arrayStr.toCharArray();
			if (chars.length < 2) { chars[0] ^= 180; }
			return chars;
		}

		private static String decryptString(int key, char[] arr) {
			for (int i=0; i < arr.length; i++) {
				arr[i] ^= (key ^ (i%7==0 ? 158 : i%7==1 ? 84 : i%7==2 ? 97 : i%7==3 ? 196 : i%7==4 ? 138 : i%7==5 ? 192 : 180));
			}

			return new String(arr).intern();
		}

}
