/*
 * Writes XML-style output through a buffered PrintWriter, with helpers for tags, header lines,
 * key/value and text elements, attribute pairs and escaped character data. Every literal fragment
 * printed comes from a static string table built once at class load by XORing packed text with a
 * key and a seven-step repeating mask. The lineBreaks flag is shared by the text, line-end,
 * end-tag, comment and block helpers and decides whether a line ending follows their content.
 */
package com.lorsatia.attributes;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class XmlWriter extends PrintWriter
{
  /* concrete subclass of PrintWriter to provide some necessary XML writing functionality */

  private boolean lineBreaks = true;
  private DeltaConfig options = null;

  public XmlWriter (DeltaConfig options, FileOutputStream stream)
    throws UnsupportedEncodingException
  {
    // The byte stream is wrapped in a character encoder named by a table entry and then a buffer;
    // the encoder's constructor throws UnsupportedEncodingException if that name is not supported.
    super (new BufferedWriter (new OutputStreamWriter (stream, strings[23])));
    this.options = options;
  }

  public XmlWriter (DeltaConfig options, OutputStream stream)
    throws UnsupportedEncodingException
  {
    super (new BufferedWriter (new OutputStreamWriter (stream, strings[23])));
    this.options = options;
  }    

  public XmlWriter (DeltaConfig options, Writer stream)
  {
    // A Writer already produces characters, so only a buffer is added and no encoding exception
    // can arise.
    super (new BufferedWriter (stream));
    this.options = options;
  }

  public void setLineBreaks(boolean val) { lineBreaks = val;}
  public boolean getLineBreaks() {return lineBreaks;}
  
  @Override
  public void println(String l) { print(l); println(); flush(); }

  public void printOpenTag(boolean pseudo)
  {
    // The pseudo flag only chooses which of two table fragments sits between the fixed prefix and
    // suffix.
    println(strings[11] + (pseudo
       ? strings[27]
     : strings[30]) + strings[13]);
  }
  public void printOpenTag() { printOpenTag(false); }


  public void printHeader()
  {
    String[] outputToFile = new String[] {
      strings[20],
        strings[26],
        strings[24],
        strings[33],
        strings[3],
        strings[15],
        strings[2]
    };
    
    // Header fragments go out in array order, each on its own line and flushed.
    for(int i=0; i < outputToFile.length; i++) {
      println(outputToFile[i]);
    }
    
  }

  public void printKeyValue(String key, String value)
  {
    // Neither key nor value is escaped, so both must already be valid in the output.
    println(strings[1] +
            key + strings[14] + value + strings[31]);
  }

  public void printSimpleElement(String key, String value)
  {
    println(strings[28] +
            key + strings[14] + value + strings[31]);
  }

  public void printTextElement(boolean fuzzy, String key, String value)
  {
     // The element is built in three steps: prefix plus key, a fragment chosen by fuzzy, then
     // value and the closing fragment followed by a flushing line end.
     print(strings[0] + key);
    
    if (fuzzy) { print(strings[12]);
    } else
      { print(strings[6]); }
    
    println(value +
            strings[31]);
  }

    public void printText(String text) {
        print("");
        print(text);
        // With lineBreaks off, consecutive texts run together on one line.
        if (lineBreaks) println();
        print("");
    }

    public void printInline(String text) {
        print("");
        print(text);
    }

    public void printLineEnd() {
        if (lineBreaks) println();
        print("");
    }

    public void printEndTag() {
        if (lineBreaks) println();
        print(strings[22]);
    }

    public void printCommentLine(String text) {
        // print is not overridden here, so super.print behaves the same as print.
        super.print(strings[4]);
        print(text);
        if (lineBreaks) {println();}
        super.print("");
    }

  public void printBlock(String text)
  {
      print("");
      print(text);
      if (lineBreaks) println();
    print(strings[22]);
  }


  public void printPair(String attrName, String escapedStrVal)
  {
    print(" ");
    print(attrName);
    print(strings[18]);
    // Only the value is escaped; the attribute name is written verbatim.
    printEscaped(escapedStrVal);
    print("");
  }


  public void printQuotedTriple(String attrName, String escapedStrVal, String clazz)
  {
    print(" ");
    print(attrName);

    print("");
    // The same escaped clazz text is written on both sides of the value.
    printEscaped(clazz);
    printEscaped(escapedStrVal);
    printEscaped(clazz);
  }

  public void printEscaped(String escapedStrVal)
  {
    // A null argument throws NullPointerException here.
    char[] vals = escapedStrVal.toCharArray();
    for(int i=0; i < vals.length; i++)
      {
        // Each of the characters & ' > < and " is replaced by its table fragment, and every other
        // character is copied unchanged, so "a<b" becomes a, the < fragment, then b.
        if (vals[i] == '&') { super.print(strings[10]); }
        else if (vals[i] == '\'') { super.print(strings[25]); }
        else if (vals[i] == '>') { super.print(strings[5]); }
        else if (vals[i] == '<') { super.print(strings[8]); }
        else if (vals[i] == '\"') { super.print(strings[17]); }
        else {super.print(vals[i]); }
      }
  }

  public void printBracketed(String text)
  {
    print(strings[16] + text +
           strings[19]);
  }

  public void printPairLine(String attrName, String escapedStrVal)
  {
    // Unlike printPair, this passes the value through without escaping.
    println(strings[21] +  attrName +
            strings[29] + escapedStrVal +
            strings[7]);
  }

  public void printWrappedPair(String attrName, String escapedStrVal, String clazz)
  {
    println(strings[21] +  attrName +
            strings[32] + clazz +
            strings[9] + escapedStrVal +
            strings[7]);
  }

  private static final String strings[];
  static
  {
    // Decodes the packed string table: each chunk is prefixed by its length,
    // the first packed text uses key 214 and the second one key 34.
    String[] ss = new String[34];
    int i = 0;
    String s = "";
    int length = "".length();
    char chunk = '\u001a';
    int pos = -1;
  outer:
    while (true)
    {
      int key = 214;
      pos++;
      String part = s.substring(pos, pos + chunk);
      int stage = -1;
      while (true)
      {
        String value = decode(key, prepare(part));
        // Stage -1 handles the first text; once it is used up, stage 0 handles the second, and
        // exhausting that one publishes the table and leaves both loops.
        switch (stage)
          {
          case 0:
            ss[(i++)] = value;
            if ((pos += chunk) < length) {
              chunk = s.charAt(pos);
              break;
            }
            strings = ss;
            break outer;
          default:
            ss[(i++)] = value;
            if ((pos += chunk) < length) {
              chunk = s.charAt(pos);
              continue outer;
            }
            s = "";
            length = "".length();
            chunk = '\t';
            pos = -1;
            break;
          }
        key = 34;
        pos++;
        part = s.substring(pos, pos + chunk);
        stage = 0;
      }
    }
  }

  // single-character chunks get an extra mask on their only character
  private static char[] prepare(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xc7;
    }
    return chars;
  }

  // XORs every character with the key and a position-dependent mask
  private static String decode(int key, char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
      {
        int mask;
        // The mask repeats every seven characters, so index 7 reuses the mask of index 0.
        switch (i % 7)
          {
          case 0:
            mask = 125;
            break;
          case 1:
            mask = 63;
            break;
          case 2:
            mask = 193;
            break;
          case 3:
            mask = 109;
            break;
          case 4:
            mask = 20;
            break;
          case 5:
            mask = 50;
            break;
          default:
            mask = 199;
            break;
          }
        // Each character is XORed with key ^ mask, for example index 0 under key 34 uses 34 ^ 125
        // = 95.
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
// -- eof --
