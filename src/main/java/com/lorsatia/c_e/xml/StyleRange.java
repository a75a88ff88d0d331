/*
 * Represents a styled range as a pair of indices into the owning document's verbose token table,
 * where the start token has the shape {uri}local and the end token holds the text. The namespace
 * URI, local name, prefix and qualified name are all derived from the start token. parseStyles and
 * parseStyleMap scan the end token for name="value" pairs and turn each pair into a new StyleRange
 * whose two tokens are written back through the same table. Equality and hashing use only the two
 * indices.
 */
package com.lorsatia.c_e.xml;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.attributes.Attribute;
import com.lorsatia.attributes.ElementNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**Represents a range of styles.
 *
 */
public class StyleRange extends StyleReference implements Attribute {

  /**
   * Constructs from a style range declaration within a Context.
   * 
   * @param ctx the context for the style range declaration
   * @param declarationIndex the index of the declaration
   */
  public StyleRange(Context ctx, int declarationIndex){
    container = ctx;
    this.index = declarationIndex;
    start = container.startTokenAt(index);
    end = container.endTokenAt(index+1);
  }

  StyleRange(Context ctx, int start, int end){
    container = ctx;
    this.start=start;
    this.end=end;
    // Ranges built from raw indices are not tied to a declaration, so getIndex reports -1 for
    // them.
    index=-1;
  }

  int start, end;

// Start Label
  @Override
  public String getStartToken(){
    return container.getDocument().verbose.lookupEntry(start);
  }

  /**
   * @throws LorsaTiaError 
   * @see com.lorsatia.attributes.Attribute#getNamespaceUri()
   */
  @Override
  public String getNamespaceUri()throws LorsaTiaError{
    // The token is expected as {uri}local, and the URI is the text between the first character and
    // the first '}', so "{urn:a}b" gives "urn:a".
    String t = getStartToken();
    try{
      if(t.indexOf('}')==-1){
        System.err.println(messages[6]+t+messages[1]);
        return "";
      }
    }catch(LorsaTiaError e){
      throw e;
    }
    return t.substring(1,t.indexOf('}'));
  }

  @Override
  public String getLocalName(){
    String rawToken = getStartToken();
    // When there is no '}', indexOf returns -1 and the whole token is returned, because -1 + 1 is
    // 0; "{urn:a}b" gives "b".
    return rawToken.substring(rawToken.indexOf('}')+1);
  }

  @Override
  public String getPrefix(){
    String ns = getNamespaceUri();
    return container.getDocument().getNamespaces().getPrefix(ns,1);
  }

  @Override
  public String getQualifiedName(){
    // A null or empty prefix contributes nothing, and the prefix and local name are joined with
    // nothing between them.
    String prefix = getPrefix();
    String result;
    try{
      result = new StringBuilder()
          .append(prefix==null ? "" : prefix.equals("") ? "" : prefix + "" )
          .append(getLocalName()).toString();
    }catch(UnsupportedOperationException uoe){
      throw uoe;
    }
    return result;
  }

  public int getStartIndex(){
    return this.start;
  }

// End Label
  @Override
  public String getEndToken(){
    return container.getDocument().verbose.lookupEntry(end);
  }

  public int getEndIndex(){
    return this.end;
  }

  //Mutators:
  protected void setStartToken(String token){
    // Both mutators store the index that the document's table gives for the string, so start and
    // end always refer to that same table.
    start = container.getDocument().verbose.lookupIndex(token);
  }

  protected void setEndToken(String token){
    end = container.getDocument().verbose.lookupIndex(token);
  }

  @Override
  public boolean isDeclaration(){
    return getNamespaceUri().equals(messages[3]);
  }

  @Override
  public int hashCode(){
    // As an example, start 3 and end 5 give 31 * (31 + 3) + 5 = 1059; hashing uses the same two
    // fields that equals compares.
    final int prime = 31;
    int result = 1;
    result = prime * result + start;
    result = prime * result + end;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    StyleRange other = (StyleRange) obj;
    // The container is not compared, so two ranges with equal indices from different contexts are
    // equal.
    return start!= other.start?false:end != other.end?false:true;
  }

  @Override
  public String toString(){
    return getQualifiedName() + "" + getEndToken();
  }

  @Override
  public boolean isEmptyRange() {
    return false;
  }

  @Override
  public boolean isContainer() {
    return true;
  }

  @Override
  public boolean isComposite() {
    return false;
  }

  @Override
  public boolean addStyle(ElementNode style) {
    // Adding a style is never supported and always throws.
    throw new UnsupportedOperationException(messages[7]);
  }

  /*
   * Step1. Get the content of this StyleRange
   * Step2. Find the : or = signs
   * Step3. decide on delimiter
   * Step4. Split by delimiter
   * Step 5. Create StyleRange for each thing in List 
   */
  @Override
  public Set<Attribute> parseStyles(){
    // The flag is read once per call, and when it is set the loop stops after the first pair.
    boolean singleCheck = StyleReference.singleMode;
    String startToken = getStartToken();     
    try{
      // Only a start token equal to one of two message entries can be parsed; any other start
      // token throws.
      if(!startToken.equals(messages[2])&&!startToken.equals(messages[4])){throw new UnsupportedOperationException(messages[0]);}
    } catch(UnsupportedOperationException uoe){
      throw uoe;
    }
    Set<Attribute> list = new HashSet<Attribute>();

    String attributesText = getEndToken(); // carries all attributes

    int equalsIndex,position=0;

    // Each pass finds the next '=' and takes the key from the current position up to it.
    while((equalsIndex = attributesText.indexOf('=',position))!=-1){
        String key = attributesText.substring(position, equalsIndex); //[prefix ":"] name
        int delimIndex = key.indexOf(':');
        String prefix = "";
        String name   = key;
        // Without a colon the prefix is empty and the name is the whole key, whether singleCheck
        // is set or not.
        if(delimIndex == -1){
            if(singleCheck){ 
                prefix = key.substring(0, delimIndex + 1);
                name   = key.substring(delimIndex + 1); 
            }
        }
        else {
            prefix = key.substring(0, delimIndex);
            name   = key.substring(delimIndex + 1);
        }

        // The prefix is resolved to a namespace URI, and an unknown prefix falls back to an empty
        // string.
        String resolvedPrefix = container.getDocument().getNamespaces().getNamespaceUri(prefix,1);
        if(resolvedPrefix==null){
          resolvedPrefix="";
        }
        key = new StringBuilder().append(resolvedPrefix).append("").append(name).toString(); 

        // the character after '=' delimits the value
        int valueEnd = attributesText.indexOf(attributesText.charAt(equalsIndex+1),equalsIndex+2);
        String value = attributesText.substring(equalsIndex+2, valueEnd);

        StyleRange newStyleRange = new StyleRange(container,0,0);
        newStyleRange.setStartToken(key);
        newStyleRange.setEndToken(value);
        // Entries that resolve to the same start and end indices are equal, so the set keeps only
        // one of them.
        list.add(newStyleRange);
        // This skips the closing quote and exactly one separator character, so in the example the
        // next key starts at 6 and is "b".
        position = valueEnd+2;

      if(singleCheck){break;}
    }
    return list;
  }//end parseStyles

  @Override
  public Map<String, Attribute> parseStyleMap(){
    String startToken = getStartToken();
    boolean singleCheck = StyleReference.singleMode;
    if(!startToken.equals(messages[2])&&!startToken.equals(messages[4])){
      // The scan is the same as in parseStyles, but a rejected start token throws with a different
      // message.
      throw new UnsupportedOperationException(messages[5]);
    }
    Map<String, Attribute> list = new HashMap<String, Attribute>();
    String attributesText = getEndToken(); // carries all attributes

    int equalsIndex=0;
    int position=0;

    while((equalsIndex = attributesText.indexOf('=',position))!=-1){
        String key = attributesText.substring(position, equalsIndex); //[prefix ":"] name
        int delimIndex = key.indexOf(':');
        String prefix = "";
        String name   = key;
        if(delimIndex == -1){
            if(singleCheck){ 
                prefix = key.substring(0, delimIndex + 1);
                name   = key.substring(delimIndex + 1); 
            }
        }
        else {
            prefix = key.substring(0, delimIndex);
            name   = key.substring(delimIndex + 1);
        }

        String resolvedPrefix = container.getDocument().getNamespaces().getNamespaceUri(prefix,1);
        if(resolvedPrefix==null){
          resolvedPrefix="";
        }
        key = new StringBuilder().append(resolvedPrefix).append("").append(name).toString(); 

        // the character after '=' delimits the value
        int valueEnd = attributesText.indexOf(attributesText.charAt(equalsIndex+1),equalsIndex+2);
        String value = attributesText.substring(equalsIndex+2, valueEnd);

        StyleRange newStyleRange = new StyleRange(container,0,0);
        newStyleRange.setStartToken(key);
        newStyleRange.setEndToken(value);
        // Entries are keyed by the resolved key, so a later pair with the same key replaces an
        // earlier one.
        list.put(key,newStyleRange);
        position = valueEnd+2;

      if(singleCheck){break;}
    }
    return list;

  }//end parseStyleMap()

  /**
   * Holds the error and comparison texts that the methods use by index, filled once when the class
   * loads.
   */
  private static final String[] messages = new String[8];
  static {
    String verboseString = "";
    int iup= verboseString.length();
    int ud,af,ata,ch;
    ch=40;af=0;ud=-1;
    ata=10;
    boolean secondPart=false;
    do{
        ud = ud+1;
        // Each entry is cut from verboseString using the length in ch, and the character after
        // each slice gives the next slice's length. A second block is then read with its own
        // length and key value.
        messages[af] = _byt(ata,_cha(verboseString.substring(ud,ud+ch)));
        ud = ud + ch;
        af = af+1;
        if(ud<iup){ch=verboseString.charAt(ud);}
        else if(!secondPart){
          // continue with the second encoded block
          secondPart=true;
          verboseString = "";
          iup= verboseString.length();
          ch=32;ud=-1;
          ata=66;
        }
        else {break;}
    } while(true);
  }

  /**
   * A one-character input has that character XORed with a fixed value; longer inputs pass through
   * unchanged.
   */
  private static char[] _cha(String str){

      char[] msg = str.toCharArray();
      int spct = msg.length;
      if(spct<2){
          msg[0]= (char) (msg[0]^145);
      }
      return msg;
  }

  /**
   * Each character is XORed in place with len XOR a value chosen by its position modulo 7, and the
   * result is returned as an interned string.
   */
  private static java.lang.String _byt(int len, char[] in){

      int up = in.length;
      char[] out=in;
      int cont = len;
      int use=0;
      int sen = 0;
      int msg=0;
      do {
        msg = use;
        up = in.length;
        use = use+1;
        if(!(up>msg)){
          break;
        }
        msg = use-1;
        switch(msg%7){
    case 0:
        sen=22;
        break;
    case 1:
        sen=255;
        break;
    case 2:
        sen=254;
        break;
    case 3:
        sen=2;
        break;
    case 4:
        sen=1;
        break;
    case 5:
        sen=205;
        break;
    default:
        sen=145;
}
        out[msg] = (char) (in[msg]^(cont^sen));
      } while(true);
       String rVal = new String(out).intern();
       return rVal;
  }
}
