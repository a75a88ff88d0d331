/*
 * Prints each warning, error and fatal error reported through ErrorListener to System.err,
 * choosing a message prefix by error-code range. The prefixes come from a static table that is
 * built once at class load by unpacking length-prefixed chunks and XOR-decoding each one.
 * fatalError also records that a fatal error occurred, and getFatalDetected reports that.
 */
package com.lorsatia.api;

/**
 * This is the default implementation of ErrorListener.
 * It will output warnings, error and fatal errors to System.err
 */
class DefaultErrorHandler implements ErrorListener{
	/**
	 * Set by fatalError and never cleared, so it stays true for the handler's lifetime once any
	 * fatal error is seen.
	 */
	private boolean fatalDetected = false;

	@Override
	public boolean getFatalDetected(){
		return fatalDetected;
	}

	@Override
	public void warning (LorsaTiaProcessingException e) throws LorsaTiaProcessingException{
		System.err.println(messages[6] + e.getErrorCode() + "");
		System.err.println(e.getMessage());
		System.err.println();
	}

	@Override
	public void fatalError(LorsaTiaProcessingException e) throws LorsaTiaProcessingException{
		fatalDetected = true;
		if (e.getErrorCode() < 20){
			Throwable t = e.getCause();

			if (t != null && t instanceof org.xml.sax.SAXParseException){
				System.err.println(messages[4] + t.getMessage());
				System.err.println(messages[0] + ((org.xml.sax.SAXParseException) t).getSystemId() + messages[8]
				                                                                                               + ((org.xml.sax.SAXParseException) t).getLineNumber() + messages[2] + ((org.xml.sax.SAXParseException) t).getColumnNumber());

			}
			else if (t != null){
				System.err.println(messages[10] + e.getErrorCode() + messages[1] + t + "");
				System.err.println(e.getMessage());
			}
			else{
				System.err.println(messages[10] + e.getErrorCode() + "");
				System.err.println(e.getMessage());
			}
		}
		else if(e.getErrorCode() >= 20 && e.getErrorCode() < 50){
			System.err.println(messages[9] + e.getErrorCode() + "");
			System.err.println(e.getMessage());
		}
		else if(e.getErrorCode() >= 50 && e.getErrorCode() < 100){
			System.err.println(messages[7] + e.getErrorCode() + "");
			System.err.println(e.getMessage());
		}
		// Runs for every code, so a fatal code of 150 prints only this blank line.
		System.err.println();

	}


	@Override
	public void error (LorsaTiaProcessingException e) throws LorsaTiaProcessingException{
		if (e.getErrorCode() >= 100 && e.getErrorCode() < 200){
			System.err.println(messages[3] + e.getErrorCode() + "");
		}
		else if (e.getErrorCode() >= 200 && e.getErrorCode() < 300){
			System.err.println(messages[5] + e.getErrorCode() + "");
		}
		else if (e.getErrorCode() >= 300 && e.getErrorCode() < 400){
			System.err.println(messages[3] + e.getErrorCode() + "");
		}
		System.err.println(e.getMessage());
		System.err.println();
	}

	/**
	 * Assigned exactly once, by the static initializer below.
	 */
	private static final String[] messages;

	// Decodes the message table from two packed, length-prefixed string blocks
	static {
		String[] decoded = new String[11];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\n';
		int pos = -1;
		// Each chunk is preceded by a character holding its length; the first block decodes with
		// key 69 in the default stage, then the second block decodes with key 43 in stage 0, and
		// finishing the second block publishes the table.
		outer: while (true) {
			int key = 69;
			pos++;
			// pos starts at -1, so the first chunk begins at 0; on later passes pos++ steps past
			// the length character.
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				String value = decodeString(key, toMaskedChars(chunk));
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((pos += chunkLength) < packedLength) {
							chunkLength = packed.charAt(pos);
							break;
						}
						messages = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunkLength) < packedLength) {
							chunkLength = packed.charAt(pos);
							continue outer;
						}
						// switch to the second packed block
						packed = "";
						packedLength = ""
								.length();
						chunkLength = '"';
						pos = -1;
						break;
				}
				key = 43;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}

	private static LorsaTiaProcessingException passThrough(LorsaTiaProcessingException e) {
		return e;
	}

	/**
	 * Only single-character chunks get this extra XOR with 57 before decoding.
	 */
	private static char[] toMaskedChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) c[0]^=57;
		return c;
	}

	/**
	 * Each char is XORed with key XOR a mask that cycles every 7 positions; for example, index 8
	 * uses mask 172, so with key 69 the char is XORed with 233.
	 */
	private static java.lang.String decodeString(int key, char[] chars) {
		int length = chars.length;
		int index = 0;
		while (length > index) {
			int mask;
			switch (index % 7) {
				case 0: mask = 200; break;
				case 1: mask = 172; break;
				case 2: mask = 120; break;
				case 3: mask = 83; break;
				case 4: mask = 229; break;
				case 5: mask = 147; break;
				default: mask = 57; break;
			}
			chars[index] = (char)(chars[index] ^ (key ^ mask));
			index++;
		}
		return new String(chars).intern();
	}

}
