package com.lorsatia.api;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * An abstract class implementing Runnable and accepting the java
 * XML defined type javax.xml.transform.Source objects, used when comparing XML.
 * The result is captured in an object implementing javax.xml.transform.Result
 */

public abstract class RunnableXMLComparator extends XMLComparator implements Runnable {

    Briefcase briefcase;
    protected Source source, source1;
    protected Result result;
    protected LorsaTiaProcessingException exception;

    protected RunnableXMLComparator() {
        a = true;
    }
    
    /**
     * Construct a RunnableXMLComparator taking 4 parameters: the <code>Briefcase</code>,
     * the 2 XML <code>Source</code>s to be compared and the
     * <code>Result</code> object to which the result will be written.
     * @param briefcase the briefcase that may contain an instance of an XMLFilter
     * @param source1 an XML source
     * @param source2 an XML source
     * @param result Result object to which the result will be written.
     * @see XMLComparator 
     **/
    protected RunnableXMLComparator(Briefcase briefcase, Source source1, Source source2, Result result) {
	a = true;
	this.briefcase = briefcase;
	this.source = source1;
	this.source1 = source2;
	this.result = result;
    }
        
    public synchronized void run() {
        exception = null;
        try {
            runNow();
        } catch (LorsaTiaProcessingException e) {
            exception = e;
        }
    }
    
    public abstract void runNow() throws LorsaTiaProcessingException;

    /**
     * This method is not supported: use runNow instead.
     * @param newOutputXML a <code>Source</code> object that contains an XML representation of output.
     * @param oldVersionXML a <code>Source</code> object that contains an XML representation of the older input version.
     * @param locateResult a <code>Result</code> object to which the result will be written.
     * @exception LorsaTiaProcessingException always thrown.
     */
    public synchronized void compare(Source newOutputXML, Source oldVersionXML, Result locateResult) throws LorsaTiaProcessingException {
	throw new LorsaTiaProcessingException(errorMessage);
    }
    
    public LorsaTiaProcessingException getException() {
        return exception;
    }
    
    private static String errorMessage = decode(toChars(""));
    private static String decode(char[] encodedChars) {
	char[] decodeKey = new char[] {125, 6, 31, 68, 8 };
	char[] clearChars = encodedChars;
	for (int i = 0, limit = clearChars.length; i < limit; i++) {
	    clearChars[i] = (char)(clearChars[i] ^ decodeKey[i%5]);
	}
	return new String(clearChars).intern();
    }
    private static char[] toChars(String s) {
	char[] chars = s.toCharArray();
	// strings shorter than two characters get an extra XOR on the first character
	if (chars.length < 2) {
	    chars[0] = (char) (chars[0] ^ 8);
	}
	return chars;
    }
        
}
