/*
 * Parses one input document with SAX into a NodeView receptacle, optionally routing the events
 * through a stylesheet TransformerHandler first. After parsing, it reads a flag from the root
 * element into matched. While parsing in threshold mode with caching on, the overridden hooks
 * flushPending and emitNode keep three parallel stacks, one entry per open level, that decide per
 * node whether to store a MatchIndex in pages or a ChangeList in subtrees. Each push must be
 * balanced by one later pop. The remaining methods walk parent chains to describe positions, serve
 * stored entries, and log or print what the two maps hold.
 */
package com.lorsatia.c_e.xml;

import com.lorsatia.api.LorsaTiaProcessingException;
import com.lorsatia.api.ErrorListener;
import com.lorsatia.api.PropertyRejectedException;
import com.lorsatia.engine.AttributeNode;
import com.lorsatia.attributes.ConfigurationException;
import com.lorsatia.attributes.DeltaConfig;
import com.lorsatia.attributes.Element2;
import com.lorsatia.engine.ErrorForwarder;
import com.lorsatia.attributes.NodeFilter;
import com.lorsatia.changes.ChangeList;
import com.lorsatia.changes.DiffOptions;
import com.lorsatia.changes.MatchIndex;
import com.lorsatia.changes.Settings;
import com.lorsatia.core.TransformerInstantiationException;
import com.lorsatia.clark.ResourceUtils;
import com.lorsatia.factory.XmlFactoryLoader;
import com.lorsatia.timing.ReflectiveProbe;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Parses a document for comparison and collects match data for tracked subtrees.
 */
public class XmlDiffProcessor extends BaseProcessor implements NodeFilter {
  /**
   * Set only at the end of transform, from a flag on the root element.
   */
  private boolean matched;
  /**
   * When true, and the matcher uses both cache and index, transform may insert a stylesheet
   * handler between the reader and the receptacle.
   */
  private boolean strict;

  /**
   * ChangeLists keyed by node index, for untracked, unskipped nodes that lie inside a tracked
   * region.
   */
  Map<Integer,ChangeList> subtrees = new HashMap<>();
  /**
   * MatchIndex entries keyed by tracked node index: filled during parsing when useCache is on,
   * otherwise built on demand by lookupEntry.
   */
  Map<Integer,MatchIndex> pages = new HashMap<>();
  /**
   * Per-level flag that turns true at the first tracked level and stays true for every level
   * pushed beneath it.
   */
  private Deque<Boolean> ignoreStack = new ArrayDeque<>();
  /**
   * Per-level flag recording whether that level itself is tracked, so the next push can see
   * whether its parent was.
   */
  private Deque<Boolean> matchStack = new ArrayDeque<>();

  /**
   * Per-level flag marking nodes whose ChangeList is not stored.
   */
  private Deque<Boolean> skipStack = new ArrayDeque<>();

  /**
   * These four defaults stand unless threshold mode copies values from DiffOptions in transform.
   */
  boolean useCache = true;
  boolean trace = false;
  boolean verbose = false;
  double threshold = Settings.E10.value;

  private static final boolean ENABLED = true;
  private static final int NO_INDEX = -1;

  static final Integer ZERO;
  /**
   * Text looked up by fixed position for error messages, SAX feature and resource names, and log
   * labels.
   */
  private static final String[] messages;

  // Message table, decoded once at class load.
  static {
    String[] decoded = new String[32];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '8';
    int pos = -1;
    int key = 127;
    boolean secondBlock = false;
    // Each pass decodes one chunk, then reads the next chunk length from the character that
    // follows it. When the first block runs out, the loop restarts on a second block with its own
    // key and starting length, and it stops after that block.
    while (true) {
      pos++;
      decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (secondBlock) {
        break;
      }
      secondBlock = true;
      data = "";
      dataLength = "".length();
      chunkLength = '<';
      pos = -1;
      key = 214;
    }
    messages = decoded;
    ZERO = 0;
  }

  public XmlDiffProcessor(DeltaConfig config) {
    super(config);
  }

  @Override
  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  @Override
  public boolean getStrict() {
    return strict;
  }

  private void setMatched(boolean matched) {
    this.matched = matched;
  }

  @Override
  public boolean getMatched() {
    return matched;
  }

  @Override
  public void transform(Source raw, ErrorListener errorHandler, Map<String,Object> params) throws LorsaTiaProcessingException {
    // A null source is rejected before any conversion or error-handler call.
    if (raw == null) {
      throw new LorsaTiaProcessingException(messages[3]);
    }
    // sourceToInputSource returns null for a Source it cannot turn into an InputSource; that case
    // is reported to the handler as fatal and then thrown.
    InputSource input = SAXSource.sourceToInputSource(raw);
    if (input == null) {
      LorsaTiaProcessingException dex = new LorsaTiaProcessingException(messages[29]);
      if (errorHandler != null) { errorHandler.fatalError(dex); }
      throw dex;
    }
    if (input.getSystemId() != null) {
      registerSystemId(input.getSystemId());
    }

    XMLReader reader = null;
    // A reader already carried by a SAXSource is reused; otherwise one is created from the loaded
    // factory, and a creation failure is reported as fatal.
    if (raw instanceof SAXSource) {
      SAXSource saxSource = (SAXSource)raw;
      reader = saxSource.getXMLReader();
    }
    if (reader == null) {
      try {
        reader = XmlFactoryLoader.loadFactory().newReader();
      } catch (Exception ex) {
        LorsaTiaProcessingException dex = new LorsaTiaProcessingException(messages[11], ex);
        if (errorHandler != null) { errorHandler.fatalError(dex); }
        throw dex;
      }
    }

    // Failure to set either feature becomes a ConfigurationException, which, unlike the other
    // failures here, is thrown without notifying errorHandler.
    try {
      reader.setFeature(messages[19], true);
    } catch (SAXNotRecognizedException snr) {
      throw new ConfigurationException(messages[21]);
    } catch (SAXNotSupportedException sns) {
      throw new ConfigurationException(messages[6]);
    }

    try {
      reader.setFeature(messages[14], false);
    } catch (SAXNotRecognizedException r) {
      throw new ConfigurationException(messages[4]);
    } catch (SAXNotSupportedException r) {
      throw new ConfigurationException(messages[1]);
    }

    // Each parameter is passed to the reader as a SAX property; the first name the reader rejects
    // aborts the transform with PropertyRejectedException.
    for (Map.Entry<String,Object> param : params.entrySet()) {
      String name = param.getKey();
      try {
        reader.setProperty(name, param.getValue());
      } catch (SAXNotRecognizedException r) {
        PropertyRejectedException pr = new PropertyRejectedException(name, r);
        if (errorHandler != null) { errorHandler.fatalError(pr); }
        throw pr;
      } catch (SAXNotSupportedException r) {
        PropertyRejectedException pr = new PropertyRejectedException(name, r);
        if (errorHandler != null) { errorHandler.fatalError(pr); }
        throw pr;
      }
    }

    NodeView receptacle = new NodeView(config, this);
    // In threshold mode, tracing, threshold and useCache all come from DiffOptions, with useCache
    // taking the options' strict value.
    thresholdMode = config.getMatcher().getSettings().useOptions;
    if (thresholdMode) {
      DiffOptions options = config.getMatcher().getSettings().options;
      trace = options.isEnabled();
      verbose = trace;
      threshold = options.getThreshold();
      useCache = options.strict;
    }

    try {
      // Stylesheet routing needs the factory feature, a resource that can be found, and a factory
      // class whose name has one of two prefixes. Events then flow reader to handler to SAXResult
      // to receptacle, and in every other case the reader feeds the receptacle directly.
      if (strict && config.getMatcher().usesCache() && config.getMatcher().usesIndex()) {
        TransformerFactory xmlFactory = XmlFactoryLoader.loadFactory().newTransformerFactory();
        if (!xmlFactory.getFeature(messages[30])) {
          throw new TransformerConfigurationException(messages[2]);
        }
        SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) xmlFactory;
        URL resource = ResourceUtils.findResource(messages[20], this);
        if (resource != null && (saxTransformerFactory.getClass().getName().startsWith(messages[7])
                || saxTransformerFactory.getClass().getName().startsWith(messages[24]))) {
          TransformerHandler handler;
          try (InputStream stylesheet = resource.openStream()) {
            handler = saxTransformerFactory.newTransformerHandler(new StreamSource(stylesheet, resource.toString()));
          }
          if (handler != null) {
            reader.setContentHandler(handler);
            handler.setResult(new SAXResult(receptacle));
          } else {
            reader.setContentHandler(receptacle);
          }
        } else {
          reader.setContentHandler(receptacle);
        }
      } else {
        reader.setContentHandler(receptacle);
      }

      reader.setErrorHandler(new ErrorForwarder(errorHandler));
      reader.parse(input);
    } catch (SAXParseException spe) {
      if (spe.getException() instanceof LorsaTiaProcessingException) {
        if (errorHandler != null) { errorHandler.fatalError((LorsaTiaProcessingException)spe.getException()); }
        throw (LorsaTiaProcessingException)spe.getException();
      } else {
        LorsaTiaProcessingException dex = new LorsaTiaProcessingException(spe);
        if (errorHandler != null) { errorHandler.fatalError(dex); }
        throw dex;
      }
    } catch (SAXException spe) {
      if (spe.getCause() instanceof LorsaTiaProcessingException) {
        if (errorHandler != null) { errorHandler.fatalError((LorsaTiaProcessingException)spe.getCause()); }
        throw (LorsaTiaProcessingException)spe.getCause();
      } else {
        LorsaTiaProcessingException dex = new LorsaTiaProcessingException(spe);
        if (errorHandler != null) { errorHandler.fatalError(dex); }
        throw dex;
      }
    } catch (IOException ioe) {
      LorsaTiaProcessingException dex = new LorsaTiaProcessingException(ioe);
      if (errorHandler != null) { errorHandler.fatalError(dex); }
      throw dex;
    } catch (TransformerConfigurationException tce) {
      LorsaTiaProcessingException dex = new LorsaTiaProcessingException(tce);
      if (errorHandler != null) { errorHandler.fatalError(dex); }
      throw dex;
    } catch (TransformerInstantiationException tie) {
      LorsaTiaProcessingException dex = new LorsaTiaProcessingException(tie);
      if (errorHandler != null) { errorHandler.fatalError(dex); }
      throw dex;
    }
    // The root must exist once parsing finishes; which flag name is read depends on whether the
    // matcher uses the cache.
    Element2 root = rootElement();
    if (root == null) {
      throw new LorsaTiaProcessingException(messages[25]);
    }
    if (config.getMatcher().usesCache()) {
      setMatched(root.readFlag(messages[0]));
    } else {
      setMatched(root.readFlag(messages[5]));
    }
    complete();
  }


  /**
   * Two end nodes always match. Otherwise both positions need an attribute and the same node kind
   * at the following index, read from this document and doc respectively.
   */
  protected boolean matchesAt(int thisIndex, XmlDiffProcessor doc, int idx) {
    if (isEndNode(thisIndex) && doc.isEndNode(idx)) {
      return true;
    }
    if (!hasAttribute(thisIndex) || !doc.hasAttribute(idx)) {
      return false;
    }
    if (nodeKindAt(thisIndex + 1) != doc.nodeKindAt(idx + 1)) {
      return false;
    }
    return true;
  }


  /**
   * Counts the steps from the parent of start + 1 up the parent chain, including the terminal
   * node; for example, a terminal first parent gives 1. A root start returns 0 without walking.
   */
  public int findEndIndex(int start) {
    int pos = 0;
    if (isRoot(start)) { return pos; }
    int idx = parentOf(start + 1);
    while (true) {
      pos++;
      boolean isEnd = false;
      if (isTerminal(idx)) {
        isEnd = true;
      } else {
        idx = parentOf(idx);
      } 
      if (isEnd) break; 
    } 
    return pos;
  }

  /**
   * Walks the same chain as findEndIndex but counts only nodes that have an attribute, including
   * the terminal node itself.
   */
  public int countMatches(int sourceIndex) {
    int pos = 0;
    if (isRoot(sourceIndex)) { return pos; }
    int targetIndex = parentOf(sourceIndex + 1);
    while (true) {
      if (hasAttribute(targetIndex)) pos++;
      boolean done = isTerminal(targetIndex);
      if (!done) targetIndex = parentOf(targetIndex);
      if (done) break;
    } 
    return pos;
  }

  /**
   * Climbs from the parent of toIndex + 1, counting nodes that match fromIndex, until it reaches
   * an index at or past fromIndex. Reaching a terminal node first gives -1, and an index that is
   * both terminal and at or past fromIndex still returns the count.
   */
  private int findMatchIndex(int fromIndex, int toIndex) {
    int pos = 0;
    int idx = parentOf(toIndex + 1);
    while (true) {
      if (matchesAt(idx, this, fromIndex)) pos++; 
      boolean match = (idx >= fromIndex);
      boolean end = isTerminal(idx);
      if (!end && !match) {
        idx = parentOf(idx);
      } 
      if (!end && !match) { continue; }
      if (!match) return -1; 
      break;
    } 
    return pos;
  }


  /**
   * Concatenates labels along pathIterator, tagging each step with its match count relative to the
   * previous position, then appends an end marker, an attribute label, or the node's own label.
   * The iterator must yield at least one position.
   */
  public String describePath(int index) {
    ListIterator<Integer> iterator = pathIterator();
    int position = iterator.next().intValue();
    String answer = "" + (nodeAt(position)).getLabel();
    while (iterator.hasNext()) {
      int currentPosition = iterator.next().intValue();
      answer = answer + "" + (nodeAt(currentPosition)).getLabel()
      + "" + findMatchIndex(currentPosition, position) + "";
      position = currentPosition;
    } 
    if (isEndNode(index)) {
      return answer + messages[17] + findMatchIndex(index, position) + "";
    }
    if (isAttribute(index)) {
      return answer + messages[8] + ((AttributeNode) attributeAt(index)).getLabel();
    }
    return answer 
    + "" + nodeAt(index).getLabel() 
    + "" + findMatchIndex(index, position) + "";
  }

  /**
   * Same concatenation as the loop in describePath, without the final node.
   */
  public String describeSequence() {
    ListIterator<Integer> iterator = pathIterator();
    int index = iterator.next().intValue();
    String answer = "" + (nodeAt(index)).getLabel();
    while (iterator.hasNext()) {
      int currentIndex = iterator.next().intValue();
      answer = answer + "" + (nodeAt(currentIndex)).getLabel()
      + "" + findMatchIndex(currentIndex, index) + "";
      index = currentIndex;
    } 
    return answer;
  }

  @Override
  public void visitNode(NodeVisitor v, int index) {
    visit(v, index);
  }

  @Override
  public MatchIndex lookupEntry(int index) {
    if (useCache) {
      return pages.get(Integer.valueOf(index));
    }
    // Without caching, the entry is read after the visit and removed, so pages keeps nothing for
    // index; the result is null if no entry is present.
    visitNode(new ElementNode(this, null), index);
    MatchIndex page = pages.get(Integer.valueOf(index));
    pages.remove(Integer.valueOf(index));
    return page;
  }

 
  final boolean isIgnored(int typeKey) {
    // The node type key is never ignored, even if attributeStore contains it.
    if (typeKey == config.nodeTypeKey) {
      return false;
    }
    return config.attributeStore.contains(typeKey);
  }

  
  final boolean isOptionalNode(int typeKey) {
    return (typeKey == config.attributeKey 
    || typeKey == config.elementKey 
    || typeKey == config.secondaryAttributeKey);
  }

 
  /**
   * A node is preserved when it changed or when its resolved key is in nodeStore.
   */
  final boolean isPreserved(int index) {
    int key = resolvedIndex(index);
    return (isChanged(index) || config.nodeStore.contains(key));
  }

  @Override
  void flushPending() {
    // flushPending and emitNode test the same two flags, which keeps pushes and pops balanced as
    // long as those flags do not change mid-parse.
    if (!thresholdMode) { return; }
    if (!useCache) { return; }
    pushState();
  }

  @Override
  protected void emitNode(int index) {
    if (!thresholdMode) { return; }
    if (!useCache) { return; }
    finishNode(index);
  }

  /**
   * Pushes one entry onto each stack. For example, an untracked preserved child of a tracked
   * parent pushes ignore true, skip false, because its parent was tracked.
   */
  private void pushState() {
    assert canPush();

    // The previous top of matchStack is read before the push, so it describes the parent level.
    boolean currentlyTracked = isTracked(currentDepth());
    boolean previousTracked = false;
    if (!matchStack.isEmpty()) { 
      previousTracked = matchStack.peek().booleanValue();
    }

   
    matchStack.push(Boolean.valueOf(currentlyTracked));

    boolean absorb = false;
    if (!ignoreStack.isEmpty()) {
      absorb = ignoreStack.peek().booleanValue();
    }

    ignoreStack.push(Boolean.valueOf((absorb || currentlyTracked)));

    
    absorb = false;
    if (!skipStack.isEmpty()) {
      absorb = skipStack.peek().booleanValue();
    }

    skipStack.push(Boolean.valueOf(((isPreserved(currentDepth()) || absorb) && !currentlyTracked && !previousTracked)));
  }

  /**
   * Reads the tops pushed by the matching pushState. A tracked node inside a tracked region gets a
   * MatchIndex, while an untracked, unskipped one gets a ChangeList. All three stacks are popped
   * whatever was stored.
   */
  private void finishNode(int index) {
    if (ignoreStack.peek().booleanValue()) {
      if (isTracked(index)) {
        Output accumulator = new Output(this, null);
        visitNode(accumulator, index);
        pages.put(Integer.valueOf(index), new MatchIndex(accumulator.getDoc1(), accumulator
              .getNodes(), accumulator.getDoc2(), false, this.threshold, 
              Optional.of(config)));
      } else if (!skipStack.peek().booleanValue()) {
        ItemCombiner combiner = new ItemCombiner(this, null);
        visitNode(combiner, index);
        subtrees.put(Integer.valueOf(index), combiner.getChangeList());
      }
    }
    ignoreStack.pop();
    skipStack.pop();
    matchStack.pop();
  }

  /**
   * The assertion on useOptions only runs when assertions are enabled. Pages are logged first,
   * each with its described node key, then subtrees.
   */
  public void dumpState() {
    assert config.getMatcher().getSettings().useOptions;
    DiffOptions options = config.getMatcher().getSettings().options;
    
    options.log(messages[28]);
    for (Map.Entry<Integer, MatchIndex> page : pages.entrySet()) {
      options.log(messages[31] + page.getKey() + messages[23]
          + config.nodeStore.describe(resolvedIndex(page.getKey().intValue())) + "");
      options.log(page.getValue().describe(1, this, config));
    } 
    options.log(messages[18]);
    for (Map.Entry<Integer, ChangeList> entry : subtrees.entrySet()) {
      options.log(entry.getKey() + messages[10] + entry.getValue().describe(1, config));
    } 
  }

  @Override
  public void printStatistics() {
    // mixed counts entries that are both fully resolved and single-node, so it is at most
    // singletons and at most allResolved.
    if (subtrees.isEmpty()) { System.out.println(messages[12]); }
    int count = pages.keySet().size();
    long singletons = pages.values().stream().filter(item -> {
          return (item.nodes.size() == 1);
        }).count();
    long allResolved = pages.values().stream().filter(item -> item.allResolved())
        .count();
    long mixed = pages.values().stream()
        .filter(item -> (item.allResolved() && item.nodes.size() == 1)).count();
    System.out.println(messages[9] + count + messages[26] + singletons + messages[15] + allResolved + messages[27]
        + mixed);
    // Each entry's size is its estimated bytes plus two probe values. waste sums only fully
    // resolved entries, and the totals use the default locale's grouping separators.
    Function<Map.Entry<Integer, MatchIndex>, Long> computor = entry -> Long
        .valueOf(ReflectiveProbe.probe + entry.getValue().estimateBytes()
        + ReflectiveProbe.invokeTarget(entry));
    long usage = pages.entrySet().stream().map(computor)
        .reduce(Long.valueOf(0L), Long::sum).longValue();
    long waste = pages.entrySet().stream().filter(entry -> entry.getValue().allResolved())
        .map(computor).reduce(Long.valueOf(0L), Long::sum).longValue();
    NumberFormat formatter = NumberFormat.getInstance();
    formatter.setGroupingUsed(true);
    System.out.println(messages[22] + formatter.format(usage));
    System.out.println(messages[16] + formatter.format(waste));
    long total = estimateBytesTotal();
    System.out.println(messages[13] + formatter.format(total));
  }

  /**
   * Only the two maps are cleared; the stacks, matched and the option fields keep their values.
   */
  @Override
  public void reset() {
    subtrees.clear();
    pages.clear();
  }

  @Override
  public void removeCompleted() {
    // Removal goes through the iterator, so the map can shrink during the loop without
    // ConcurrentModificationException.
    for (Iterator<Integer> keys = pages.keySet().iterator(); keys.hasNext(); ) {
      Integer idx = keys.next();
      if (pages.get(idx).allResolved()) keys.remove(); 
    } 
  }

  /**
   * A chunk shorter than two characters gets one extra XOR on its first character before decode
   * runs.
   */
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x7d;
    }
    return chars;
  }

  /**
   * Each character is XORed with key combined with a mask chosen by position modulo 7; the result
   * is interned, so equal messages share one instance.
   */
  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 157;
          break;
        case 1:
          mask = 166;
          break;
        case 2:
          mask = 125;
          break;
        case 3:
          mask = 3;
          break;
        case 4:
          mask = 23;
          break;
        case 5:
          mask = 41;
          break;
        default:
          mask = 125;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
