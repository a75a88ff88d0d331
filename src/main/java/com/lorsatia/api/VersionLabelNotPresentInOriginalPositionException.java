package com.lorsatia.api;

/**
 * No original position matches the version label requested for document
 * generation.
 * 
 */
public class VersionLabelNotPresentInOriginalPositionException extends
		LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;
	private static final int errorCode = 359;
	private final String invalidOriginalPositionXPath;
	private final String invalidOriginalPositionValue;
	private final String versionLabelRequested;
	private static final String[] messages;

	static {
		// the packed string holds length-prefixed encoded segments
		String[] decoded = new String[3];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '2';
		int position = -1;
		while (true) {
			position++;
			decoded[index++] = decode(38,
					prepare(packed.substring(position, position + segmentLength)));
			if ((position += segmentLength) >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(position);
		}
		messages = decoded;
	}

	/**
	 * Creates a VersionLabelNotPresentInOriginalPositionException.
	 * 
	 * @param invalidOriginalPositionXPath - the invalid original position path
	 * @param invalidOriginalPositionValue - the invalid original position value.
	 * @param versionLabelRequested - the version label
	 */
	public VersionLabelNotPresentInOriginalPositionException(
			String invalidOriginalPositionXPath,
			String invalidOriginalPositionValue, String versionLabelRequested) {
		super(messages[2] + invalidOriginalPositionXPath + messages[1]
				+ invalidOriginalPositionValue + messages[0]
				+ versionLabelRequested, errorCode,
				FailureSeverity.FATAL_ERROR);
		this.invalidOriginalPositionXPath = invalidOriginalPositionXPath;
		this.invalidOriginalPositionValue = invalidOriginalPositionValue;
		this.versionLabelRequested = versionLabelRequested;
	}

	/**
	 * @return the XPath value to the invalid attribute
	 */
	public String getInvalidOriginalPositionXPath() {
		return invalidOriginalPositionXPath;
	}

	/**
	 * @return the invalid original position value
	 */
	public String getInvalidOriginalPositionValue() {
		return invalidOriginalPositionValue;
	}

	/**
	 * @return the version label requested
	 */
	public String getVersionLabelRequested() {
		return versionLabelRequested;
	}

	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0xe3;
		}
		return chars;
	}

	/** XORs each character with the key and a mask that cycles every seven positions. */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 23;
				break;
			case 1:
				mask = 216;
				break;
			case 2:
				mask = 225;
				break;
			case 3:
				mask = 34;
				break;
			case 4:
				mask = 6;
				break;
			case 5:
				mask = 200;
				break;
			default:
				mask = 227;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
