package com.lorsatia.api;

/**
 * 
 * Duplicate key values were detected when comparing two unordered elements.
 * 
 *
 */
public class UnorderedDuplicateKeysException extends LorsaTiaProcessingException {
	private static final long serialVersionUID = 1L;
	private static final int errorCode = 46;
	private final String incorrectParentElement;
	private final String keyValue;
	private final String child1;
	private final String child2;
	private static final String[] messages;

	static {
		// two packed strings of length-prefixed encoded segments, each with its own key
		String[] decoded = new String[4];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = 'D';
		int position = -1;
		while (true) {
			position++;
			decoded[index++] = decode(29,
					prepare(packed.substring(position, position + segmentLength)));
			if ((position += segmentLength) >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(position);
		}
		packed = "";
		packedLength = packed.length();
		segmentLength = '\u000e';
		position = -1;
		while (true) {
			position++;
			decoded[index++] = decode(129,
					prepare(packed.substring(position, position + segmentLength)));
			if ((position += segmentLength) >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(position);
		}
		messages = decoded;
	}

	/**
	 * An exception to be thrown if duplicate key values are detected when
	 * comparing unordered elements.
	 * 
	 * @param incorrectParentElement
	 *            the element of the detected key.
	 * @param keyValue
	 *            the key value.
	 * @param child1
	 *            the child of the duplicate.
	 * @param child2
	 *            the child of the duplicate.
	 */
	public UnorderedDuplicateKeysException(String incorrectParentElement,
			String keyValue, String child1, String child2) {
		super(
				messages[2] + incorrectParentElement + messages[0] + keyValue
						+ messages[3] + child1 + messages[1] + child2,
				errorCode, FailureSeverity.FATAL_ERROR);
		this.incorrectParentElement = incorrectParentElement;
		this.keyValue = keyValue;
		this.child1 = child1;
		this.child2 = child2;
	}

	/**
	 * Returns the name of the parent of the proposed key element.
	 * 
	 * @return the parent element.
	 */
	public String getIncorrectParentElement() {
		return incorrectParentElement;
	}

	/**
	 * @return the key value duplicate.
	 */
	public String getKeyValue() {
		return keyValue;
	}

	/**
	 * @return the first child.
	 */
	public String getChild1() {
		return child1;
	}

	/**
	 * @return the second child.
	 */
	public String getChild2() {
		return child2;
	}

	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x37;
		}
		return chars;
	}

	/** XORs each character with the key and a mask that cycles every seven positions. */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 195;
				break;
			case 1:
				mask = 107;
				break;
			case 2:
				mask = 182;
				break;
			case 3:
				mask = 212;
				break;
			case 4:
				mask = 21;
				break;
			case 5:
				mask = 80;
				break;
			default:
				mask = 55;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
