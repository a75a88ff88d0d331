package com.lorsatia.changes;

final class SidePair<T> {
  public T first;
  public T second;
  
  @Override
  public String toString() {
    return s[0]+first+s[1]+second+"";
  }

  public Pair<T> toIndexPair() { return new Pair<T>(first,second); }

// BEGIN AUTO-GENERATED CODE
private static final String[] s;
// The number of strings that are encoded.
private static final int n = 2;
static {
	// Decodes the string table.
	int i = 0;
	String[] ss = new String[n];
	String ck = "";
	int ckLen = ck.length();
	// # characters in next string.
	int cn = 16;
	// Index in encoded string.
	int ix = -1;
	while (true) {
		ix++;
		char[] ca = ck.substring(ix, ix + cn).toCharArray();
		if (ca.length < 2)
			ca[0] ^= 40;
		int len = ca.length;
		int mk = 141;	// Decoding mask.
		for (int k = 0; len > k; k++) {
			int m;
			switch (k % 7) {
				case 0: m = 165; break;
				case 1: m = 166; break;
				case 2: m = 179; break;
				case 3: m = 193; break;
				case 4: m = 210; break;
				case 5: m = 238; break;
				default: m = 40; break;
			}
			ca[k] ^= mk ^ m;
		}
		ss[i++] = new String(ca).intern();
		ix += cn;
		if (ix >= ckLen)
			break;
		cn = ck.charAt(ix);
	}
	s = ss;
}
// END AUTO-GENERATED CODE

}
