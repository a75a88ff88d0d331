package com.lorsatia.api;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An {@link XMLReader} that compares two inputs, each given by a parent {@link XMLReader}
 * and an {@link InputSource}.
 * 
 * @see com.lorsatia.api.XMLComparator
 */

public  interface XMLComparatorFilter extends XMLReader {
  
  /**
   * Returns the input 1 parent {@link XMLReader} associated with this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @return the Input1 Parent {@link XMLReader}.
   */
  public XMLReader getInput1Parent(); 
  
  /**
   * Sets the input 1 Parent {@link XMLReader} of this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @param parent The Input 1 Parent {@link XMLReader}.
   */
  public void setInput1Parent(XMLReader parent);
  
  /**
   * Returns the input 1 {@link InputSource} for this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @return the Input 1  {@link InputSource}. 
   */
  public InputSource getInput1InputSource();
  
  /**
   * Sets the input 1 {@link InputSource} for this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @param input The input 1 {@link InputSource}.
   */
  public void setInput1InputSource(InputSource input);
  
  /**
   * Returns the input 2 parent {@link XMLReader} associated with this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @return the Input2 Parent {@link XMLReader}.
   */
  public XMLReader getInput2Parent(); 
  
  /**
   * Sets the input 2 Parent {@link XMLReader} of this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @param parent The Input 2 Parent {@link XMLReader}.
   */
  public void setInput2Parent(XMLReader parent);
  
  /**
   * Returns the input 2 {@link InputSource} for this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @return the Input 2  {@link InputSource}. 
   */
  public InputSource getInput2InputSource();
  
  /**
   * Sets the input 2 {@link InputSource} for this {@link XMLComparatorFilter} 
   * instance.
   * 
   * @param input The input 2 {@link InputSource}.
   */
  public void setInput2InputSource(InputSource input);
  
  /**
   * Set the listener for errors and warnings raised by the processing of this
   * {@link XMLComparatorFilter}.
   * 
   * @param listener
   *           The error handler.
   */
  public void setErrorListener(ErrorListener listener);
  
}
