/*
 * Compares two XML sources through a working object of type d (the briefcase), from which it takes
 * the two input items and the output item. Both compare and isEqual follow the same steps in
 * order. First they create a briefcase when the object was built without one. Then they call
 * checkSigner, configure the briefcase from Props and the feature flags, install the error
 * listener, optionally call checkExpiry, and run loadInputs. compare then fills an output and
 * writes it to the Result, while isEqual returns only the boolean from n.a. The public methods are
 * synchronized because first, second and output are per-instance fields reused on every call.
 */
package com.lorsatia.api;

import com.lorsatia.a.d;
import com.lorsatia.a.f;
import com.lorsatia.a.jb;
import com.lorsatia.a.l;
import com.lorsatia.a.n;
import com.lorsatia.a.x;
import com.lorsatia.a.y;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

class ComparatorImpl extends RunnableXMLComparator
{
  /**
   * loadInputs sets these from briefcase items 7 and 8, and compare and isEqual then read them;
   * each call overwrites them.
   */
  private y first;
  private y second;
  /**
   * Only compare fetches output, and only after both inputs loaded without a fatal error.
   */
  private x output;
  private ErrorListener errorListener;
  /**
   * Stays null until the four-argument constructor runs, or until compare or isEqual runs with a
   * false.
   */
  private d briefcase = null;

  public ErrorListener getErrorListener() { return this.errorListener; }
  public void setErrorListener( ErrorListener listener ) { this.errorListener = listener; }

  /**
   * compare and isEqual pass featureOne to briefcase.j().a. featureTwo goes to checkExpiry as
   * suppressWarning, so true stops the printed warning.
   */
  private boolean featureOne = false;
  private static final String FEATURE_ONE_NAME = dMp0( cMp0 ( "" ));
  private boolean featureTwo = false;
  private static final String FEATURE_TWO_NAME = dMp0( cMp0 ( "" ));

  /**
   * Only the two names held in FEATURE_ONE_NAME and FEATURE_TWO_NAME are accepted; any other
   * non-null name raises the configuration exception. A change takes effect at the next compare or
   * isEqual.
   */
  public void setFeature( String name, boolean b ) throws XMLComparatorConfigurationException
  {
    if ( name == null ) throw new IllegalArgumentException( strings[ 1 ] );
    if ( name.equals( FEATURE_ONE_NAME )) { featureOne = b; return; }
    if ( name.equals( FEATURE_TWO_NAME )) { featureTwo = b; return; }
    throw new XMLComparatorConfigurationException( strings[ 2 ] );
  }

  public boolean getFeature( String name ) throws XMLComparatorConfigurationException
  {
    if ( name == null ) throw new IllegalArgumentException( strings[ 1 ] );
    if ( name.equals( FEATURE_ONE_NAME )) return featureOne;
    if ( name.equals( FEATURE_TWO_NAME )) return featureTwo;
    throw new XMLComparatorConfigurationException( strings[ 2 ] );
  }

  /**
   * No property is supported: any non-null name raises the configuration exception.
   */
  public void setProperty( String name, Object o ) throws XMLComparatorConfigurationException
  {
    if ( name == null ) throw new IllegalArgumentException( strings[ 1 ] );
    throw new XMLComparatorConfigurationException( strings[ 0 ] );
  }

  public Object getProperty( String name ) throws XMLComparatorConfigurationException
  {
    if ( name == null ) throw new IllegalArgumentException( strings[ 1 ] );
    throw new XMLComparatorConfigurationException( strings[ 0 ] );
  }

  /**
   * With a false, compare and isEqual build their own briefcase, and runNow throws because no
   * sources were stored.
   */
  ComparatorImpl() { this.a = false; }

  /**
   * The cast to d means a Briefcase of any other type fails here with ClassCastException.
   */
  ComparatorImpl( Briefcase briefcase, Source source, Source source1, Result result )
  {
    super( briefcase, source, source1, result );
    this.briefcase = (d) briefcase;
    this.a = true;
  }


  /**
   * If the listener reports a fatal error after any step, briefcase.e().a(5, null, null) is called
   * and the method returns, so second is never loaded when first fails. On success briefcase.l()
   * is called.
   */
  private void loadInputs( Source source, Source source1 ) throws LorsaTiaProcessingException
  {
    ErrorListener errorListener = getErrorListener();

    first = (y) briefcase.getItem(7);
    // second gets the same three flags cleared below, so both inputs are read with the same
    // settings.
    first.d( false );
    first.b( false );
    first.c( false );
    first.a( source, errorListener );
    if ( errorListener.getFatalDetected() )
    {
      briefcase.e().a( 5, null, null );
      return;
    }
    checkDocument( first );
    if ( errorListener.getFatalDetected() )
    {
      briefcase.e().a( 5, null, null );
      return;
    }

    second = (y) briefcase.getItem(8);
    second.d( false );
    second.b( false );
    second.c( false );
    second.a( source1, errorListener );
    if ( errorListener.getFatalDetected() )
    {
      briefcase.e().a( 5, null, null );
      return;
    }
    checkDocument( second );
    if ( errorListener.getFatalDetected() )
    {
      briefcase.e().a( 5, null, null );
        return;
    }

    // When the s(1) values differ, code 4 is raised with both t(1) values; the following check
    // catches a fatal report from this step.
    if ( first.s(1) != second.s(1) )  briefcase.e().a( 4, first.t(1), second.t(1) );
    if ( errorListener.getFatalDetected() )
    {
      briefcase.e().a( 5, null, null );
      return;
    }

    briefcase.l();
  }

  /**
   * Raises code 50 when v() is true and x() false, or code 49 in the reverse case. It always calls
   * n.a, and calls n.b only when both are true. It always returns true, so loadInputs relies on
   * the listener's fatal flag instead.
   */
  private boolean checkDocument( y document ) throws LorsaTiaProcessingException
  {
    if ( document.v() && ( document.x() == false )) briefcase.e().b( 50, document, 0 );
    if ( document.v() == false && ( document.x() == true )) briefcase.e().a( 49, document, 0 );
    n.a( briefcase, document, 0 );
    if (( document.x() ) && ( document.v()) ) n.b( briefcase, document, 0 );
    return true;
  }


  /**
   * Repeats the s(1) test that raises code 4 in loadInputs.
   */
  private boolean sameStructure()
  {
    return ( first.s(1) == second.s(1) );
  }
  
  
  // checkSigner compares the signers of the class with the
  // 'trusted certificate', which is an embedded text version of a
  // public certificate.
  
  // checkSigner throws a SecurityException where no signer matches the
  // 'trusted certificate', or, when Props.strictSigners is set, where signing is absent.
  static void checkSigner( Class clazz ) throws SecurityException
  {
    String trustedCertificate = strings[ 11 ];
    Certificate trusted;
        
    // Both parse and charset failures become SecurityException, so callers see only one exception
    // type.
    try
    {
      BufferedInputStream bis = new BufferedInputStream( new ByteArrayInputStream( trustedCertificate.getBytes( strings[ 8 ] )));
      CertificateFactory factory = CertificateFactory.getInstance( strings[ 9 ] );
      trusted = factory.generateCertificate( bis );
    }
    catch( CertificateException ce ){ throw new SecurityException( strings[ 15 ] ); }
    catch( UnsupportedEncodingException ue ){ throw new SecurityException( strings[ 18 ] ); }
        
    // getSigners returns null for unsigned classes, which pass unless Props.strictSigners is true.
    Object[] signers = clazz.getSigners();
    if ( signers == null ) 
    {
      if ( Props.strictSigners )
      {
        // The message is eight strings joined by the value of the system property named by
        // strings[6].
        String newline = System.getProperty( strings[ 6 ] );
        throw new SecurityException(
          strings[ 17 ] + newline + 
          strings[ 5 ] + newline + 
          strings[ 16 ] + newline + 
          strings[ 4 ] + newline + 
          strings[ 7 ] + newline + 
          strings[ 14 ] + newline + 
          strings[ 13 ] + newline +
          strings[ 12 ] );
      }
      // non-strict mode: unsigned code is accepted.
      return;
    }
    // One matching signer is enough; if signers exist but none match, the call fails even when
    // strictSigners is false.
    for ( int i = 0; i < signers.length; i++ )
    {
      if ( signers[i].equals( trusted )) return;
    }
    throw new SecurityException( strings[ 10 ] );
  }


  /**
   * Raises code 6 and returns when Props.expiryDate fails to parse with the pattern in strings[19]
   * or has already passed. Otherwise it prints a warning when now plus expiryDays is after expiry.
   * Example: with expiryDays 30 and expiry 20 days away, now plus 30 lies past expiry, so the
   * warning prints unless suppressWarning is true.
   */
  static void checkExpiry( ErrorListener errorListener, d briefcase, boolean suppressWarning ) throws LorsaTiaProcessingException
  {
    Calendar now = Calendar.getInstance();
    Calendar expiry = Calendar.getInstance();
   
    SimpleDateFormat f = new SimpleDateFormat( strings[ 19 ] );
    try
    {
      expiry.setTime( f.parse( Props.expiryDate ));
      if ( now.after( expiry )){ briefcase.e().a( 6, null, null );  return; }
    }
    catch( ParseException pe ){ briefcase.e().a( 6, null, null ); return; }

    now.add( now.DATE, Props.expiryDays );
    if ( ( suppressWarning == false ) && ( now.after( expiry ))) System.out.println( strings[ 20 ] + Props.expiryDate );
  }  

  /**
   * Output is built only after a load with no fatal error. When n.a returns true, output gets t(0,
   * 0); otherwise the six-argument n.a fills it. The last fatal check, made after e(true), skips
   * writing the result.
   */
  public synchronized void compare( Source source, Source source1, Result result ) throws LorsaTiaProcessingException
  {
    // Without a briefcase from the constructor, each call makes a new one, so no briefcase state
    // carries between calls.
    if ( a == false ) briefcase = (d) BriefcaseFactory.newInstance().newBriefcase();

    // this forces other classes in package to load.

    new n();
    new jb();
    new l();
    new f();

    // Runs before any configuration, so a SecurityException leaves the briefcase untouched.
    checkSigner( getClass() );

    // j().d() and i().a() are called before the Props values and featureOne are applied, on every
    // call.
    briefcase.j().d();
    briefcase.i().a();
    briefcase.j().d( Props.configD );
    briefcase.j().e( Props.configF );
    briefcase.j().a( featureOne );

    // A caller's own listener is kept, but a null or default listener is replaced with a new
    // DefaultErrorHandler on each call.
    if ( errorListener == null || errorListener instanceof DefaultErrorHandler ) setErrorListener( new DefaultErrorHandler() );
    briefcase.e().a( errorListener );

    // Code 6 from checkExpiry does not stop the call here; only the fatal check after loadInputs
    // can.
    if ( Props.expiryEnabled ) checkExpiry( errorListener, briefcase, featureTwo );
    loadInputs( source, source1 );
    
    if ( errorListener.getFatalDetected() ) return;
    briefcase.l();
    output = briefcase.d();
    output.a( 0, first );
    output.a( 1, second );
    output.v();
    if ( n.a( briefcase, false, first, 0, second, 0 )){
      output.t( 0, 0 );
    }
    else{
      n.a( briefcase, first, 0, second, 0, output );
    }

    output.e( true );

    if ( errorListener.getFatalDetected() ) { briefcase.e().a( 5, null, null ); return; }
    output.a( result, errorListener );
  }


  /**
   * Same setup and loading as compare, but with no output: returns false after a fatal load error,
   * and otherwise the n.a result that compare also uses.
   */
  public synchronized boolean isEqual( Source source, Source source1 ) throws LorsaTiaProcessingException
  {
    if ( a == false ) briefcase = (d) BriefcaseFactory.newInstance().newBriefcase();

    // this forces other classes in package to load.

    new n();
    new jb();
    new l();
    new f();

    checkSigner( getClass() );

    briefcase.j().d();
    briefcase.i().a();
    briefcase.j().d( Props.configD );
    briefcase.j().e( Props.configF );
    briefcase.j().a( featureOne );

    if ( errorListener == null || errorListener instanceof DefaultErrorHandler ) setErrorListener( new DefaultErrorHandler() );
    briefcase.e().a( errorListener );

    if ( Props.expiryEnabled ) checkExpiry( errorListener, briefcase, featureTwo );
    loadInputs( source, source1 );

    if ( errorListener.getFatalDetected() ) return false;
    boolean result = n.a( briefcase, false, first, 0, second, 0 );
    return result;
  }


  /**
   * Uses the sources and result stored by the four-argument constructor.
   */
  public synchronized void runNow() throws LorsaTiaProcessingException
  {
    if ( a == false ) throw new LorsaTiaProcessingException( strings[ 3 ] );
    compare( source, source1, result );
  }
  
  
  /** option for encoding strings - 0 **/
  private static char [] cMp0( String s )
  {
    // For a single-char input, that char is XORed with 78 before dMp0 runs.
    char [] tmp = s.toCharArray();
    if ( tmp.length < 2 ) tmp[0] = (char) (tmp[0] ^ 78);
    return tmp;
  }
  
  /** simple xor string encoding, but avoids literals in constant pool - 0 **/
  private static String dMp0( char [] c )
  {
    // Each char is XORed with a key chosen by its index modulo 5; for example, index 7 gives 2 and
    // key 125. Running it twice restores the input.
    for ( int i = 0, len = c.length; i < len; i ++ )
    {
      int key;
      switch ( i % 5 )
      {
        case 0: key = 117; break;
        case 1: key = 16; break;
        case 2: key = 125; break;
        case 3: key = 17; break;
        default: key = 78; break;
      }
      c[i] = (char) ( c[i] ^ key );
    }
    return ( new String( c )).intern();
  }

  
  /**
   * Filled once by the static block below. Fixed indexes: 1 for a null name, 2 for an unknown
   * feature, 0 for any property.
   */
  static private String[] strings = new String[21];
  static
  {

strings[ 0 ] = dMp0( cMp0 ( "" ));
strings[ 1 ] = dMp0( cMp0 ( "" ));
strings[ 2 ] = dMp0( cMp0 ( "" ));
strings[ 3 ] = dMp0( cMp0 ( "" ));
strings[ 4 ] = dMp0( cMp0 ( "" ));
strings[ 5 ] = dMp0( cMp0 ( "" ));
strings[ 6 ] = dMp0( cMp0 ( "" ));
strings[ 7 ] = dMp0( cMp0 ( "" ));
strings[ 8 ] = dMp0( cMp0 ( "" ));
strings[ 9 ] = dMp0( cMp0 ( "" ));
strings[ 10 ] = dMp0( cMp0 ( "" ));
strings[ 11 ] = dMp0( cMp0 ( "" ));
strings[ 12 ] = dMp0( cMp0 ( "" ));
strings[ 13 ] = dMp0( cMp0 ( "" ));
strings[ 14 ] = dMp0( cMp0 ( "" ));
strings[ 15 ] = dMp0( cMp0 ( "" ));
strings[ 16 ] = dMp0( cMp0 ( "" ));
strings[ 17 ] = dMp0( cMp0 ( "" ));
strings[ 18 ] = dMp0( cMp0 ( "" ));
strings[ 19 ] = dMp0( cMp0 ( "" ));
strings[ 20 ] = dMp0( cMp0 ( "" ));
  }



}
