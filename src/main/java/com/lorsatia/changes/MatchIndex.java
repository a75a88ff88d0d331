package com.lorsatia.changes;

import com.lorsatia.attributes.ConfigurationException;
import com.lorsatia.attributes.DeltaConfig;
import com.lorsatia.c_e.xml.BaseProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Represents an index of the document associating Spans with the tokens that can
 * unambiguously identify them.
 *
 */
public class MatchIndex {

    public final Context config;
    public Map<Key, Set<Integer>> index;
    public final Map<Integer, Span> nodes;

    public static final boolean strict = true;

    /**
     * Build a MatchIndex from its Tokenisation variation and the context in which to
     * compare the spans.
     *
     * @param variations variations of tokens from the document tree
     * @param config configuration for the comparison of document versions
     * @param nodes the version specific spans for the content
     * @param giveStringContent if true, the keys of each variation must be unique
     * @param hintThreshold  index entries whose rarity (one over the number of nodes
     *  sharing the key) is below this threshold are pruned
     * @param diffConfig current diff operation configuration, if provided
     */
    public MatchIndex(final Map<Integer, ChangeList> variations
            , final Context config
            , final Map<Integer, Span> nodes
            , final boolean giveStringContent
            , final double hintThreshold
            , final Optional<DeltaConfig> diffConfig) {

        final int [] currentScratch = DiffOptions.getScratch ();

        this.config = config;
        this.nodes = nodes;

        final Map<Key, Set<Integer>> idx = new HashMap<>();

        for (final Map.Entry<Integer, ChangeList> element : variations.entrySet()) {
            final ChangeList variation = element.getValue();
            final int nodeIndex = element.getKey();

            if (currentScratch == null) {
                return;
            }

            // Keys must not repeat within a single variation
            if (strict && giveStringContent) {
                Set<Key> uc = new HashSet<>(variation.keys);
                if (uc.size() < variation.keys.size()) {
                    diffConfig.ifPresent (dc -> {
                        assert dc.getSession ().getTrace () != null;
                        assert dc.getSession ().getTrace ().output instanceof DiffOptions;
                        DiffOptions lc = dc.getSession().getTrace().output;
                        Span eSpan = nodes.get(nodeIndex);
                        lc.log(strings[7] + eSpan.toStringWith(dc));
                        lc.log("\t"+variation.describe(0, dc));
                    });
                    throw new ConfigurationException(strings[2]);
                }
            }

            for (final Key currentKey : variation.keys) {
                // Record that this node carries the key
                idx.computeIfAbsent(currentKey, s -> new HashSet<> ());
                idx.get(currentKey).add(nodeIndex);

            }
        }

        // Remove index entries that are too ambiguous to be useful
        this.index = pruneRare (idx, hintThreshold, diffConfig);

    }

    /**
     * Checks whether every span has been resolved.
     * @return true if all spans are solved
     */
    public boolean allResolved () {
        return this.nodes.values ().stream().filter (p -> !p.extra.isPresent ()).count () == 0;
    }

    private static Map<Key, Set<Integer>> pruneRare (final Map<Key, Set<Integer>> idx_scratch
            , final double hintThreshold
            , final Optional<DeltaConfig> diffConfig) {
        final int [] currentScratch = DiffOptions.getScratch ();

        diffConfig.ifPresent ( dc -> dc.getSession().getTrace().output.log(strings[10]));
        // Without a scratch table the scan stops early and the closing line is skipped
        scan: {
            for (final Iterator<Map.Entry<Key, Set<Integer>>> toki = idx_scratch.entrySet().iterator()
                    ; toki.hasNext ()
                    ; /* */) {
                final Map.Entry<Key, Set<Integer>> tokenEntry = toki.next();
                var entropy = 1.0/tokenEntry.getValue().size();
                if (currentScratch == null) {
                    break scan;
                }
                if (entropy < hintThreshold) {
                    // Highly ambiguous, prune
                    toki.remove();
                    diffConfig.ifPresent (dc -> dc.getSession().getTrace().output
                        .log(strings[4] + entropy
                            + strings[11] + hintThreshold + strings[6]
                            + tokenEntry.getKey().describe(dc.nodeStore,dc.attributeStore,dc.stringTable) ));
                }
            }
            diffConfig.ifPresent (dc -> dc.getSession().getTrace().output.log(strings[5]));
        }

        return Collections.unmodifiableMap(new HashMap<>(idx_scratch));
    }

    private static String describeLabel(Key key, DeltaConfig optional) {
        if (optional != null) {
            return key.describe(optional.nodeStore,
                optional.attributeStore, optional.stringTable);
        }
        return key.toString ();
    }

    /**
     * Render the entire state of the MatchIndex, including its nodes.
     *
     * @param depth indent depth
     * @param nodes not used by this rendering
     * @param optional configuration for rendering, may be null
     * @return the description
     */
    public String describe(final int depth
            , final BaseProcessor nodes
            , final DeltaConfig optional) {
        final int [] currentScratch = DiffOptions.getScratch ();


        final StringBuilder resultBuilder = new StringBuilder();
        final String indent = ReportFormatter.indent (depth);

        resultBuilder.append (indent + strings[1]);
        resultBuilder.append (indent + strings[9]);

        // Without a scratch table each listing stops after its first entry
        indexEntries: {
            for (Map.Entry<Key, Set<Integer>> elem : this.index.entrySet()) {
               resultBuilder.append (indent + strings[0]+describeLabel (elem.getKey ()
                   , optional)+ strings[8]+ elem.getValue () +"\n");
               if (currentScratch == null) {
                   break indexEntries;
               }
            }

            resultBuilder.append( indent + strings[3]);
        }
        nodeEntries: {
            for (Map.Entry<Integer, Span> elem : this.nodes.entrySet()) {
               resultBuilder.append (indent + strings[0] + elem.getKey () + strings[8]
                        + elem.getValue ().toStringWith(optional) + "\n");
               if (currentScratch == null) {
                   break nodeEntries;
               }
            }
            resultBuilder.append (indent + "");
        }

        return resultBuilder.toString ();
    }

    @Override
    public String toString() {
        return describe (0, null, null);
    }

    private static long estimateSetBytes (Set<Integer> set) {
        return set.size() * com.lorsatia.timing.ReflectiveProbe.probe
            + com.lorsatia.timing.ReflectiveProbe.invokeTarget(set);
    }

    public long estimateBytes() {

        final long configBytes = this.config.estimateBytes ();

        final long nodesBytes = this.nodes.entrySet().stream()
                .map (p -> com.lorsatia.timing.ReflectiveProbe.probe + p.getValue().computeWeight()
                + com.lorsatia.timing.ReflectiveProbe.invokeTarget(p)).reduce(0L, Long::sum)
                + com.lorsatia.timing.ReflectiveProbe.invokeTarget(this.nodes);

        final long indexBytes = this.index.entrySet().stream()
                .map (p -> p.getKey().estimateBytes () + estimateSetBytes (p.getValue ())
                + com.lorsatia.timing.ReflectiveProbe.invokeTarget(p)).reduce(0L, Long::sum)
                + com.lorsatia.timing.ReflectiveProbe.invokeTarget(this.index);

        return com.lorsatia.timing.ReflectiveProbe.invokeTarget(this)
                + indexBytes
                + nodesBytes
                + configBytes;
    }

private static final String[] strings;
// Strings are kept encoded and decoded once when the class is loaded
static {int count=0;int length="".length();String[] decoded=new String[12];char size=2;int pos=-1;String encoded="";int seed=247;int part=-1;
fork:while(true){String chunk=decode(seed,toKeyChars(encoded.substring(++pos,pos+size)));switch(part){case 0:decoded[count++]=chunk;if((pos+=size)<length){size=encoded.charAt(pos);continue fork;}
break fork;default:decoded[count++]=chunk;if((pos+=size)<length){size=encoded.charAt(pos);continue fork;}
encoded="";length="".length();size=29;pos=-1;seed=102;part=0;}}
strings=decoded;}
private static char[] toKeyChars(String s){char[] ca=s.toCharArray();if(ca.length<2){ca[0]^=0xd2;}
return ca;}
private static String decode(int seed,char[] ca){int i=seed;for(int j=0;j<ca.length;j=j+1){char c=ca[j];int k=j%7;switch(k){case 0:c^=77;break;case 1:c^=44;break;case 2:c^=10;break;case 3:c^=7;break;case 4:c^=38;break;case 5:c^=201;break;default:c^=210;}
c^=i;ca[j]=c;}
String string=new String(ca);return string.intern();}
}
