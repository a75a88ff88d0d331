/*
 * Runs one combine of two XML inputs into one output through a briefcase. combine sets up the
 * briefcase and error listener, then loadInputs reads and checks both Sources, and the output item
 * is filled by one of three routines chosen by the element type of the first input item. The
 * result is written to the Result. After each stage, a fatal error seen by the listener ends the
 * run early. combine and runNow are synchronized because they share the item fields and the
 * briefcase. One boolean feature can be switched through setFeature, and it is passed to the
 * combine routine and the output.
 */
package com.lorsatia.api;

import com.lorsatia.a.d;
import com.lorsatia.a.f;
import com.lorsatia.a.jb;
import com.lorsatia.a.kb;
import com.lorsatia.a.l;
import com.lorsatia.a.n;
import com.lorsatia.a.x;
import com.lorsatia.a.y;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Main class for Combiner classes
 * 
 */

class CombinerImpl extends RunnableXMLCombiner
{
    /**
     * Holds the INPUT_DOC2 item, which loadInputs fills from infile1. doc1Item holds INPUT_DOC1,
     * which is filled from infile2.
     */
    private y doc2Item;

    private y doc1Item;

    /**
     * Taken from the briefcase after the inputs load. It receives both input items and is written
     * to the Result at the end of combine.
     */
    private x output;

    private ErrorListener errorListener;

    /**
     * When the no-argument constructor is used, combine replaces this with a new factory briefcase
     * on every call.
     */
    private d briefcase;

    /**
     * Defaults to true. Only a name equal to featureName changes it.
     */
    private boolean featureValue =true ;

    final private static String featureName = decode(toChars(""));

    /**
     * Indexes as used: 0 for a null name, 1 for any property name, 2 for an unknown feature, 3
     * when runNow is called without constructor inputs.
     */
    final private static String [] messages = {

        //0
        decode(toChars("")),

        //1
        decode(toChars("")),

        // 2
        decode(toChars("")),
        
        // 3  
        decode(toChars("")),                                               
    };

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Exactly one feature name is accepted. A null name throws IllegalArgumentException, and any
     * other name throws the configuration exception.
     */
    public void setFeature(String name, boolean value) throws XMLCombinerConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException(messages[0]);
        } else if (name.equals(featureName)) {
            this.featureValue = value;
        } else {
            throw new XMLCombinerConfigurationException(messages[2]);
        }
    }

    public boolean getFeature(String name) throws XMLCombinerConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException(messages[0]);
        } else if (name.equals(featureName)) {
            return this.featureValue;
        } else {
            throw new XMLCombinerConfigurationException(messages[2]);
        }
    }

    /**
     * No properties are supported, so every non-null name throws.
     */
    public void setProperty(String name, Object value) throws XMLCombinerConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException(messages[0]);
        } else {
            throw new XMLCombinerConfigurationException(messages[1]);
        }
    }

    public Object getProperty(String name) throws XMLCombinerConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException(messages[0]);
        } else {
            throw new XMLCombinerConfigurationException(messages[1]);
        }
    }

    /**
     * Default constructor
     */

    CombinerImpl() {
        // With a false, combine builds its own briefcase and runNow refuses to run.
        a = false;
    }

    /**
     * Constructor
     * 
     * @param briefcase
     * @param document1
     * @param document2
     * @param result
     */

    CombinerImpl( Briefcase briefcase, Source document1, Source document2, Result result) {
        super(briefcase, document1, document2, result);
        // A Briefcase that is not a d fails here with ClassCastException.
        this.briefcase = (d) briefcase;
        a = true;
    }

    /**
     * Load inputs
     * 
     * @param infile1
     * @param infile2
     * @throws LorsaTiaProcessingException
     */

    private void loadInputs( Source infile1, Source infile2) throws LorsaTiaProcessingException {
        // Never null here, because combine sets a listener before it calls loadInputs.
        ErrorListener errorListener = getErrorListener();

        /* the INPUT_DOC1 item is loaded from the second source */
        doc1Item = (y) briefcase.getItem(Briefcase.INPUT_DOC1);
        doc1Item.d( false);
        doc1Item.b(true);
        doc1Item.c( false);
        doc1Item.a(infile2, errorListener);

        // On a fatal error, code 5 is logged and loading stops, so later items stay unloaded.
        // combine then returns on its own fatal check.
        if (errorListener.getFatalDetected()) {
            briefcase.e().a(5, null, null);
            return;
        }

        validateItem(doc1Item);

        if (errorListener.getFatalDetected()) {
            briefcase.e().a(5, null, null);
            return;
        }

        /* the INPUT_DOC2 item is loaded from the first source */
        doc2Item = (y) briefcase.getItem(Briefcase.INPUT_DOC2);
        doc2Item.d( false);
        doc2Item.b(false);
        doc2Item.c( false);
        doc2Item.a(infile1, errorListener);

        if (errorListener.getFatalDetected()) {
            briefcase.e().a(5, null, null);
            return;
        }

        validateItem(doc2Item);

        if (errorListener.getFatalDetected()) {
            briefcase.e().a(5, null, null);
            return;
        }

        // A count mismatch is logged with code 4 and the t(1) values of both items. The check
        // after it decides whether loading goes on.
        if (!sameCount()) {
            briefcase.e().a(4, doc2Item.t(1), doc1Item.t(1));
        }

        if (errorListener.getFatalDetected()) {
            briefcase.e().a(5, null, null);
            return;
        }

        briefcase.l();
    }

    private boolean validateItem( y item) throws LorsaTiaProcessingException {
        /* report inconsistent item states through the error log */
        if(item.v() && !item.x())
            briefcase.e().b( 50, item, 0);

        if(!item.v() && item.x())
            briefcase.e().a( 49, item, 0);

        n.a(briefcase, item, 0);

        if(item.x())
        {
            n.b(briefcase, item, 0);
        }

        return true;
    }

    /**
     * Compares the count values of both documents
     * 
     * @return true if both documents have the same count
     */

    private boolean sameCount() {
        // Compares the s(1) values of the two items.
        return (doc1Item.s(1) == doc2Item.s(1));
    }

    /**
     * Process the input sources and write results to the output
     * 
     * @param infile1
     *                Source
     * @param infile2
     *                Source
     * @param outfile
     *                Result
     * @throws LorsaTiaProcessingException when there is an error processing the input
     */

    public synchronized void combine( Source infile1, Source infile2, Result outfile) throws LorsaTiaProcessingException {

        // A fresh briefcase per call keeps state from leaking between calls.
        if (!a) {
            briefcase = (d) BriefcaseFactory.newInstance().newBriefcase();
        }

        /* initialize all the procesor blocks */
        new n();
        new jb();  
        new l();
        new f();
        ComparatorImpl.a( this.getClass());
       
        /* Initialise the variable instructions */
        briefcase.j().d();                                
        briefcase.i().a();
        briefcase.j().d(Props.d);
        briefcase.j().e(Props.f);
   
        // Null, or an earlier DefaultErrorHandler, is replaced with a new handler, so a fatal flag
        // from the last run is cleared. A custom listener is kept with its current state.
        if (this.errorListener == null || this.errorListener instanceof DefaultErrorHandler) {
            this.setErrorListener( new DefaultErrorHandler());
	}

        briefcase.e().a(this.errorListener);

        if(Props.a) {
            ComparatorImpl.a( this.errorListener, briefcase, false);
        }
       
        this.loadInputs(infile1, infile2); 

        // loadInputs returns quietly on a fatal error, so this check is what stops combine.
        if (this.errorListener.getFatalDetected()) {
            return;
        }
        
        briefcase.l();                                                  
        this.output = briefcase.d();                       
        // Slot 0 gets the item read from infile1 and slot 1 the item read from infile2.
        this.output.a(0, doc2Item);
        this.output.a(1, doc1Item);   
        this.output.v();
     
        // When both h and i checks hold, output.q(0,0) is used. Otherwise A(0) picks the routine:
        // equal to i().h calls l.a, equal to i().m calls kb.a, and anything else calls jb.a. Each
        // routine gets doc2Item before doc1Item.
        if(doc1Item.h(2, briefcase.i().e) && doc1Item.i(3, briefcase.i().k)) {
            this.output.q(0, 0);
        } else {
          
            int elementType = doc1Item.A(0);

            if (elementType == briefcase.i().h) {
                l.a(briefcase, doc2Item, 0, doc1Item, 0, featureValue, this.output);
            } else if (elementType == briefcase.i().m) {
                kb.a(briefcase, doc2Item, 0, doc1Item, 0, featureValue, this.output);
            } else {
                jb.a(briefcase, doc2Item, 0, doc1Item, 0, featureValue, this.output);
            }
        }
        

        this.output.e(false);               
        this.output.c(featureValue); 
        this.output.b(false);

        // A fatal error during combining logs code 5, and nothing is written to outfile.
        if (this.errorListener.getFatalDetected()) {
            briefcase.e().a(5, null, null);
            return;
        }

        this.output.a(outfile, this.errorListener);
    }

    /**
     * Works only after the four-argument constructor. It combines the inherited source, source1
     * and result fields.
     */
    synchronized public void runNow() throws LorsaTiaProcessingException {
        if (!a) {
            throw new LorsaTiaProcessingException(messages[3]);
        } else {
            this.combine(source, source1, result);
        }
    }

    /**
     * Returns the string's characters and changes the first one when there are fewer than two.
     * decode then works on this array in place.
     */
    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length<2) chars[0]^=126; return chars;
    }

    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for(int i=0, ml=chars.length; i<ml; i++) {
            switch(i%5) {
                case 0: chars[i] ^= '#'; break;
                case 1: chars[i] ^= 'S'; break;
                case 2: chars[i] ^= 'a'; break;
                case 3: chars[i] ^= 'i'; break;
                default: chars[i] ^= '~'; break;
            }
        } return (new String(chars)).intern();
    }
}
