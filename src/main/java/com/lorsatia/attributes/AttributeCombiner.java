/*
 * Compares two elements' attributes, turns their differences into change events, and later checks
 * such recorded changes against an element to rebuild its attributes. writeAttributeChanges emits
 * differences either as a nested wrapper element or as two summary attributes whose text comes
 * from quoteAttributeValue. mergeAttributes reads the summary-attribute form back, and
 * combineAttributeChildren reads the wrapper-element form. All methods are static and share only
 * the string table filled once when the class loads. The combine and format checks pass each
 * failure to the configuration's error listener as a fatal error before throwing it.
 */
package com.lorsatia.attributes;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.api.LorsaTiaProcessingException;
import com.lorsatia.api.IncorrectAttributeCombineException;
import com.lorsatia.api.InvalidNewOrOldAttributeFormatException;
import com.lorsatia.api.MissingAttributeCombineException;
import com.lorsatia.api.UnexpectedAttributeCombineException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares, writes and recombines element attributes.
 */
public class AttributeCombiner {
	
	private AttributeCombiner() {
		// Prevent people from instantiating this class
	}
	
	/**
	 * Compares the two attribute sets after optionally dropping attributes that should not count.
	 * With optimiseLorsaTiaClash, two fixed-name attributes are removed from B only; with
	 * optimiseSharedAttribute, one fixed-name attribute is removed from both.
	 */
	public static boolean attributeSetsEqual(boolean lorsaTia, boolean optimiseSharedAttribute,
			boolean optimiseLorsaTiaClash, Element2 elementA, Element2 elementB) {
		Set attsA = elementA.getAttributeSet(lorsaTia);
		Set attsB = elementB.getAttributeSet(lorsaTia);
		if (optimiseLorsaTiaClash) {
			attsB.remove(elementB.getAttribute(strings[17]));
			attsB.remove(elementB.getAttribute(strings[6]));
		}
		if (optimiseSharedAttribute) {
			attsA.remove(elementA.getAttribute(strings[5]));
			attsB.remove(elementB.getAttribute(strings[5]));
		}
		return attsA.equals(attsB);
	}
	
	/**
	 * Method which writes an element's attributes to the ChangeListener.
	 */
	public static void writeAttributes(Element2 element, ChangeListener listener) {
		// Passes each attribute to the listener in the set's iteration order; an element with no
		// attributes writes nothing.
		Set<Attribute> atts = element.getAttributes();
		Iterator i = atts.iterator();
		while (i.hasNext()) {
			listener.attribute((Attribute) i.next());
		}
	}
	
	/**
	 * Method which writes the element's attribute changes to the ChangeListener.
	 */
	public static void writeAttributeChanges(DeltaConfig parent, Element2 elementA, Element2 elementB,
			ChangeListener listener) {

		// Chooses between two output forms: nested elements describing each change, or two summary
		// attributes listing deleted and inserted attributes as quoted text.
		if (parent.matcher.writesAttributesAsElements()) {
			Map aAtts = elementA.getAttributeMap();
			Map bAtts = elementB.getAttributeMap();
			// The shared names are copied into a separate set, so removing entries from the two
			// maps inside the loop does not disturb the iteration.
			Set commonAttNames = new HashSet(aAtts.keySet());
			commonAttNames.retainAll(bAtts.keySet());
			Iterator i = commonAttNames.iterator();
			while (i.hasNext()) {
				String name = (String) i.next();
				Attribute aAtt = (Attribute) aAtts.get(name);
				Attribute bAtt = (Attribute) bAtts.get(name);
				boolean equal = aAtt.equals(bAtt);
				if (equal) {
					// An unchanged attribute is echoed only when the matcher keeps unchanged
					// attributes or the attribute has one fixed name. Either way it is dropped
					// from both maps, so only differing or one-sided attributes remain.
					if (parent.matcher.keepsUnchangedAttributes() || (aAtt.getName().equals(strings[2]))) {
						listener.attribute(aAtt);
					}
					aAtts.remove(name);
					bAtts.remove(name);
				}
			}
			// From here aAtts and bAtts hold only changed attributes; if both are empty, no
			// wrapper element is written at all.
			if (aAtts.size() > 0 || bAtts.size() > 0) {
				Set commonAttNames2 = new HashSet(aAtts.keySet());
				commonAttNames2.retainAll(bAtts.keySet());
				listener.startElement(strings[7]);
				// The wrapper's delta value depends on whether only one side or both sides still
				// have attributes.
				if (aAtts.size() == 0) {
					listener.deltaValue("");
				} else if (bAtts.size() == 0) {
					listener.deltaValue("");
				} else {
					listener.deltaValue(strings[3]);
				}
				// Each name still on both sides has differing values. It becomes a child element
				// holding two value children, A's value first and B's second, and is then removed
				// so the one-sided loops below skip it. For example, a="1" on A and a="2" on B
				// yields one child with values 1 then 2.
				Iterator i2 = commonAttNames2.iterator();
				while (i2.hasNext()) {
					String name2 = (String) i2.next();
					Attribute aAtt2 = (Attribute) aAtts.get(name2);
					Attribute bAtt2 = (Attribute) bAtts.get(name2);

					// The child's name depends on the namespace: one fixed prefix for no
					// namespace, another for one specific namespace, and otherwise the attribute's
					// qualified name after its namespace is declared on the resolver.
					if (aAtt2.getNamespaceURI() == null || aAtt2.getNamespaceURI().equals("")) {
						listener.startElement(strings[16] + aAtt2.getLocalName());
					}
					else if (aAtt2.getNamespaceURI().equals(strings[15])) {
						listener.startElement(strings[11] + aAtt2.getLocalName());
					} else {
						parent.resolver.declareNamespace(aAtt2.getNamespaceURI(), aAtt2.getPrefix(), true);
						listener.startElement(aAtt2.getName());
					}
					listener.deltaValue(strings[3]);

					listener.startElement(strings[4]);
					listener.deltaValue("");
					listener.characters(aAtt2.getValue());
					listener.endElement();

					listener.startElement(strings[4]);
					listener.deltaValue("");
					listener.characters(bAtt2.getValue());
					listener.endElement();
					// This closes the per-attribute child; each startElement in this block has a
					// matching endElement, so the wrapper stays balanced.
					listener.endElement();
					aAtts.remove(name2);
					bAtts.remove(name2);
				}
				// Attributes left only on A get a single value child, named by the same namespace
				// rules as above.
				Iterator i3 = aAtts.values().iterator();
				while (i3.hasNext()) {
					Attribute aAtt3 = (Attribute) i3.next();
					if (aAtt3.getNamespaceURI() == null || aAtt3.getNamespaceURI().equals("")) {
						listener.startElement(strings[16] + aAtt3.getLocalName());
					}
					else if (aAtt3.getNamespaceURI().equals(strings[15])) {
						listener.startElement(strings[11] + aAtt3.getLocalName());
					} else {
						parent.resolver.declareNamespace(aAtt3.getNamespaceURI(), aAtt3.getPrefix(), true);
						listener.startElement(aAtt3.getName());
					}
					listener.deltaValue("");
					listener.startElement(strings[4]);
					listener.deltaValue("");
					listener.characters(aAtt3.getValue());
					listener.endElement();
					listener.endElement();
				}
				// Attributes left only on B get the same single-value form; only the map read
				// differs from the loop above.
				Iterator i4 = bAtts.values().iterator();
				while (i4.hasNext()) {
					Attribute bAtt4 = (Attribute) i4.next();
					if (bAtt4.getNamespaceURI() == null || bAtt4.getNamespaceURI().equals("")) {
						listener.startElement(strings[16] + bAtt4.getLocalName());
					}
					else if (bAtt4.getNamespaceURI().equals(strings[15])) {
						listener.startElement(strings[11] + bAtt4.getLocalName());
					} else {
						parent.resolver.declareNamespace(bAtt4.getNamespaceURI(), bAtt4.getPrefix(), true);
						listener.startElement(bAtt4.getName());
					}
					listener.deltaValue("");
					listener.startElement(strings[4]);
					listener.deltaValue("");
					listener.characters(bAtt4.getValue());
					listener.endElement();
					listener.endElement();
				}
				// Closes the wrapper element opened before the per-attribute children.
				listener.endElement();
			}

		} else {
			// Splits the attributes, by set equality, into those on both sides, those only in A
			// and those only in B.
			Set<Attribute> aAtts = elementA.getAttributes();
			Set<Attribute> bAtts = elementB.getAttributes();
			Set<Attribute> commonAtts = new HashSet<Attribute>(aAtts);
			commonAtts.retainAll(bAtts);
			Set<Attribute> aNotB = new HashSet<Attribute>(aAtts);
			aNotB.removeAll(bAtts);
			Set<Attribute> bNota = new HashSet<Attribute>(bAtts);
			bNota.removeAll(aAtts);
			Iterator i = commonAtts.iterator();
			while (i.hasNext()) {
				Attribute current = (Attribute) i.next();
				if (parent.matcher.keepsUnchangedAttributes()
						|| (current.getName().equals(strings[2]))) {
					listener.attribute(current);
				}
			}
			i = aNotB.iterator();
			// quoteAttributeValue prefixes each entry with a space, so each accumulated text
			// starts with a space.
			String delAttsText = "";
			String insAttsText = "";
			while (i.hasNext()) {
				Attribute current = (Attribute) i.next();
				delAttsText = delAttsText
						+ quoteAttributeValue(parent, current);
			}

			i = bNota.iterator();
			while (i.hasNext()) {
				Attribute current = (Attribute) i.next();
				insAttsText = insAttsText
						+ quoteAttributeValue(parent, current);
			}

			// substring(1) drops the space before the first entry. Nothing is written for a side
			// with no one-sided attributes.
			if (!delAttsText.equals("")) {
				listener.attribute(strings[14],
						delAttsText.substring(1));
			}
			if (!insAttsText.equals("")){
				listener.attribute(strings[18],
						insAttsText.substring(1));
			}
		}
	}
	
	/**
	 * Method which combines the element's attributes with the attributes held in
	 * the combined attributes of the previous result. Missing, incorrect or unexpected
	 * combined attributes are reported to the error listener and thrown.
	 */
	public static void mergeAttributes(DeltaConfig parent, Element2 element, Element2 previousResult,
			boolean newOrOldMode, ChangeListener listener) throws LorsaTiaProcessingException {
		// newOrOldMode picks which summary attribute of the previous result must already be
		// reflected in the element. Every attribute it contains must exist on the element with an
		// equal value, and each one that does is removed from the candidates.
		Map newAttsCandidates = element.getAttributeMap();
		if (previousResult.hasAttribute(strings[14]) && newOrOldMode || previousResult.hasAttribute(strings[18]) && !newOrOldMode) {
			Map attWrapperAtts;
			if (newOrOldMode) {
				attWrapperAtts = previousResult.getAttribute(strings[14]).getContainedAttributeMap();
			} else {
				attWrapperAtts = previousResult.getAttribute(strings[18]).getContainedAttributeMap();
			}
			Iterator i = attWrapperAtts.keySet().iterator();
			while (i.hasNext()) {
				String name = (String) i.next();
				// An absent name raises a missing-attribute error and a differing value an
				// incorrect-attribute error, so the first problem stops the merge.
				if (!newAttsCandidates.containsKey(name)) {
					MissingAttributeCombineException e = new MissingAttributeCombineException(element,
							((Attribute) attWrapperAtts.get(name)).getQName());
					parent.errorListener.fatalError(e);
					throw e;
				}
				if (!((Attribute) newAttsCandidates.get(name)).getValue().equals(
						((Attribute) attWrapperAtts.get(name)).getValue())) {
					IncorrectAttributeCombineException e = new IncorrectAttributeCombineException(element,
							((Attribute) attWrapperAtts.get(name)).getQName());
					parent.errorListener.fatalError(e);
					throw e;
				}
				newAttsCandidates.remove(name);
			}
		}
		// Write the attributes that were not matched above
		Set transferNewAtts = element.toAttributeSet(newAttsCandidates);
		Iterator i = transferNewAtts.iterator();
		while (i.hasNext()) {
			listener.attribute((Attribute) i.next());
		}
		// The other summary attribute lists attributes to add. Each is written unless an unmatched
		// element attribute has the same name, which raises an unexpected-attribute error. Names
		// confirmed above were already removed, so they never clash here.
		if (newOrOldMode && previousResult.hasAttribute(strings[18]) || !newOrOldMode && previousResult.hasAttribute(strings[14])) {
			Attribute currentAttWrapper;
			Set commonAttWrapperAtts;
			if (newOrOldMode) {
				commonAttWrapperAtts = previousResult.getAttribute(strings[18]).getContainedAttributes();
			} else {
				commonAttWrapperAtts = previousResult.getAttribute(strings[14]).getContainedAttributes();
			}
			Iterator i2 = commonAttWrapperAtts.iterator();
			while (i2.hasNext()) {
				currentAttWrapper = (Attribute) i2.next();
				// The remaining set is turned back into a map on every pass, and the lookup uses
				// the plain name.
				if (element.toAttributeMap(transferNewAtts).containsKey(currentAttWrapper.getName())) {
					UnexpectedAttributeCombineException e = new UnexpectedAttributeCombineException(element,
							currentAttWrapper.getQName());
					parent.errorListener.fatalError(e);
					throw e;
				} else {
					listener.attribute(currentAttWrapper);
				}
			}
		}
	}

	/**
	 * Checks the wrapped attribute definitions held in the first child of origElement
	 * against the element's attributes and writes the combined attributes to the listener.
	 */
	public static void combineAttributeChildren(DeltaConfig parent, Element2 element, Element2 origElement,
			boolean newOrOldMode, ChangeListener listener) throws LorsaTiaProcessingException {
		// existingAtts holds the element attributes still to be written. Definitions that replace
		// or consume an attribute remove its entry, and whatever is left is written at the end.
		Map existingAtts = element.getAttributeMap();
		List origChildren = origElement.getChildren();
		String attToWriteName="";
		String attToWriteValue="";
		// Checks run only when origElement's first child is the fixed-name wrapper that
		// writeAttributeChanges starts. Otherwise every existing attribute is written unchanged.
		if (origChildren.size() > 0
				&& ((Element2) origChildren.get(0)).getName().equals(strings[7])) {
			Iterator origAttDefs = ((Element2) origChildren.get(0)).getChildren()
					.iterator();
			while (origAttDefs.hasNext()) {
				Element2 currentOrigAttDef = (Element2) origAttDefs.next();
				// Each definition's mode attribute decides below whether it is compared, written
				// or dropped.
				String currentOrigAttDefMode = currentOrigAttDef.getAttribute(strings[17]).getValue();
				List currentOrigAttDefChildren = currentOrigAttDef.getChildren();
				// Rebuilds the attribute name from the definition's element: two specific
				// namespaces map to fixed prefixes plus the local name, and any other namespace
				// keeps the qualified name.
				if (currentOrigAttDef.getNamespaceURI().equals(strings[8])) {
					attToWriteName = strings[10]
							+ currentOrigAttDef.getLocalName();
				} else {
					if (currentOrigAttDef.getNamespaceURI().equals(
							strings[13])) {
						attToWriteName = strings[12]
								+ currentOrigAttDef.getLocalName();
					} else {
						attToWriteName = currentOrigAttDef.getName();
					}
				}
				if (!currentOrigAttDefMode.equals(newOrOldMode ? "" : "")
						&& existingAtts.containsKey(attToWriteName)) {
					// Starts as null, so if no value child matches the mode, the comparison below
					// fails with an incorrect-attribute error. When several children match, the
					// last one wins.
					attToWriteValue = null;
					Iterator aWIterator = currentOrigAttDef.getChildren().iterator();
					while (aWIterator.hasNext()) {
						Element2 currentValueElement = (Element2) aWIterator.next();
						String currentValueElementMode = currentValueElement.getAttribute(strings[17]).getValue();
						if (currentValueElementMode.equals(newOrOldMode ? "" : "")) {
							if (currentValueElement.getTextChildren().size() > 0) {
								attToWriteValue=((AttributeValue)currentValueElement.getTextChildren().get(0)).getText();
							} else {
								attToWriteValue = "";
							}
						}
					}
					if (!((Attribute) existingAtts.get(attToWriteName))
							.getValue().equals(attToWriteValue)) {
						IncorrectAttributeCombineException e = new IncorrectAttributeCombineException(
								element, currentOrigAttDef.getQName());
						parent.errorListener.fatalError(e);
						throw e;
					}
				} else if (!currentOrigAttDefMode.equals(newOrOldMode ? "" : "")) {
					MissingAttributeCombineException e = new MissingAttributeCombineException(element,
							currentOrigAttDef.getQName());
					parent.errorListener.fatalError(e);
					throw e;
				}
				// A definition whose mode is the marker written as the delta value for changed
				// attributes replaces the existing attribute. The new value comes from the child
				// whose mode matches, and is empty when that child has no text.
				if (currentOrigAttDefMode.equals(strings[3])) {
					existingAtts.remove(attToWriteName);
					Iterator aWIterator = currentOrigAttDefChildren.iterator();
					while(aWIterator.hasNext()) {
						Element2 currentValueElement = (Element2) aWIterator.next();
						String currentValueElementMode = currentValueElement.getAttribute(strings[17]).getValue();
						if (currentValueElementMode.equals(newOrOldMode ? "" : "")) {
							if (currentValueElement.getTextChildren().isEmpty()) {
								listener.attribute(attToWriteName, "");
							} else {
								listener.attribute(attToWriteName, ((AttributeValue)currentValueElement.getTextChildren().get(0)).getText());
							}
						}
					}
				} else {
					if (currentOrigAttDefMode.equals(newOrOldMode ? "" : "")) {
						// The first child holds the value to add, so an empty child list throws
						// here. If the element already has that attribute, an unexpected-attribute
						// error is raised.
						Element2 currentOrigAttDef2 = (Element2) currentOrigAttDefChildren.get(0);
						if (currentOrigAttDef2.getTextChildren().size() > 0) {
							attToWriteValue=((AttributeValue)currentOrigAttDef2.getTextChildren().get(0)).getText();
						} else {
							attToWriteValue = "";
						}
						if (element.getAttributeMap().containsKey(attToWriteName)) {
							UnexpectedAttributeCombineException e = new UnexpectedAttributeCombineException(
									element, currentOrigAttDef2.getQName());
							parent.errorListener.fatalError(e);
							throw e;
						} else {
							listener.attribute(attToWriteName, attToWriteValue);
						}
					} else {
						if (currentOrigAttDefMode.equals(newOrOldMode ? "" : "")) {
							existingAtts.remove(attToWriteName);
						} else {
							// Prints a fixed message to standard output; the existing attribute
							// stays and is written below.
							System.out.println(strings[1]);
						}
					}
				}
			}
		}
		// Writes every attribute not removed above, in the order of the set built from the
		// remaining map.
		Iterator remainingi = element.toAttributeSet(existingAtts).iterator();
		while (remainingi.hasNext()) {
			listener.attribute((Attribute) remainingi.next());
		}
	}
	
	/**
	 * Method which checks that an attribute value is a list of name=quoted value pairs.
	 * An InvalidNewOrOldAttributeFormatException is reported and thrown if it is not.
	 */
	public static void validateAttributeFormat(DeltaConfig parent, Attribute att) throws LorsaTiaProcessingException {
		// Scans name=quoted-value pairs left to right. Each needs a character before '=', optional
		// spaces, then any character as the opening quote, whose next occurrence closes it. For
		// a="x" b='y', the first pair ends at index 4, spaces move position to 6, the second pair
		// ends at 10, and 11 equals the length, so it is valid. Blank text is invalid.
		String attData = att.getValue().trim();
		int position = 0;
		boolean valid = attData.length() > 0;
		while (valid && position < attData.length()) {
			// Get the position of the equals symbol, starting from current position.
			int equals = attData.indexOf('=', position);
			// equals > position rejects an '=' at the current position (an empty name) and -1 when
			// no '=' remains.
			valid = equals > position;
			if (valid) {
				int startQuote = equals + 1;
				// Skip any whitespace after the equals symbol
				while (startQuote < attData.length() && Character.isSpaceChar(attData.charAt(startQuote))) {
					startQuote++;
				}
				valid = startQuote < attData.length();
				if (valid) {
					int endQuote = attData.indexOf(attData.charAt(startQuote), startQuote + 1);
					// The search starts after the opening quote, so only -1 fails this test.
					valid = endQuote > 0;
					if (valid) {
						position = endQuote + 1;
						while (position < attData.length() && Character.isSpaceChar(attData.charAt(position))) {
							position++;
						}
					}
				}
			}
		}
		if (!valid) {
			InvalidNewOrOldAttributeFormatException e = new InvalidNewOrOldAttributeFormatException(att.getDescription());
			parent.errorListener.fatalError(e);
			throw e;
		}
	}

	/**
	 * Method which performs attribute quote analysis to ensure that correct
	 * quote character is used for the attribute value
	 */
	public static String quoteAttributeValue(DeltaConfig parent, Attribute att) {

		char currentQuoteChar;
		// Takes the first character in StringConstants.quoteChars absent from the value, trying at
		// most 16 entries. If all of them occur, a LorsaTiaError is thrown without going through
		// the error listener.
		String attValue = att.getValue();

		boolean quoteCharUsedInAttValue;
		int currentQuoteCharPosition = 0;
		do {
			currentQuoteChar = StringConstants.quoteChars[currentQuoteCharPosition];
			currentQuoteCharPosition++;
			quoteCharUsedInAttValue = attValue.indexOf(currentQuoteChar) != -1;
		} while (quoteCharUsedInAttValue && currentQuoteCharPosition < 16);
		if (quoteCharUsedInAttValue) {
			StringBuilder message = new StringBuilder();
			throw new LorsaTiaError(message.append(strings[0]).append(attValue).append(strings[9]).toString());
		}
		return " " + att.getQName() + "" + currentQuoteChar + attValue + currentQuoteChar;

	}

	/**
	 * Flips bits of the character only when the chunk has a single character, before decode
	 * applies its masks.
	 */
	private static char[] toChars(String chunk) {
		char[] chars = chunk.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x12;
		}
		return chars;
	}

	/**
	 * XORs each character with the key combined with a mask that repeats every seven positions.
	 * The result is interned, so equal decoded strings share one instance.
	 */
	private static String decode(int key, char[] chars) {
		int length = chars.length;
		for (int index = 0; index < length; index++) {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 11;
				break;
			case 1:
				mask = 59;
				break;
			case 2:
				mask = 129;
				break;
			case 3:
				mask = 164;
				break;
			case 4:
				mask = 92;
				break;
			case 5:
				mask = 130;
				break;
			default:
				mask = 18;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * Filled once by the static initialiser and read by index throughout the class.
	 */
	private static final String[] strings;
	
	static {
		// Reads chunks in sequence; the first chunk's length is preset and each later length is
		// the character just before that chunk. Each decoded chunk fills the next slot of the
		// 19-entry table. When the first input runs out, a second input, starting length and key
		// take over. The table is published once the second input is exhausted.
		String[] decoded = new String[19];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0010';
		int position = -1;
		outer: while (true) {
			int key = 137;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int phase = -1;
			while (true) {
				String value = decode(key, toChars(chunk));
				switch (phase) {
				case 0:
					decoded[count++] = value;
					if ((position += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((position += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					chunkLength = '8';
					position = -1;
					break;
				}
				key = 18;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				phase = 0;
			}
		}
	}

}
