package com.lorsatia.attributes;

import com.lorsatia.api.LorsaTiaError;

class SegmentView implements NodeRange {
  public static final byte ORIGINAL=0, MODIFIED=1, INSERTED=2;
  private int offset, length;
  private int capacity=50, size, shift=0;
  private String[] names=new String[capacity];
  private String[] values=new String[capacity];
  private byte[] kinds=new byte[capacity];
  private Element2[] nodes=new Element2[capacity];
  private int index=-1;
  boolean verbose;
  // PERF, the verbose flag is not specific to any instance - should be static or accessed by calling a singleton instance. Also should be dealt with by logging
  
  SegmentView(int offset, int length, SegmentView node) {
    this.offset=offset; 
    this.length=length; 
    names=node.names; 
    values=node.values; 
    kinds=node.kinds; 
    size=node.size;
    nodes=node.nodes;
    verbose=Boolean.getBoolean(strings[1]);
  }
  
  SegmentView(Element2 element2, boolean VERBOSE, boolean strip) { 
    offset=0;
    for (Object obj:element2.getChildren()) {
      if (obj instanceof Element2) {
        Element2 e=(Element2)obj;
        if (e.getAttribute(strings[10])!=null || e.isIgnored()) continue;
        String name=e.getName();
        // Other elements are bracketed by an ORIGINAL and a MODIFIED entry around their values
        if (!name.equals(strings[5]) && !name.equals(strings[7]) && !name.equals(strings[6])) {
          add(e, null, ORIGINAL);
        }
        for (Object item: e.getAttributes()) {
          TextNode attr=(TextNode)item;
          if (strip || (VERBOSE && !attr.getValue().trim().equals(""))) {
            add(e, attr, INSERTED);
          }
        }
        if (!name.equals(strings[5]) && !name.equals(strings[7]) && !name.equals(strings[6])) {
          add(e, null, MODIFIED);
        }
      } else {
        add(element2, (TextNode)obj, INSERTED);
      }
    }
    length=size;
    verbose=Boolean.getBoolean(strings[1]);
  }
  
  private void grow() {
    capacity*=2;
    String[] oldNames=names;
    names=new String[capacity]; System.arraycopy(oldNames, 0, names, 0, size);
    String[] oldValues=values;
    values=new String[capacity]; System.arraycopy(oldValues, 0, values, 0, size);
    Element2[] oldNodes=nodes;
    nodes=new Element2[capacity]; System.arraycopy(oldNodes, 0, nodes, 0, size);
    byte[] oldKinds=kinds;
    kinds=new byte[capacity]; System.arraycopy(oldKinds, 0, kinds, 0, size);
  }
  
  private void add(Element2 elem, TextNode text, byte kind) { 
    if (size == capacity) grow();
    String name = elem.getName();
    names[size] = name;
    String string;
    if (text == null) {
      string = null;
    } else {
      string = text.getValue();
    }
    values[size] = string;
    kinds[size] = kind;
    nodes[size] = elem;
    size++;
  }
  
  // Falls back to the length while no index has been set
  @Override public int resolveIndex() {
    return index < 0 ? getLength() : index;
  }
  
  @Override
  public boolean isEquivalent(NodeRange x, int i, NodeRange y, int j, MatchOptions mo) {
    if (x instanceof SegmentView && y instanceof SegmentView) {
      SegmentView left=(SegmentView)x;
      SegmentView right=(SegmentView)y;
      int leftIndex=x.mapIndex(i);
      int rightIndex=y.mapIndex(j);
      boolean value= (left.values[leftIndex]==null && right.values[rightIndex]==null) || 
                      left.values[leftIndex]!=null && left.values[leftIndex].equals(right.values[rightIndex]);
      return (left.names[leftIndex].equals(right.names[rightIndex]) && value) ?
               left.kinds[leftIndex]==right.kinds[rightIndex] : false;
    }
    throw new LorsaTiaError(strings[8]);
  }
  
  public byte getKind(int index) {
    return kinds[index];
  }
  
  @Override public NodeRange copy() { throw new IllegalArgumentException(strings[11]+getClass().getName()+strings[4]); }
  
  public SegmentView sliceFrom(Element2 e) {
    int i=offset, count=0;
    while(true) if (nodes[i++]!=e) count++; else break;
    if (count==0) return null;
    return new SegmentView(offset, count, this);
  }
  
  public SegmentView sliceTo(Element2 e) {
    int i=offset+length-1;
    while(true) if (nodes[i]!=e) i--; else break;
    i++;
    int count=offset+length-i;
    return count>0 ? new SegmentView(i, count, this) : null;
  }

  public String describeRange(int offset, int length) {
    String out="";
    for (int i=offset; i<offset+length; i++) {
      out+="\n"+i+strings[0]+nodes[i];
      if (kinds[i]==ORIGINAL) out+=strings[9];
      else if (kinds[i]==MODIFIED) out+=strings[3];
      else out+=strings[2]+values[i];
    }
    return out;
  }
  
  public String describe() { return describeRange(offset,length); }

  @Override
  public void setShift(int value) {
    shift=value;
  }

  @Override
  public int mapIndex(int i) {
    return i + shift - 1;
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public int getOffset() {
    return offset;
  }

  @Override
  public boolean isRoot() {
    return false;
  }

  @Override
  public int getCount() {
    return length;
  }

  @Override
  public void setIndex(int index) {
    this.index = index;
  }

  @Override
  public int getEnd() {
    return (offset + length > size) ? size : offset + length;
  }

  @Override
  public ContentItem getNode(int index) {
    return nodes[index];
  }

  private static final String[] strings;

  // Decodes the string table from two length-prefixed encoded blocks
  static {
    String[] decoded=new String[12];
    int count=0;
    String buf="";
    int bufLength=buf.length();
    char chunk='\u0002';
    int pos=-1;
    int key=185;
    boolean last=false;
    while (true) {
      pos++;
      decoded[count++]=decodeStrings(key, toChars(buf.substring(pos, pos+chunk)));
      if ((pos+=chunk)<bufLength) {
        chunk=buf.charAt(pos);
        continue;
      }
      if (last) break;
      last=true;
      buf="";
      bufLength=buf.length();
      chunk='4';
      pos=-1;
      key=148;
    }
    strings=decoded;
  }

  private static String decodeStrings(int key, char[] chars) {
    for (int i=0; i<chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask=0xDC; break;
        case 1: mask=0xD5; break;
        case 2: mask=0x0A; break;
        case 3: mask=0xFF; break;
        case 4: mask=0x53; break;
        case 5: mask=0x46; break;
        default: mask=0x59; break;
      }
      chars[i]=(char)(chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  private static char[] toChars(String s) {
    char[] c;
    if ((c=s.toCharArray()).length<2) {
      c[0]^=0x59;
    }
    return c;
  }
}
