/*
 * An immutable span holding start and end positions, a level, an enabled flag and an optional Key.
 * It offers a plain text form and a form that goes through a DeltaConfig, which turns the start
 * position into a node name and formats the Key. Its weight adds the Key's weight to a value from
 * ReflectiveProbe. Label text comes from the static table s, built when the class loads.
 */
package com.lorsatia.changes;

import com.lorsatia.attributes.DeltaConfig;
import com.lorsatia.timing.ReflectiveProbe;
import java.util.Optional;

public final class Span {
  public final int start;
  public final int end;
  public final int level;

  public final boolean enabled;
  public final Optional<Key> extra;

  /**
   * The constructor checks no arguments. extra must be a non-null Optional, because toString,
   * toStringWith and computeWeight all call isPresent on it.
   */
  public Span(int start, int end, int level, boolean enabled, Optional<Key> extra) {
    this.start = start;
    this.end = end;
    this.level = level;
    this.enabled = enabled;
    this.extra = extra;
  }
  
  @Override
  public String toString() {
    // The extra segment is appended only when a Key is present.
    return s[5]+start+s[1]+end+s[2]+level+s[3]+enabled+(extra.isPresent()?s[4]+extra.get():"")+"";
  }

  
  public String toStringWith(DeltaConfig cfg) {
    // The node name from cfg.nodeStore.nameOf(start) follows the start number directly. The Key is
    // rendered through format with the config's stores instead of through its toString.
    return s[5]+start+""+cfg.nodeStore.nameOf(start)+s[0]+end+s[2]+level+s[3]+enabled+
           (extra.isPresent() ? s[4]+extra.get().format(cfg.nodeStore, cfg.attributeStore, cfg.stringTable) : "")+"";
    
  }
  
  public long computeWeight() {
    // An absent Key adds 0. So a probe result of 10 gives 10 on its own, and 15 with a Key of
    // weight 5.
    return ReflectiveProbe.invokeTarget(this) + (extra.isPresent() ? extra.get().weight() : 0L);
  }

// BEGIN AUTO-GENERATED CODE
private static final String[] s;
// The number of strings that are encoded.
private static final int n = 6;
static {
	// Decodes the string table.
	int i = 0;
	// Fills the six-entry table s once at class load; toString and toStringWith read it by index.
	String[] ss = new String[n];
	String ck = "";
	int ckLen = ck.length();
	// # characters in next string.
	int cn = 16;
	// Index in encoded string.
	int ix = -1;
	outer:
	while (true) {
		int mk = 130;	// Decoding mask.
		ix++;
		String ct = ck.substring(ix, ix + cn);
		int phase = -1;
		while (true) {
			char[] ca = ct.toCharArray();
			if (ca.length < 2)
				ca[0] ^= 67;
			int len = ca.length;
			for (int k = 0; len > k; k++) {
				int m;
				switch (k % 7) {
					case 0: m = 65; break;
					case 1: m = 76; break;
					case 2: m = 174; break;
					case 3: m = 22; break;
					case 4: m = 84; break;
					case 5: m = 34; break;
					default: m = 67; break;
				}
				ca[k] ^= mk ^ m;
			}
			String decoded = new String(ca).intern();
			switch (phase) {
				case 0:
					ss[i++] = decoded;
					ix += cn;
					if (ix < ckLen) {
						cn = ck.charAt(ix);
						break;
					}
					s = ss;
					break outer;
				default:
					ss[i++] = decoded;
					ix += cn;
					if (ix < ckLen) {
						cn = ck.charAt(ix);
						continue outer;
					}
					// Next input string of encoded strings.
					ck = "";
					ckLen = ck.length();
					cn = 14;
					ix = -1;
					break;
			}
			mk = 134;
			ix++;
			ct = ck.substring(ix, ix + cn);
			phase = 0;
		}
	}
}
// END AUTO-GENERATED CODE

}
