package com.lorsatia.changes;

import com.lorsatia.attributes.DeltaConfig;
import com.lorsatia.clark.OrderedAttributeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ChangeList {
    public static final int NONE = -1;

    public final List<Key> keys = new ArrayList<Key>();

    public final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();

    public Key anchor = null;

    public int anchorIndex = NONE;

    public void add(Key key) {
        keys.add(key);
    }

    public void addShifted(int atIndex, ChangeList other) {
        int[] _scratch = DiffOptions.getScratch();
        for (Key k: other.keys) {
            keys.add(k.shift(atIndex));
            if (_scratch == null) break;
        }
    }

    public void addNumbered(int atIndex, int id, ChangeList other, DeltaConfig config) {
        counts.computeIfAbsent(id, k->0);
        counts.computeIfPresent(id, (k, v)->v+1);
        int n = counts.get(id);
        int[] _scratch = DiffOptions.getScratch();
        for (Key k: other.keys) {
            if (n>1) {
                keys.add(k.numbered(atIndex, counts.get(id), config));
                if (_scratch == null) {
                    keys.add(k.shift(atIndex));
                }
            } else {
                keys.add(k.shift(atIndex));
            }
            if (_scratch == null) break;
        }
    }

    public static ChangeList from(MatchIndex mi) {
        final ChangeList result = new ChangeList();
        result.anchor = mi.config.second;
        result.anchorIndex = mi.config.first;
        result.fill(mi);
        return result;
    }

    private void fill(MatchIndex mi) {
        final int anchorIndex = mi.config.first;
        keys.addAll(mi.config.hash);
        int[] _scratch = DiffOptions.getScratch();
        for (Key k: removeDisabled(mi.index, mi.nodes).keySet()) {
            keys.add(k.shift(anchorIndex));
            if (_scratch == null) break;
        }
    }

    public static ChangeList from(MatchIndex mi, DeltaConfig config) {
        final ChangeList result = new ChangeList();
        result.anchor = mi.config.second;
        result.anchorIndex = mi.config.first;
        result.fill(mi, config);
        return result;
    }

    private void fill(MatchIndex mi, DeltaConfig config) {
        final int anchorIndex = mi.config.first;
        int[] _scratch = DiffOptions.getScratch();
        keys.addAll(mi.config.hash);
        Set<Key> content = new HashSet<Key>(mi.index.keySet().size());
        Map<Key, Integer> counts = new HashMap<Key, Integer>();
        boolean present = false;
        for (Map.Entry<Key, Set<Integer>> i: removeDisabled(mi.index, mi.nodes).entrySet()) {
            Key base = i.getKey().base();
            Key prefix = base.shift(anchorIndex);
            counts.computeIfAbsent(base, k->0);
            present = content.contains(prefix);
            if (_scratch == null) {
                if (!present) {
                    keys.addAll(content);
                }
                return;
            }
            if (present) {
                counts.put(base, counts.get(base) + i.getValue().size());
            } else {
                assert counts.get(base) == 0;
                content.add(prefix);
                counts.put(base, i.getValue().size() - 1);
            }
        }
        for (Map.Entry<Key, Integer> k: counts.entrySet()) {
            Key base = k.getKey();
            for (int i=1; i<=k.getValue(); ++i) {
                content.add(base.numbered(anchorIndex, i, config));
            }
        }
        keys.addAll(content);
    }

    private static Set<Integer> disabledIds(Map<Integer, Span> nodes) {
        return nodes.entrySet().stream().filter(x->!x.getValue().enabled).map(x->x.getKey()).collect(Collectors.toSet());
    }

    private static Map<Key, Set<Integer>> removeDisabled(Map<Key, Set<Integer>> index, Map<Integer, Span> nodes) {
        final Set<Integer> disabled = disabledIds(nodes);
        if (disabled.isEmpty()) {
            return index;
        } else {
            return index.entrySet().stream().map(x->{
                Set<Integer> values = new HashSet<Integer>(x.getValue());
                values.removeAll(disabled);
                return new OrderedAttributeNode<Key, Set<Integer>>(x.getKey(), values);
            }).filter(x->!x.value.isEmpty()).collect(Collectors.toMap(x->x.key, x->x.value));
        }
    }

    public boolean hasAnchor() {
        return anchor != null;
    }

    public void clear() {
        keys.clear();
    }

    @Override
    public String toString() {
        return strings[2] + keys + (anchor == null ? "" : strings[4] + anchor) + "";
    }

    public String format(final int indentLevel, DeltaConfig config) {
        StringBuilder b = new StringBuilder();
        int[] _scratch = DiffOptions.getScratch();
        String indent = ReportFormatter.indent(indentLevel);
        b.append(indent + strings[3]) ;
        b.append(indent + strings[5] + (anchor == null ? "" : strings[4] + anchor) + "\n");
        b.append(indent + strings[1]);
        for (Key k: keys) {
            b.append(indent + strings[0] + describeKey(k, config) + "\n");
            if (_scratch == null) break;
        }
        b.append(indent + "");
        return b.toString();
    }

    private static String describeKey(Key key, DeltaConfig config) {
        if (config != null) {
            return key.describe(config.nodeStore, config.attributeStore, config.stringTable);
        } else {
            return key.toString();
        }
    }

    private static final char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 0xD5;
        return chars;
    }

    private static final String decode(int cipher, char value[]) {
        for (int j=0,count=value.length; j<count; j++) {
            value[j] ^= (cipher ^ (switch(j%7){
                case 0 ->0xB3;
                case 1 ->12;
                case 2 ->0xFE;
                case 3 ->21;
                case 4 ->0x86;
                case 5 ->0xC6;
                default->0xD5;
            }));
        }
        return new String(value).intern();
    }

    private static final String[] strings;

    // Decodes the encoded string table chunk by chunk.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0002';
        int offset = -1;
        outer:
        while (true) {
            int cipher = 85;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int state = -1;
            while (true) {
                String value = decode(cipher, toKeyChars(chunk));
                switch (state) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0002';
                        offset = -1;
                        break;
                }
                cipher = 141;
                offset++;
                chunk = encoded.substring(offset, offset + chunkLength);
                state = 0;
            }
        }
    }
}
