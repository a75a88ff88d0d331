package com.lorsatia.attributes;

import com.lorsatia.api.LorsaTiaProcessingException;
import com.lorsatia.api.DifferingOrderedAttributesException;
import com.lorsatia.api.IncorrectPCDataCombineException;
import com.lorsatia.api.InvalidDeltaValueException;
import com.lorsatia.api.InvalidExchangeElementException;
import com.lorsatia.api.InvalidModifiedElementException;
import com.lorsatia.api.InvalidPCDataModifyElementException;
import com.lorsatia.api.MissingDeltaAttributeException;
import com.lorsatia.api.MissingPCDataCombineException;
import com.lorsatia.api.NonMatchingExchangeItemCombineException;
import com.lorsatia.api.UnchangedElementHasChildrenException;
import com.lorsatia.api.UnexpectedDeltaAttributeException;
import com.lorsatia.api.UnexpectedNewAttributesException;
import com.lorsatia.api.UnexpectedOldAttributesException;
import com.lorsatia.api.UnorderedModifiedContainsPCDATAException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class NodeMerger {

  private NodeMerger() { }

  static final int CHANGE_NONE = 0;
  static final int CHANGE_ADD = 1;
  static final int CHANGE_DELETE = 2;
  static final int CHANGE_MODIFY = 3;

  private static final String[] STRINGS;

  // Builds the masked string table from its packed form.
  static {
    String[] decoded = new String[48];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0002';
    int pos = -1;
    outer:
    while (true) {
      int key = 150;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int segment = -1;
      while (true) {
        String value = unmask(key, toChars(chunk));
        switch (segment) {
          case 0:
            decoded[count++] = value;
            if ((pos += chunkLength) < packedLength) {
              chunkLength = packed.charAt(pos);
              break;
            }
            break outer;
          default:
            decoded[count++] = value;
            if ((pos += chunkLength) < packedLength) {
              chunkLength = packed.charAt(pos);
              continue outer;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0005';
            pos = -1;
            break;
        }
        key = 55;
        pos++;
        chunk = packed.substring(pos, pos + chunkLength);
        segment = 0;
      }
    }
    STRINGS = decoded;
  }

  public static void combineExchange(DeltaConfig config, Element2 exchangeElement) throws LorsaTiaProcessingException {
    exchangeElement.open();
    if (exchangeElement.hasName(STRINGS[5], STRINGS[36])) {
      ElementMerger.processUnordered(config, exchangeElement);
    } else {
      CombineUtil.combineChildren(config, exchangeElement);
    }
    exchangeElement.close();
  }


  public static void combineModified(DeltaConfig config, Element2 modifiedElement) throws LorsaTiaProcessingException {
    modifiedElement.open();
    Attribute deltaAtt = modifiedElement.getAttribute(STRINGS[45]);
    if (deltaAtt != null) {
      String swap  = deltaAtt.getValue();
      if (swap.equals(STRINGS[18])) {
        boolean ignoreChildren = false;
        int kind = modifiedElement.getKindCount();
        if (kind == 1) {
          ignoreChildren = true;
        } else if (kind == 2) {
          ignoreChildren = modifiedElement.hasAttribute(STRINGS[24]) || modifiedElement.hasAttribute(STRINGS[19]);
        } else if (kind == 3) {
          ignoreChildren = modifiedElement.hasAttribute(STRINGS[24]) && modifiedElement.hasAttribute(STRINGS[19]);
        }

        if (!(ignoreChildren && modifiedElement.getChildCount() == 0)) {
          UnchangedElementHasChildrenException e = new UnchangedElementHasChildrenException(modifiedElement.getXPath());
          config.errorListener.fatalError(e);
          throw e;
        }
      } else if ((swap.equals(STRINGS[21])) || (swap.equals(STRINGS[43]))) {
        if ((modifiedElement.getChildCount() == 0) && !modifiedElement.hasAttribute(STRINGS[25]) && !modifiedElement.hasAttribute(STRINGS[2])) {
          InvalidModifiedElementException e = new InvalidModifiedElementException(swap.equals(STRINGS[43]), modifiedElement.getXPath());
          config.errorListener.fatalError(e);
          throw e;
        }
        if (modifiedElement.hasAttribute(STRINGS[25])) {
          AttributeCombiner.validateAttributeFormat(config, modifiedElement.getAttribute(STRINGS[25]));
        }
        if (modifiedElement.hasAttribute(STRINGS[2])) {
          AttributeCombiner.validateAttributeFormat(config, modifiedElement.getAttribute(STRINGS[2]));
        }
        for (ElementNode node : modifiedElement.getContent()) {
          if (node.isElement()) {
            combineModified(config, (Element2) node);
          } else if (swap.equals(STRINGS[43]) && !((TextNode) node).getText().trim().equals("")) {
            UnorderedModifiedContainsPCDATAException e = new UnorderedModifiedContainsPCDATAException(modifiedElement.getXPath());
            config.errorListener.fatalError(e);
            throw e;
          }
        }
      } else if (swap.equals(STRINGS[20]) || swap.equals(STRINGS[38])) {
        if (modifiedElement.hasAttribute(STRINGS[2])) {
          UnexpectedOldAttributesException e = new UnexpectedOldAttributesException(modifiedElement.getXPath());
          config.errorListener.fatalError(e);
          throw e;
        }
        if (modifiedElement.hasAttribute(STRINGS[25])) {
          UnexpectedNewAttributesException e = new UnexpectedNewAttributesException(modifiedElement.getXPath());
          config.errorListener.fatalError(e);
          throw e;
        }
        for (Element2 childElement : modifiedElement.getChildren()) {
          verifyNoDeltaAttributes(config, childElement);
        }
      } else {
        InvalidDeltaValueException e = new InvalidDeltaValueException(modifiedElement.getXPath(), swap);
        config.errorListener.fatalError(e);
        throw e;
      }
    } else {
      if (modifiedElement.getName().equals(STRINGS[1])) {
        validatePCDataModifyElement(config, modifiedElement);
      } else {
        if (modifiedElement.getName().equals(STRINGS[14])) {
          validateExchangeElement(config, modifiedElement);
        } else {
          MissingDeltaAttributeException e = new MissingDeltaAttributeException(modifiedElement.getXPath());
          config.errorListener.fatalError(e);
          throw e;
        }
      }
    }
    modifiedElement.close();
  }

  public static void combineEmpty(DeltaConfig config, Element2 modifiedElement) throws LorsaTiaProcessingException {
  }


  private static void verifyNoDeltaAttributes(DeltaConfig config, Element2 element) throws LorsaTiaProcessingException {
    element.open();
    if (element.hasAttribute(STRINGS[45])) {
      UnexpectedDeltaAttributeException e = new UnexpectedDeltaAttributeException(element.getXPath());
      config.errorListener.fatalError(e);
      throw e;
    }
    for (Element2 child : element.getChildren()) {
      verifyNoDeltaAttributes(config, child);
    }
    element.close();
  }

  private static void validateExchangeElement(DeltaConfig config, Element2 exchangeElement) throws LorsaTiaProcessingException {
    boolean ok = (exchangeElement.getChildCount() == 2);
    if (ok) {
      List<Element2> children = exchangeElement.getChildren();
      ok = (children.size() == 2);
      if (ok) {
        ok = matchesElement(children.get(0), STRINGS[17], false, false);
        if (ok) {
          ok = matchesElement(children.get(1), STRINGS[11], false, false);
        }
      }
    }
    if (!ok) {
      InvalidExchangeElementException e = new InvalidExchangeElementException(exchangeElement.getXPath());
      config.errorListener.fatalError(e);
      throw e;
    }
  }



  private static void validatePCDataModifyElement(DeltaConfig config, Element2 pcdataModifyElement) throws LorsaTiaProcessingException {
    boolean ok =  (pcdataModifyElement.getChildCount() == 2);
    if (ok) {
      List<Element2> children = pcdataModifyElement.getChildren();
      ok = (children.size() == 2);
      if (ok) {
        ok = matchesElement(children.get(0), STRINGS[37], true, true);
        if (ok) {
          ok = matchesElement(children.get(1), STRINGS[12], true, true);
        }
      }
    }
    if (!ok) {
      InvalidPCDataModifyElementException e = new InvalidPCDataModifyElementException(pcdataModifyElement.getXPath());
      config.errorListener.fatalError(e);
      throw e;
    }
  }

  private static boolean matchesElement(Element2 element, String name, boolean mustHaveText, boolean emptyTextOk) {
    List<ElementNode> children = element.getContent();
    boolean ok = element.getName().equals(name);
    if (ok) {
      ok = (element.getAttributes().size() == 0);
      if (ok && (children.size() == 0)) {
        return emptyTextOk;
      } else {
        if (ok) {
          ok = (children.size()  == 1);
          if (ok) {
            if (mustHaveText) {
              ok = children.get(0).isText();
            }
          }
        }
      }
    }
    return ok;
  }

  public static boolean itemsMatch(boolean ignoreMoves, boolean checkValues, boolean treatInsertModifyAsModify, ElementNode argLeft, ElementNode argRight, ProgressMonitor progressMonitor) {
    if (progressMonitor != null) {
      progressMonitor.step();
    }
    if (!argLeft.sameKind(argRight)) {
      return false;
    }
    if (argLeft.isText()) {
      return argLeft.equals(argRight);
    }
      Element2 left = (Element2)argLeft;
      Element2 right = (Element2)argRight;
    if (left.hasName(STRINGS[5], STRINGS[36]) && right.hasName(STRINGS[5], STRINGS[36])) {
      return ElementMerger.childrenMatch(ignoreMoves, checkValues, treatInsertModifyAsModify, left, right, progressMonitor);
    }
    return CombineUtil.nodesMatch(ignoreMoves, checkValues, treatInsertModifyAsModify, left, right, progressMonitor);
  }

  public static void combineElements(DeltaConfig config, Element2 left, Element2 right, ChangeListener target, ProgressMonitor progressMonitor)   throws LorsaTiaProcessingException  {
    if (progressMonitor != null) {
      progressMonitor.step();
    }
    left.open();
    right.open();
    boolean leftFrag = left.hasName(STRINGS[5], STRINGS[36]);
    boolean rightFrag = right.hasName(STRINGS[5], STRINGS[36]);
    if (leftFrag && rightFrag)  {
      ElementMerger.diffElements(config, left, right, target, progressMonitor);
    } else  {
      if (leftFrag || rightFrag)  {
        config.errorListener.warning(new DifferingOrderedAttributesException(left, right));
      }
      CombineUtil.combineNodes(config, left, right, target, progressMonitor);
    }
    left.close();
    right.close();
  }

  public static boolean isChildEmpty(Element2 exchangeElement, boolean leftIsFirst) {
    List<Element2> children = exchangeElement.getChildren();
    Element2 childElem = null;
    if (leftIsFirst) {
      childElem = children.get(0);
    } else {
      childElem = children.get(1);
    }
    return childElem.getChildCount() == 0;
  }

  public static boolean hasEmptyText(Element2 exchange, boolean left_is_first) {
    String value = exchange.getAttribute(STRINGS[31]).getValue();
    if (left_is_first) {
      return value.equals("");
    } else {
      return value.equals("");
    }
  }

  public static void emitFirstChildText(Element2 exchange, boolean rightFirst, ChangeListener listener) throws LorsaTiaProcessingException {
    List<Element2> children = exchange.getChildren();
    Element2 child = null;
    if (rightFirst) {
      child = children.get(1);
    } else {
      child = children.get(0);
    }
    TextNode textNode = (TextNode) child.getContent().get(0);
    listener.onText(textNode);
  }

  public static void emitTextByValue(Element2 exchange, boolean rightFirst, ChangeListener listener) throws LorsaTiaProcessingException {
    List<Element2> children = exchange.getChildren();
    Element2 child = null;
    String value = exchange.getAttribute(STRINGS[31]).getValue();
    if (value.equals(STRINGS[15])) {
      for (Element2 item : children) {
        String vItem = item.getAttribute(STRINGS[31]).getValue();
        if (vItem.equals(rightFirst ? "" : "")) {
          TextNode textNode = (TextNode) item.getContent().get(0);
          listener.onText(textNode);
        }
      }
    } else if (value.equals("") || value.equals("")){
      child = children.get(0);
      listener.onText((TextNode) child.getContent().get(0));
    } else {
      System.out.println(STRINGS[13]);
    }
  }

  public static void combineExchangeItem(DeltaConfig config, ElementNode original, Element2 exchangeElement, boolean rightIsFirst, ChangeListener listener) throws LorsaTiaProcessingException {
    exchangeElement.open();
    List<Element2> children = exchangeElement.getChildren();
    ElementNode oldVal = null;
    ElementNode newVal = null;
    if (rightIsFirst) {
      oldVal = (children.get(0).getContent().get(0));
      newVal = (children.get(1).getContent().get(0));
    } else {
      oldVal = (children.get(1).getContent().get(0));
      newVal = (children.get(0).getContent().get(0));
    }
    if (!itemsMatch(false, false, true, original, oldVal, null)) {
      Element2 errorReportingNode = null;
      if (rightIsFirst) {
        errorReportingNode = children.get(0);
      } else {
        errorReportingNode = children.get(1);
      }
      errorReportingNode.open();
      NonMatchingExchangeItemCombineException e = new NonMatchingExchangeItemCombineException(original, oldVal);
      config.errorListener.fatalError(e);
      throw e;
    } else {
      listener.onItem(CHANGE_ADD, newVal);
    }
    exchangeElement.close();
  }

  public static void combinePCDataItem(DeltaConfig config, ElementNode original, Element2 pcDataElement, boolean rightIsFirst, ChangeListener listener) throws LorsaTiaProcessingException {
    pcDataElement.open();
    List<Element2> children = pcDataElement.getChildren();
    Element2 oldElem = null;
    Element2 newElem = null;
    if (rightIsFirst) {
      oldElem = children.get(0);
      newElem = children.get(1);
    } else {
      oldElem = children.get(1);
      newElem = children.get(0);
    }
    if (!original.isText()) {
      MissingPCDataCombineException e = new MissingPCDataCombineException(original, oldElem);
      config.errorListener.fatalError(e);
      throw e;
    }
    TextNode originalText = (TextNode)original;
    if (oldElem.getChildCount() != 0 && !originalText.equals((TextNode) oldElem.getContent().get(0))) {
      IncorrectPCDataCombineException e = new IncorrectPCDataCombineException(original, oldElem);
      config.errorListener.fatalError(e);
      throw e;
    }
    if (newElem.getChildCount() != 0) {
      TextNode newTextNode = (TextNode) newElem.getContent().get(0);
      listener.onText(newTextNode);
    }
    pcDataElement.close();
  }

  public static void combinePCDataPair(DeltaConfig config, ElementNode original, Element2 pcDataPairElement, boolean rightIsFirst, ChangeListener listener) throws LorsaTiaProcessingException {
    pcDataPairElement.open();
    Element2 newElem = null;
    Element2 oldElem = null;
    for (Element2 item :pcDataPairElement.getChildren()) {
      String type = item.getAttribute(STRINGS[31]).getValue();
      if (type.equals(rightIsFirst ? "" : "")) {
        oldElem = item;
      } else if (type.equals(rightIsFirst ? "" : "")) {
        newElem = item;
      }
    }
    if (!original.isText()) {
      MissingPCDataCombineException e = new MissingPCDataCombineException(original, oldElem);
      config.errorListener.fatalError(e);
      throw e;
    }
    TextNode originalText = (TextNode)original;
    if ((oldElem != null) && ((oldElem.getChildCount()) != 0)) {
      TextNode modifyText = (TextNode)(oldElem.getContent().get(0));
      if (!originalText.equals(modifyText)) {
        IncorrectPCDataCombineException e = new IncorrectPCDataCombineException(original, oldElem);
        config.errorListener.fatalError(e);
        throw e;
      }
    }
    if ((newElem != null) && ((newElem.getChildCount()) != 0)) {
      TextNode newTextNode = (TextNode) (newElem.getContent().get(0));
      listener.onText(newTextNode);
    }
    pcDataPairElement.close();
  }

  public static void combineAligned(DeltaConfig config, NodeRange left, NodeRange right, Element2 leftParent, Element2 rightParent, Set<PairKey> uniqueMatches, ChangeListener listener, ProgressMonitor progressMonitor) throws LorsaTiaProcessingException {
    if (progressMonitor != null) {
      progressMonitor.step();
    }
    NodeRange leftChildren = null;
    NodeRange rightChildren = null;
    boolean ignoreLeft = config.getMatcher().isIgnoreLeft();
    boolean ignoreRight = config.getMatcher().isIgnoreRight();
    boolean sensitive = ignoreLeft || ignoreRight;
    boolean useChildren = config.getMatcher().usesChildRanges();
    boolean boundaryCheck = config.getMatcher().isBoundaryCheck();
    boolean collectMatches = config.getMatcher().isCollectMatches();

    boolean verbose_logging = Boolean.getBoolean(STRINGS[10]);
    boolean show_all_matches = Boolean.getBoolean(STRINGS[29]);

    if (verbose_logging) {
      System.out.println(STRINGS[7] + leftParent.getXPath() + " " + left.getStart() + STRINGS[42] + (left.getStart()+left.getLength()-1) + STRINGS[46] + rightParent.getXPath() + " " + right.getStart() + STRINGS[42] + (right.getStart()+right.getLength()-1));
    }

    // keys are only used when both parents carry them
    boolean useIDs = false;
    if (sensitive) {
      boolean keyed = config.getMatcher().isKeyedMatching();
      useIDs = (leftParent.hasKeys(keyed) && rightParent.hasKeys(keyed));
    }
    if (useChildren) {
      leftChildren = left.getChildRange();
      rightChildren = right.getChildRange();
    }

    if (uniqueMatches == null && useIDs && (left.getLength() > 1 || right.getLength() > 1)) {
    	if (leftParent.isMixed() || rightParent.isMixed()) {
    		//we operate on the segment level instead of individual nodes
    		SegmentView leftSegment = new SegmentView(leftParent, ignoreLeft, ignoreRight);
    		SegmentView rightSegment = new SegmentView(rightParent, ignoreLeft, ignoreRight);
    		if (verbose_logging) {
    			System.out.println(STRINGS[33] + leftParent.describe(leftParent) + STRINGS[46] + rightParent.describe(rightParent));
    			System.out.println(STRINGS[41] + leftSegment.getSegmentCount() + STRINGS[0] + rightSegment.getSegmentCount());
    		}
    		if (show_all_matches) {
    			System.out.println(STRINGS[16] + leftSegment.describe() + STRINGS[47] + rightSegment.describe());
    		}
    		if (collectMatches) {
    			uniqueMatches = new HashSet<PairKey>();
    		    collectMatchesRecursive(leftSegment, rightSegment, uniqueMatches, config);
    			if (verbose_logging) {
    				System.out.println(STRINGS[40] + uniqueMatches.size());
    			}
    		} else {
    			Map<PairKey, Integer> matches = new HashMap<PairKey, Integer>();
 				countMatches(leftSegment, rightSegment, matches, config);
 				uniqueMatches = uniqueMatches(matches);
   				if (verbose_logging) {
   					System.out.println(STRINGS[26] + matches.size());
   					System.out.println(STRINGS[9] + uniqueMatches.size());
    			}
  		}
    	}
    }

    int leftStart =  left.getStart();
    int rightStart = right.getStart();
    int leftChildStart = useChildren ? leftChildren.getStart() : -1;
    int rightChildStart = useChildren ? rightChildren.getStart() : -1;
    int leftSize = left.getSize();
    int rightSize = right.getSize();
    boolean childrenOnly = false;
    StyleDocument match = null;
    MatchOptions options = null;

    if (left.isFlat() && right.isFlat()) {
    	match = findLongestMatch(left, leftStart, right, rightStart, new SimpleMatchOptions(), new StyleDocument(0, leftStart, rightStart, 0), config);
    	if (useChildren) {
    		StyleDocument temp = findLongestMatch(leftChildren, leftChildStart, rightChildren, rightChildStart, new SimpleMatchOptions(), new StyleDocument(0, leftChildStart, rightChildStart, 0), config);
    		if (temp != null && match != null && temp.getLength() > match.getLength()) {
    			match.setLeftEnd(leftSize - temp.getLeftEnd());
    			match.setRightEnd(rightSize - temp.getRightEnd());
    			match.setLength(temp.getLength());
    		}
    	}
    	options = new SimpleMatchOptions();
        if (verbose_logging) {
        	System.out.print(STRINGS[23] + match.getLength() + "\n");
        	if (match.getLength() > 0){
        		System.out.println(STRINGS[30] + match.getLeftStart() + STRINGS[42] + (match.getLeftEnd()-1) + STRINGS[6] + match.getRightStart() + STRINGS[42] + (match.getRightEnd()-1));
        		for (int i = 0; i < match.getLength(); i++) {
        			ElementNode leftNode = left.getNode(match.getLeftStart()+i);
        			ElementNode rightNode = right.getNode(match.getRightStart()+i);
        			System.out.println(STRINGS[27] + leftNode.describe(leftNode) + (leftNode.isText() ? "" + leftNode.toString() + "" : "" ) + STRINGS[44] + rightNode.describe(rightNode) + (rightNode.isText() ? "" + rightNode.toString() + "" : ""));
        		}
        	}
        }
    }

    if ((match == null || match.getLength() == 0) && useIDs && (left.getLength() > 1 || right.getLength() > 1) && (leftParent.isMixed() || rightParent.isMixed())) {
      if (verbose_logging) {
        System.out.println(STRINGS[32]);
      }
      childrenOnly = false;
      match = findLongestMatch(left, leftStart, right, rightStart, new TextMatchOptions(uniqueMatches), new StyleDocument(0, leftStart, rightStart, 0), config);
      if (useChildren) {
    	  StyleDocument temp = findLongestMatch(leftChildren, leftChildStart, rightChildren, rightChildStart, new TextMatchOptions(uniqueMatches), new StyleDocument(0, leftChildStart, rightChildStart, 0), config);
    	  if (temp != null && match != null && temp.getLength() > match.getLength()) {
    		  match.setLeftEnd(leftSize - temp.getLeftEnd());
    		  match.setRightEnd(rightSize - temp.getRightEnd());
    		  match.setLength(temp.getLength());
    	  }
      }
      options = new TextMatchOptions(uniqueMatches);
      if (verbose_logging) {
    	  System.out.print(STRINGS[35] + match.getLength() + "\n");
    	  if (match.getLength() > 0){
    		  System.out.println(STRINGS[30] + match.getLeftStart() + STRINGS[42] + (match.getLeftEnd()-1) + STRINGS[6] + match.getRightStart() + STRINGS[42] + (match.getRightEnd()-1));
    		  for (int i = 0; i < match.getLength(); i++) {
    			  ElementNode leftNode = left.getNode(match.getLeftStart()+i);
    			  ElementNode rightNode = right.getNode(match.getRightStart()+i);
    			  System.out.println(STRINGS[27] + leftNode.describe(leftNode) + (leftNode.isText() ? "" + leftNode.toString() + "" : "" ) + STRINGS[44] + rightNode.describe(rightNode) + (rightNode.isText() ? "" + rightNode.toString() + "" : ""));
    		  }
    	  }
      }
    }
    if (match == null || match.getLength() == 0) {
      childrenOnly = false;
      match = findLongestMatch(left, leftStart, right, rightStart, new PlainMatchOptions(), new StyleDocument(0, leftStart, rightStart, 0), config);
      if (useChildren) {
    	  StyleDocument temp = findLongestMatch(leftChildren, leftChildStart, rightChildren, rightChildStart, new PlainMatchOptions(), new StyleDocument(0, leftChildStart, rightChildStart, 0), config);
    	  if (temp != null && match != null && temp.getLength() > match.getLength()) {
    		  match.setLeftEnd(leftSize - temp.getLeftEnd());
    		  match.setRightEnd(rightSize - temp.getRightEnd());
    		  match.setLength(temp.getLength());
    	  }
      }
      options = new PlainMatchOptions();
      if (verbose_logging) {
    	  System.out.print(STRINGS[8] + match.getLength() + "\n");
    	  if (match.getLength() > 0){
    		  System.out.println(STRINGS[30] + match.getLeftStart() + STRINGS[42] + (match.getLeftEnd()-1) + STRINGS[6] + match.getRightStart() + STRINGS[42] + (match.getRightEnd()-1));
    		  for (int i = 0; i < match.getLength(); i++) {
    			  ElementNode leftNode = left.getNode(match.getLeftStart()+i);
    			  ElementNode rightNode = right.getNode(match.getRightStart()+i);
    			  System.out.println(STRINGS[27] + leftNode.describe(leftNode) + (leftNode.isText() ? "" + leftNode.toString() + "" : "" ) + STRINGS[44] + rightNode.describe(rightNode) + (rightNode.isText() ? "" + rightNode.toString() + "" : ""));
    		  }
    	  }
      }
    }
    if (match == null || match.getLength() == 0) {
      childrenOnly = false;
      match = findLongestMatch(left, leftStart, right, rightStart, new DefaultNodeComparator(config), new StyleDocument(0, leftStart, rightStart, 0), config);
      if (useChildren) {
    	  StyleDocument temp = findLongestMatch(leftChildren, leftChildStart, rightChildren, rightChildStart, new DefaultNodeComparator(config), new StyleDocument(0, leftChildStart, rightChildStart, 0), config);
    	  if (temp != null && match != null && temp.getLength() > match.getLength()) {
    		  match.setLeftEnd(leftSize - temp.getLeftEnd());
    		  match.setRightEnd(rightSize - temp.getRightEnd());
    		  match.setLength(temp.getLength());
    	  }
      }
      options = new DefaultNodeComparator(config);
      if (verbose_logging) {
    	  System.out.print(STRINGS[22] + match.getLength() + "\n");
    	  if (match.getLength() > 0){
    		  System.out.println(STRINGS[30] + match.getLeftStart() + STRINGS[42] + (match.getLeftEnd()-1) + STRINGS[6] + match.getRightStart() + STRINGS[42] + (match.getRightEnd()-1));
    		  for (int i = 0; i < match.getLength(); i++) {
    			  ElementNode leftNode = left.getNode(match.getLeftStart()+i);
    			  ElementNode rightNode = right.getNode(match.getRightStart()+i);
    			  System.out.println(STRINGS[27] + leftNode.describe(leftNode) + (leftNode.isText() ? "" + leftNode.toString() + "" : "" ) + STRINGS[44] + rightNode.describe(rightNode) + (rightNode.isText() ? "" + rightNode.toString() + "" : ""));
    		  }
    	  }
      }
    }


    if (boundaryCheck) {
      boolean leftStartMatch = (match.getLeftStart() == left.getStart());
      boolean rightStartMatch = (match.getRightStart() == right.getStart());
      boolean adjacentMatch =  !leftStartMatch && !rightStartMatch && options.matches(left.getNode(match.getLeftStart()-1), right.getNode(match.getRightStart()-1));
      // grow the match backwards while the preceding nodes still match
      while ((!leftStartMatch) && (!rightStartMatch) && adjacentMatch) {
        match.setLeftStart(match.getLeftStart()-1);
        match.setRightStart(match.getRightStart()-1);
        match.setLength(match.getLength()+1);

        leftStartMatch = (match.getLeftStart() == left.getStart());
        rightStartMatch = (match.getRightStart() == right.getStart());
        adjacentMatch =  !leftStartMatch && !rightStartMatch && options.matches(left.getNode(match.getLeftStart()-1), right.getNode(match.getRightStart()-1));
      }
    }



    int count;
    if (match.getLength() == 0) {
      if (left.getLength() > right.getLength()) {
        count = right.getLength();
      } else {
        count = left.getLength();
      }
      for (int j = 0; j < count; j++) {
        CombineUtil.combineItems(config, left.getNode(j+left.getStart()), right.getNode(j+right.getStart()), listener , progressMonitor);
      }
      if (count < left.getLength()) {
        for (int k= count; k< left.getLength(); k++) {
          emitItem(0, left.getNode(k+left.getStart()), listener, CHANGE_DELETE);
        }
      }
      if (count < right.getLength()) {
        for (int k= count; k< right.getLength(); k++) {
          emitItem(1, right.getNode(k+right.getStart()), listener, CHANGE_ADD);
        }
      }
    } else {
    	int leftSoFar = match.getLeftStart() - left.getStart();
    	int rightSoFar = match.getRightStart() - right.getStart();
    	if (leftSoFar > 0 || rightSoFar > 0) {
    		if (leftSoFar > 0 && rightSoFar > 0) {
    			SubNodeList unmatchedLeft = new SubNodeList(left, left.getStart(), leftSoFar);
    			SubNodeList unmatchedRight = new SubNodeList(right, right.getStart(), rightSoFar);
    			combineAligned(config, unmatchedLeft, unmatchedRight, leftParent, rightParent, uniqueMatches, listener, progressMonitor);
    		} else if (leftSoFar > 0) {
    			for (int j = 0; j < leftSoFar; j++) {
    				emitItem(0, left.getNode(j+left.getStart()), listener, CHANGE_DELETE);
    			}
    		} else {
    			for (int j = 0; j < rightSoFar; j++) {
    				emitItem(1, right.getNode(j+right.getStart()), listener, CHANGE_ADD);
    			}
    		}
    	}
    	if (childrenOnly) {
    		for (int m = 0; m < match.getLength(); m++) {
    			ElementNode leftNode = left.getNode(match.getLeftStart()+m);
    			ElementNode rightNode = right.getNode(match.getRightStart()+m);
    			if (config.getMatcher().isPartialAllowed()) {
    				emitItem(0, leftNode, listener, CHANGE_NONE);
    			} else {
    				emitItem(1, rightNode, listener, CHANGE_NONE);
    			}
    		}
    	} else {
    		for (int m = 0; m < match.getLength(); m++) {
    			ElementNode leftNode = left.getNode(match.getLeftStart()+m);
    			ElementNode rightNode = right.getNode(match.getRightStart()+m);
    			if (itemsMatch(false, false, false, leftNode, rightNode, progressMonitor)) {
    				if (config.getMatcher().isPartialAllowed()) {
    					emitItem(0, leftNode, listener, CHANGE_NONE);
    				} else {
    					emitItem(1, rightNode, listener, CHANGE_NONE);
    				}
    			} else {
    				CombineUtil.combineItems(config, left.getNode(match.getLeftStart()+m), right.getNode(match.getRightStart()+m), listener, progressMonitor);
    			}
    		}
    	}
    	leftSoFar = left.getEnd() - match.getLeftEnd();
    	rightSoFar = right.getEnd() - match.getRightEnd();
    	if (leftSoFar > 0 || rightSoFar > 0) {
    		int endLeftMatch = match.getLeftEnd();
    		int endRightMatch = match.getRightEnd();
    		if (leftSoFar > 0 && rightSoFar > 0) {
    			SubNodeList unmatchedLeft = new SubNodeList(left, endLeftMatch, leftSoFar);
    			SubNodeList unmatchedRight = new SubNodeList(right, endRightMatch, rightSoFar);
    			combineAligned(config, unmatchedLeft, unmatchedRight, leftParent, rightParent, uniqueMatches, listener, progressMonitor);
    		} else if (leftSoFar > 0) {
    			for (int j = 0; j < leftSoFar; j++) {
    				emitItem(0, left.getNode(j+endLeftMatch), listener, CHANGE_DELETE);
    			}
    		} else {
    			for (int j = 0; j < rightSoFar; j++) {
    				emitItem(1, right.getNode(j+endRightMatch), listener, CHANGE_ADD);
    			}
    		}
    	}
    }
  }

  /**
   * Recursively collects the best-ranked match, then the matches before and after it.
   */
  private static void collectMatchesRecursive(SegmentView leftSegment, SegmentView rightSegment, Set<PairKey> uniqueMatches, DeltaConfig config) {
	  if (uniqueMatches == null)
		  uniqueMatches = new HashSet<PairKey>();
	  Map<PairKey, Integer> matches = new HashMap<PairKey, Integer>();
	  countMatches(leftSegment, rightSegment, matches, config);
	  PairKey match = selectBestMatch(matches);
	  if (match != null) {
		  	uniqueMatches.add(match);
		  	SegmentView leftPrefix = leftSegment.sliceTo(match.getLeft());
		  	SegmentView rightPrefix = rightSegment.sliceTo(match.getRight());
		  	SegmentView leftSuffix = leftSegment.sliceFrom(match.getLeft());
		  	SegmentView rightSuffix = rightSegment.sliceFrom(match.getRight());
	  		if (leftPrefix != null && rightPrefix != null)
			  collectMatchesRecursive(leftPrefix, rightPrefix, uniqueMatches, config);
		  	if (leftSuffix != null && rightSuffix != null)
		  		collectMatchesRecursive(leftSuffix,rightSuffix, uniqueMatches, config);
	  }
  }

  private static void countMatches(SegmentView leftSegment, SegmentView rightSegment, Map<PairKey, Integer> matches, DeltaConfig config) {
	  boolean verbose_logging = Boolean.getBoolean(STRINGS[29]);
	  int left_so_far = leftSegment.getStart();
	  int right_so_far = rightSegment.getStart();
	  StyleDocument match = findLongestMatch(leftSegment, left_so_far, rightSegment, right_so_far, null, new StyleDocument(0, left_so_far, right_so_far, 0), config);
	  if (match.getLength() == 0)
		  return; // all subsequent matches will have length zero
	  int leftStart = match.getLeftStart();
	  int rightStart= match.getRightStart();
	  if (verbose_logging)
		 System.out.println(STRINGS[28] + leftStart + STRINGS[3] + rightStart + STRINGS[4] + match.getLength());
	  for (int i = 0; i < match.getLength(); i++) {
		  if(leftSegment.getKind(leftStart + i) == SegmentView.INSERTED) {
			  Element2 lNode = (Element2) leftSegment.getNode(leftStart + i);
			  Element2 rNode = (Element2) rightSegment.getNode(rightStart + i);
			  PairKey pair = new PairKey(lNode, rNode);
			  if (matches.containsKey(pair)) {
				  int count = matches.get(pair).intValue();
				  matches.put(pair,new Integer(++count));
			  } else {
				  matches.put(pair,new Integer(1));
			  }
		  }
		}
	  int i = match.getLeftStart() - leftSegment.getStart();
	  int j = match.getRightStart() - rightSegment.getStart();
	  if (i > 0 && j > 0) {
		  SegmentView leftPrefix = new SegmentView(leftSegment.getStart(), i, leftSegment);
		  SegmentView rightPrefix = new SegmentView(rightSegment.getStart(), j, rightSegment);
		  countMatches(leftPrefix, rightPrefix, matches, config);
	  }
	  i = leftSegment.getEnd() - match.getLeftEnd();
	  j = rightSegment.getEnd() - match.getRightEnd();
	  if (i > 0 && j > 0) {
		  SegmentView leftSuffix = new SegmentView(match.getLeftEnd(), i, leftSegment);
		  SegmentView rightSuffix = new SegmentView(match.getRightEnd(), j, rightSegment);
		  countMatches(leftSuffix,rightSuffix, matches, config);
	  }
  }

  private static Set<PairKey> uniqueMatches(Map<PairKey, Integer> matches) {
	  boolean verbose_logging = Boolean.getBoolean(STRINGS[29]);
	  if (verbose_logging)
		  System.out.println(STRINGS[34] + matches);
	  SortedSet<PairKey> matchesByCount = new TreeSet<PairKey>();
	  Set<PairKey> uniqueMatches = new HashSet<PairKey>();
	  Iterator<PairKey> itr = matches.keySet().iterator();
	  while (itr.hasNext()) {
		  PairKey match = itr.next();
		  match.setRank(matches.get(match).intValue());
		  matchesByCount.add(match);
	  }
	  Set<Element2> leftUniqueMatches = new HashSet<Element2>();
	  Set<Element2> rightUniqueMatches = new HashSet<Element2>();
	  itr = matchesByCount.iterator();
	  while (itr.hasNext()) {
		  PairKey match = itr.next();
		  if (leftUniqueMatches.contains(match.getLeft()) || rightUniqueMatches.contains(match.getRight()))
			  continue;
		  leftUniqueMatches.add(match.getLeft());
		  rightUniqueMatches.add(match.getRight());
		  uniqueMatches.add(match);
	  }
	  if (verbose_logging)
		  System.out.println(STRINGS[39] + uniqueMatches);
	  return uniqueMatches;
  }

  private static PairKey selectBestMatch(Map<PairKey, Integer> matches) {
	  SortedSet<PairKey> matchesByCount = new TreeSet<PairKey>();
	  Iterator<PairKey> itr = matches.keySet().iterator();
	  while (itr.hasNext()) {
		  PairKey match = itr.next();
		  match.setRank(matches.get(match).intValue());
		  matchesByCount.add(match);
	  }
	  if (matchesByCount.size() > 0)
		  return matchesByCount.first();
	  else
		  return null;
  }

  protected static StyleDocument findLongestMatch(NodeRange left, int left_so_far, NodeRange right, int right_so_far, MatchOptions options, StyleDocument match, DeltaConfig config) {
    boolean fastRanges = config.getMatcher().isFastRanges();
    boolean fastSegments = config.getMatcher().isFastSegments();
    if (left instanceof SegmentView ? fastSegments : fastRanges) {
      return SegmentMatcher.findLongestMatch(left, left_so_far, right, right_so_far, options, match);
    } else {
      return RangeMatcher.findLongestMatch(left, left_so_far, right, right_so_far, options, match);
    }
  }

  private static void emitItem(int argKind, ElementNode argItem, ChangeListener argTarget, int change) throws LorsaTiaProcessingException {
    if (argItem.isText()) {
      switch(change) {
      case CHANGE_ADD:
        argTarget.onTextPair(null, (TextNode)argItem);
        break;
      case CHANGE_DELETE:
        argTarget.onTextPair((TextNode)argItem, null);
        break;
      default:
        argTarget.onText((TextNode)argItem);
        break;
      }
    } else {
      switch(change) {
      case CHANGE_ADD:
        argTarget.onAdded(argKind, (Element2)argItem);
        break;
      case CHANGE_DELETE:
        argTarget.onDeleted(argKind, (Element2)argItem);
        break;
      default:
        argTarget.onModified(argKind, (Element2)argItem);
        break;
      }
    }
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x3b;
    }
    return chars;
  }

  private static String unmask(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 78;
          break;
        case 1:
          mask = 227;
          break;
        case 2:
          mask = 100;
          break;
        case 3:
          mask = 168;
          break;
        case 4:
          mask = 110;
          break;
        case 5:
          mask = 141;
          break;
        default:
          mask = 59;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
