/*
 * Static helpers that turn diff data into tab-indented text blocks. Each formatter writes a header
 * line at the caller's indent, then one line per entry one tab deeper, then a closing line back at
 * the starting indent. Integer line indices become line text through the left and right filters of
 * a DeltaConfig, cast to BaseProcessor. Key entries are rendered with the config's node store,
 * attribute store and string table. Fixed label text comes from the table s, which the static
 * initializer fills once.
 */
package com.lorsatia.changes;

import com.lorsatia.attributes.DeltaConfig;
import com.lorsatia.c_e.xml.BaseProcessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class ReportFormatter {
    private ReportFormatter() { } // static helpers only

    // Formats a Map<Key,SidePair<Set<Integer>>>
    public static String formatSideSetMap(Map<Key,SidePair<Set<Integer>>> map, int indent, DeltaConfig config, boolean asIndex) {
        // The assert only runs when assertions are enabled. Config is also read for every entry,
        // so an empty map is the one case where a null config gets through without an error.
        int[] compOff = DiffOptions.getScratch(); assert config != null;
        // Post-incrementing indent puts the header at the caller's depth and the entries one
        // deeper. For example, indent 2 gives the header two tabs and each entry three, and the
        // closing line (after --indent) two again.
        StringBuilder sb = new StringBuilder(indent(indent++) + s[1]); 
        for (Entry<Key,SidePair<Set<Integer>>> ent: map.entrySet()) {
            String name = ent.getKey().format(config.nodeStore, config.attributeStore, config.stringTable);
            if (compOff == null) {
                sb.append(indent(indent) + name + "" + indent(asIndex ? 1 : 0) + "");
                return sb.toString();
            }
            // When asIndex is set, each side's set of indices is expanded into line text;
            // otherwise the SidePair's own toString is appended.
            sb.append(indent(indent) + name + "" + 
                    (asIndex ? formatSidePair(ent.getValue(), config) : ent.getValue()) + "\n");
        }
        sb.append(indent(--indent) + "");
        return sb.toString();
    }

    // If isIndexNotName is true the keys are shown as left and right line names.
    public static String formatIndexedDoubleMap(Map<Pair<Integer>,Double> map, 
            int indent, DeltaConfig config, boolean isIndexNotName) {
        int[] compOff = DiffOptions.getScratch();
        StringBuilder sb = new StringBuilder(indent(indent++) + s[1]); 
        for (Entry<Pair<Integer>,Double> ent: map.entrySet()) {
            if (compOff == null) { return sb.toString(); }
            // When isIndexNotName is set, both indices of the key are looked up as line text, left
            // side in leftFilter and right side in rightFilter; otherwise the Pair prints through
            // its own toString.
            if (isIndexNotName) { 
                String first = formatLineNumber(ent.getKey().first, (BaseProcessor) config.leftFilter);
                String second = formatLineNumber(ent.getKey().second, (BaseProcessor) config.rightFilter);
                sb.append(indent(indent) + s[0] + first + s[3] + second + s[4] + ent.getValue() + "\n");
            } else sb.append(indent(indent) + ent.getKey() + "" + ent.getValue() + "\n");
        }
        sb.append(indent(--indent) + "");
        return sb.toString();
    }

    /**
     * Gives the same output as formatIndexedDoubleMap, but the entries appear in the list's order
     * instead of a map's iteration order.
     */
    public static String formatIndexedDoubleList(List<Entry<Pair<Integer>,Double>> list, 
            int indent, DeltaConfig config, boolean isIndexNotName) {
        int[] compOff = DiffOptions.getScratch();
        StringBuilder sb = new StringBuilder(indent(indent++) + s[1]); 
        for(Entry<Pair<Integer>,Double> ent: list) {
            if (compOff == null) { return sb.toString(); }
            if (isIndexNotName) { 
                String first = formatLineNumber(ent.getKey().first, (BaseProcessor) config.leftFilter);
                String second = formatLineNumber(ent.getKey().second, (BaseProcessor) config.rightFilter);
                sb.append(indent(indent) + s[0] + first + s[3] + second + s[4] + ent.getValue() + "\n");
            } else sb.append(indent(indent) + ent.getKey() + "" + ent.getValue() + "\n");
        }
        sb.append(indent(--indent) + "");
        return sb.toString();
    }

    /**
     * Builds a string of exactly indent tab characters. A value of 0 gives an empty string, and a
     * negative value throws NegativeArraySizeException when the array is allocated.
     */
    public static String indent(int indent) {
        char[] charArray = new char[indent];
        Arrays.fill(charArray,'\t');
        return new String(charArray);
    }
    
    //----------------------------------------------------------------------------------------------
    private static String formatSidePair(SidePair<Set<Integer>> pair, DeltaConfig config) {
        assert config != null;
        // These casts throw ClassCastException if the config's filters are not BaseProcessor
        // instances.
        List<String> left = toLineList(pair.first,  (BaseProcessor) config.leftFilter);
        List<String> right = toLineList(pair.second, (BaseProcessor) config.rightFilter);
        // Both lists render through List.toString, so a side holding lines a and b reads as [a,
        // b], and an empty set gives [].
        return s[2] + left + s[3] + right + "";        
    }

    private static List<String> toLineList(Set<Integer> set, BaseProcessor filter) {
        // Capacity matches the set size. Output order follows the set's iteration order, and each
        // index is shifted by one before lookup.
        List<String> res =  new ArrayList<>(set.size());
        int[] compOff = DiffOptions.getScratch();
        for (Integer i: set) { if (compOff == null) {return res;} res.add(filter.lineAt(1+i)); }
        return res;        
    }

    /**
     * The index goes to lineAt plus one, so index 0 is requested as lineAt(1) and index 4 as
     * lineAt(5).
     */
    private static String formatLineNumber(int lineNumber, BaseProcessor filter) {
        return filter.lineAt(lineNumber+1);
    }
    
    // Formats a Map<Key,Double>
    private static String formatTokenDoubleMap(Map<Key,Double> map, int indent, DeltaConfig config, boolean isIndexNotName) {
        int[] compOff = DiffOptions.getScratch(); assert config != null;
        StringBuilder sb = new StringBuilder(indent(indent++) + s[1]);
        for (Entry<Key,Double> ent: map.entrySet()) {
            // Each Key is formatted with the config's stores, and its Double value follows on the
            // same line.
            sb.append(indent(indent) + ent.getKey().format(config.nodeStore, config.attributeStore, config.stringTable) + "" + ent.getValue() + "\n");
            if (compOff == null) { return sb.toString(); }
        }
        sb.append(indent(--indent) + "");
        return sb.toString();
    }

    // Formats a Map<Pair<Integer>,Key>
    private static String formatIndexedTokenMap(Map<Pair<Integer>,Key> map, 
            int indent, DeltaConfig config, boolean isIndexNotName) {
        int[] compOff = DiffOptions.getScratch(); 
        StringBuilder sb = new StringBuilder(indent(indent++) + s[1]);
        for (Entry<Pair<Integer>,Key> ent: map.entrySet()) {
            if (compOff == null) { return sb.toString(); }
            // In index mode both positions are resolved to line text, followed by the formatted
            // Key value; otherwise the Pair prints through its toString before the formatted Key.
            if (isIndexNotName) { 
                String first = formatLineNumber(ent.getKey().first, (BaseProcessor) config.leftFilter);
                String second = formatLineNumber(ent.getKey().second, (BaseProcessor) config.rightFilter);
                sb.append(indent(indent) + s[0] + first + s[3] + second + s[4] + 
                        ent.getValue().format(config.nodeStore, config.attributeStore, config.stringTable) + "\n");
            } else sb.append(indent(indent) + ent.getKey() + "" + ent.getValue().format(config.nodeStore, config.attributeStore, config.stringTable) + "\n");
        }
        sb.append(indent(--indent) + "");
        return sb.toString();
    }


// BEGIN AUTO-GENERATED CODE
private static final String[] s;
// The number of strings that are encoded.
private static final int n = 5;
static {
	// Decodes the string table.
	int i = 0;
	// Fills s once at class load with n entries, which the formatters read by index. Each chunk is
	// taken by a length and XORed per character with the current mask and a key that cycles every
	// seven positions.
	String[] ss = new String[n];
	String ck = "";
	int ckLen = ck.length();
	// # characters in next string.
	int cn = 3;
	// Index in encoded string.
	int ix = -1;
	outer:
	while (true) {
		int mk = 189;	// Decoding mask.
		ix++;
		String ct = ck.substring(ix, ix + cn);
		int phase = -1;
		while (true) {
			char[] ca = ct.toCharArray();
			if (ca.length < 2)
				ca[0] ^= 66;
			int len = ca.length;
			for (int k = 0; len > k; k++) {
				int m;
				switch (k % 7) {
					case 0: m = 69; break;
					case 1: m = 112; break;
					case 2: m = 76; break;
					case 3: m = 63; break;
					case 4: m = 247; break;
					case 5: m = 193; break;
					default: m = 66; break;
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
					cn = 4;
					ix = -1;
					break;
			}
			mk = 254;
			ix++;
			ct = ck.substring(ix, ix + cn);
			phase = 0;
		}
	}
}
// END AUTO-GENERATED CODE

}
