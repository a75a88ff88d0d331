/*
 * Lets a combiner run as a Runnable. The four-argument constructor stores the briefcase, sources
 * and result, and run calls the subclass's runNow. Because run cannot throw a checked exception,
 * it keeps any LorsaTiaProcessingException for getException to return afterwards. combine always
 * throws.
 */
package com.lorsatia.api;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public abstract class RunnableXMLCombiner extends XMLCombiner implements Runnable
{
  protected LorsaTiaProcessingException exception;
  Briefcase briefcase;
  protected Source source;
  protected Source source1;
  protected Result result;
  
  /**
   * The message of the exception that combine throws.
   */
  private static String combineUnsupported = dMp118( cMp118 ( "" ));
   
   protected RunnableXMLCombiner(){ this.a = true; }
  
  protected RunnableXMLCombiner( Briefcase briefcase, Source source, Source source1, Result result )
  {
    this.a = true;
    this.briefcase = briefcase;
    this.source = source;
    this.source1 = source1;
    this.result = result;
  }


  /**
   * exception is cleared first, so after a successful run getException returns null rather than an
   * earlier failure. Only LorsaTiaProcessingException is caught; other exceptions propagate out of
   * run.
   */
  public synchronized void run()
  { 
    exception = null;
    try{ runNow(); }
    catch ( LorsaTiaProcessingException de ){ exception = de; }
  }


  public abstract void runNow() throws LorsaTiaProcessingException;


  public synchronized void combine( Source input1, Source input2, Result output )
    throws LorsaTiaProcessingException{ throw new LorsaTiaProcessingException( combineUnsupported ); }


  public LorsaTiaProcessingException getException(){ return exception; }


  /** option for encoding strings - 118 **/
  private static char [] cMp118( String s )
  {
    char [] tmp = s.toCharArray();
    if ( tmp.length < 2 ) tmp[0] = (char) (tmp[0] ^ 118);
    return tmp;
  }
  
  /** simple xor string encoding, but avoids literals in constant pool - 118 **/
  private static String dMp118( char [] c )
  {
    for ( int i = 0, len = c.length; i < len; i ++ )
    {
      int key;
      switch ( i % 5 )
      {
        case 0: key = 112; break;
        case 1: key = 46; break;
        case 2: key = 78; break;
        case 3: key = 7; break;
        default: key = 118; break;
      }
      c[i] = (char) ( c[i] ^ key );
    }
    return ( new String( c )).intern();
  }

  
}
