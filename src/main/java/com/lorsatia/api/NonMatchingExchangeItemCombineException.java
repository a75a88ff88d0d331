package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

public class NonMatchingExchangeItemCombineException extends LorsaTiaProcessingException {

    private static final long serialVersionUID = 1L;
    private static final int errorCode = 104; 
    
	private final ElementNode deltaElem;
	private final ElementNode inputElem;
	
	public NonMatchingExchangeItemCombineException(ElementNode inputElem, ElementNode deltaElem) {
		super(messages[0] + deltaElem.getXPath() + messages[2] + inputElem.getXPath() + messages[1],
			errorCode,
			FailureSeverity.FATAL_ERROR);
		this.deltaElem = deltaElem;
		this.inputElem = inputElem;

	}

	/**
	 * Delta element (residing in the delta file) which does not match inputElem.
	 * @return the delta element which does not match the input element
	 */
	public ElementNode getDeltaElem() {
		return deltaElem;
	}
 
	/**
	 * Input file element to which deltaElem is unmatched.
	 * @return the input element to which the Delta element is unmatched.
	 */
	public ElementNode getInputElem() {
		return inputElem;
	}
	
	// Message strings
	private static final String[] messages;
		
	static {
		String[] decoded = new String[3];
		int index = 0;
		String s = "";
		int length = "".length();
		char l = '\u0015';
		int x = -1;
		while (true) {
			x++;
			String part = decode(46, toChars(s.substring(x, x + l)));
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
		if (b1.length < 2) {
			b1[0] ^= 0x0014;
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
					q = 57;
					break;
				case 1:
					q = 18;
					break;
				case 2:
					q = 241;
					break;
				case 3:
					q = 17;
					break;
				case 4:
					q = 44;
					break;
				case 5:
					q = 46;
					break;
				default:
					q = 20;
					break;
			}
			k = (char)(k ^ (y ^ q));
			b1[i] = k;
		}

		return new String(b1).intern();
	}
}
