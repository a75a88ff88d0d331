/*
 * Raises a fatal error, code 50, naming a file that is not a delta file. Two decoded text parts
 * are placed around the file name, and the name is kept for getFileName.
 */
package com.lorsatia.api;

public class NotADeltaFileException extends LorsaTiaProcessingException {

	private static final long serialVersionUID = 1L;
	private static final int errorCode = 50;

	private final String fileName;

	public NotADeltaFileException(String fileName) {
		super(messages[1] + fileName + messages[0],
            errorCode,
            FailureSeverity.FATAL_ERROR);
		this.fileName =  fileName;
	}
	
	/**
	 * @return the name of the file
	 */
	public String getFileName(){
	    return fileName;
	}
	
	
	// Message strings
	private static final String[] messages;
	
	static {
		// Chunks are read in turn, each preceded by a char giving its length, and each decoded
		// chunk fills the next slot of this two-element array.
		String[] decoded = new String[2];
		int index = 0;
		String s = "";
		int length = "".length();
		char l = '6';
		int x = -1;
		while (true) {
			x++;
			String part = decode(112, toChars(s.substring(x, x + l)));
			decoded[index++] = part;
			if ((x += l) >= length) {
				break;
			}
			// next chunk length is stored before the chunk
			l = s.charAt(x);
		}
		messages = decoded;
	}

	private static char[] toChars(String s) {
		char[] b1 = s.toCharArray();
		// A one-char chunk gets an extra XOR with 0x00F7 before decode runs; longer chunks pass
		// through unchanged.
		if (b1.length < 2) {
			b1[0] ^= 0x00F7;
		}
		return b1;
	}

	private static String decode(int y, char[] b1) {
		char k;
		int z = b1.length;

		for (int i = 0; z > i; i++) {
			k = b1[i];
			int q = (i % 7);
			switch ( q ) {
				case 0:
					q = 255;
					break;
				case 1:
					q = 197;
					break;
				case 2:
					q = 202;
					break;
				case 3:
					q = 137;
					break;
				case 4:
					q = 74;
					break;
				case 5:
					q = 104;
					break;
				default:
					q = 247;
					break;
			}
			k = (char)(k ^ (y ^ q));
			b1[i] = k;
		}

		return new String(b1).intern();
	}
}
