package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * Exception thrown when processing delta XML document against the non-delta XML document
 */
public class DeletedSubtreeMismatchException extends LorsaTiaProcessingException
{
  private static final long serialVersionUID = 1L;
  private static final int errorCode=357; // non-public
  private final ElementNode deltaElement; // non-public
  private final ElementNode nonDeltaElement; // non-public
  private static final String[] messages;

  // Decodes the message table from a packed, length-prefixed string block
  static {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = 'V';
    int pos = -1;
    while (true) {
      pos++;
      String value = decodeString(17, toMaskedChars(packed.substring(pos, pos + chunkLength)));
      decoded[count++] = value;
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    messages = decoded;
  }

  /**
   * Constructor
   * @param deltaElement Element at mismatching point in delta XML document 
   * @param nonDeltaElement Element at mismatching point in non-delta XML document 
   */
  public DeletedSubtreeMismatchException(ElementNode deltaElement, ElementNode nonDeltaElement)
  {
    super(messages[1] + deltaElement.getXPath() + messages[0] + nonDeltaElement.getXPath() + messages[2], errorCode, FailureSeverity.FATAL_ERROR);
    this.deltaElement = deltaElement;
    this.nonDeltaElement = nonDeltaElement;
  }
  
  /**
   * Return delta XML element at which mismatch occurs
   * @return XPath of the element
   */
  public String getDeltaElementXPath()
  {
    return this.deltaElement.getXPath();
  }
  
  /**
   * Return the non-delta XML element at which mismatch occurs
   * @return XPath of the element
   */
  public String getNonDeltaElementXPath()
  {
    return this.nonDeltaElement.getXPath();
  }  
  private static char[] toMaskedChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) c[0]^=232;
		return c;
		}

	private static java.lang.String decodeString(int key, char[] chars) {
		int length = chars.length;
		int index = 0;
		while (length > index) {
			int mask;
			switch (index % 7) {
				case 0: mask = 139; break;
				case 1: mask = 88; break;
				case 2: mask = 31; break;
				case 3: mask = 10; break;
				case 4: mask = 47; break;
				case 5: mask = 133; break;
				default: mask = 232; break;
			}
			chars[index] = (char)(chars[index] ^ (key ^ mask));
			index++;
		}
		return new String(chars).intern(); 
		}
}
