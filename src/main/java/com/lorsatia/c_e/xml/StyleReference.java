/*
 * Provides the base shared by style references: the owning Context, a declaration index, and a
 * global singleMode flag that the subclass parsers read. Content and path lookups work only when
 * the container is an XmlDiffProcessor and otherwise throw UnsupportedOperationException.
 */
package com.lorsatia.c_e.xml;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.attributes.ElementNode;

public abstract class StyleReference {

  Context container;
  /**
   * The flag is static and public, so setting it changes how every instance parses, limiting each
   * parse to its first pair.
   */
  public static boolean singleMode = false;
  int index;

  public String getName() {
    return container.getName();
  }

  public String getContent() {
    // The full sequence description is available only from an XmlDiffProcessor container.
    if (this.container instanceof XmlDiffProcessor){
      XmlDiffProcessor p = (XmlDiffProcessor) this.container;
      return p.describeSequence();
    }
    else {
      throw new UnsupportedOperationException(messages[0]);
    }
  }

  public String resolveValue(ElementNode item) {
    try{
      if (this.container instanceof XmlDiffProcessor){
        XmlDiffProcessor p = (XmlDiffProcessor) this.container;
        // The item must itself be a StyleReference, because its stored index is what selects the
        // path to describe; any other item throws LorsaTiaError.
        if (item instanceof StyleReference){
          StyleReference sr = (StyleReference) item;
          return p.describePath(sr.getIndex());
        }
        else {
          throw new LorsaTiaError(messages[1]);
        }
      }
      else {
        throw new UnsupportedOperationException(messages[0]);
      }
    } catch (UnsupportedOperationException uoe) {
      throw uoe;
    }
  }

  public int getIndex(){return index;}


  /**
   * Holds the two message texts used above, filled once when the class loads.
   */
  private static final String[] messages = new String[2];
  static {
    String verboseString = "";
    int iup= verboseString.length();
    char ch=40;
    int af=0;
    int ud=-1;
    do{
        ud = ud+1;
        int ata=176;
              // Each entry is cut from verboseString using the length in ch, and the character
              // after each slice gives the next slice's length.
              messages[af] = _byt(ata,_cha(verboseString.substring(ud,ud+ch)));
        ud = ud + ch;
        af = af+1;
        if(ud<iup){ch=verboseString.charAt(ud);} else {break;}
    } while(true);
  }

  private static char[] _cha(String str){

      char[] msg = str.toCharArray();
      int spct = msg.length;
      // Only a one-character input is altered, by an XOR with a fixed value.
      if(spct<2){
          msg[0]= (char) (msg[0]^218);
      }
      return msg;
  }

  /**
   * Each character is XORed in place with len XOR a value chosen by its position modulo 7, and the
   * result is returned as an interned string.
   */
  private static java.lang.String _byt(int len, char[] in){

      int numChars = in.length;
      char[] out=in;
      int cont=len;
      int use = 0;
      int msg = 0;
      int up = numChars;
      do {
        msg = use;
        up = numChars;
        use = use+1;
        if(!(up>msg)){
          break;
        }
        msg = use-1;
        int sen=0;
        switch(msg%7){
    case 0:
        sen=83;
        break;
    case 1:
        sen=82;
        break;
    case 2:
        sen=22;
        break;
    case 3:
        sen=1;
        break;
    case 4:
        sen=33;
        break;
    case 5:
        sen=178;
        break;
    default:
        sen=218;
}
        out[msg] = (char) (in[msg]^(cont^sen));
      } while(true);
       String rVal = new String(out).intern();
       return rVal;
  }
}
