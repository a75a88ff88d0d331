/*
 * Holds a fixed elapsed time in nanoseconds and renders it as whole milliseconds placed between
 * two strings from a table built once at class load. The table comes from splitting a packed
 * string into parts, flipping the character of one-character parts, then XOR-ing each character
 * with the key and a mix value.
 */
package com.lorsatia.timing;

public final class ElapsedSnapshot implements Snapshot {
	
	public final long nanos ;
	
	public ElapsedSnapshot (long nanos) {
		
		this.nanos = nanos ;
	
	
	}

	
	

	@Override
	public String toString() {	
		// Integer division truncates, so 1,999,999 ns shows as 1 and 2,500,000 ns as 2.
		return strings[0] + (nanos/1000000) + strings[1] ;
	}
	
	
	
	// string table is stored encoded and decoded on class load
	private final static String strings [];
	static {
		String[] decoded = new String[2];
		int index = 0;
		String packed = "";
		int length = packed.length();
		char partLength = '\u0017';
		int pos = -1;
		while (true) {
			pos++;
			decoded[index++] = decode(205, unmask(packed.substring(pos, pos + partLength)));
			if ((pos += partLength) >= length) {
				break;
			}
			// The char after each part gives the next part's length; the pos++ at the loop top
			// steps over it.
			partLength = packed.charAt(pos);
		}
		strings = decoded;
	}
	
	private static char[] unmask(String part) {
		char[] chars = part.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x6f;
		}
		return chars;
	}
	
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mix;
			switch (i % 7) {
			case 0:
				mix = 89;
				break;
			case 1:
				mix = 115;
				break;
			case 2:
				mix = 215;
				break;
			case 3:
				mix = 224;
				break;
			case 4:
				mix = 38;
				break;
			case 5:
				mix = 76;
				break;
			default:
				mix = 111;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mix));
		}
		return new String(chars).intern();
	}
	

}
