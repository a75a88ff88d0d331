package com.lorsatia.api;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * A class for generating delta files from XML input.
 */
public abstract class XMLComparator {
  /**
   * Whether this comparator was set up with a briefcase of its own to run on.
   */
  protected boolean a;

  /**
   * Default value of the full delta configuration.
   */
  public static final String CONFIG_FULL_DELTA_DEFAULT_VALUE = decodeString(29,
      toXorChars(""));

  /**
   * Protected constructor.
   */
  protected XMLComparator() {
    // Do Nothing
  }

  /**
   * Set the state of a feature.
   *
   * @param name
   *          The feature name.
   * @param value
   *          The requested feature value.
   * @throws XMLComparatorConfigurationException
   *           If this {@link XMLComparator} does not support the requested feature or the requested
   *           feature value or if this {@link XMLComparator} can not configure itself with this
   *           feature value.
   */
  public abstract void setFeature(String name, boolean value) 
                  throws XMLComparatorConfigurationException;

  /**
   * Get the value of a feature.
   *
   * @param name
   *          The feature name.
   * @return The boolean feature value.
   * @throws XMLComparatorConfigurationException
   *           If this {@link XMLComparator} does not support the requested feature.
   */
  public abstract boolean getFeature(String name) 
                  throws XMLComparatorConfigurationException;

  /**
   * Set the object value of a property.
   *
   * @param name
   *          The property name.
   * @param value
   *          The requested property value.
   * @throws XMLComparatorConfigurationException
   *           If this {@link XMLComparator} does not support the requested property
   *           or the requested property value.
   */
  public abstract void setProperty(String name, Object value)
          throws XMLComparatorConfigurationException;

  /**
   * Get the value of a property.
   *
   * @param name
   *          The property name.
   * @return the current property object value.
   * @throws XMLComparatorConfigurationException
   *           If this {@link XMLComparator} does not support the requested property.
   */
  public abstract Object getProperty(String name)
          throws XMLComparatorConfigurationException;

  /**
   * Compare two pieces of XML and write the delta to a {@link javax.xml.transform.Result}.
   * 
   * @param input1
   *          The first input {@link Source}.
   * @param input2
   *          The second input {@link Source}.
   * @param output
   *          A {@link Result} that determines where this {@link XMLComparator} will write
   *          output data to.
   * @throws LorsaTiaProcessingException
   *           If the comparison or the writing of its result fails.
   */
  public abstract void compare(Source input1, Source input2, Result output)
                     throws LorsaTiaProcessingException;

  /**
   * Compare two pieces of XML and determine whether the {@link Source}s are equal
   * based on the current configuration.
   * 
   * @param input1
   *          The first input {@link Source}.
   * @param input2
   *          The second input {@link Source}.
   * 
   * @return True if the inputs are equal, based upon the current configuration.
   * 
   * @throws LorsaTiaProcessingException
   *           If the comparison fails.
   */
  public abstract boolean isEqual(Source input1, Source input2)
                     throws LorsaTiaProcessingException;

  /**
   * Set the listener for errors and warnings raised by the processing of this
   * {@link XMLComparator}.
   * 
   * @param listener
   *           The error handler.
   * @throws IllegalArgumentException
   *           If the error listener cannot be used.
   */
  public abstract void setErrorListener(ErrorListener listener) 
                      throws IllegalArgumentException;

  /**
   * Get the error event handler.
   * 
   * @return The current error handler.
   */
  public abstract ErrorListener getErrorListener();
  
  /**
   * Set the redistribution license content.
   * 
   * @param redistributionContent
   *        an array of longs which declare the content of this client.
   * 
   * @throws LicenseContentException
   *        The redistribution content can not be granted by this license.
   * @throws LicenseSecurityException
   *        The license could not be verified.
   */
  public abstract void setRedistributionLicenseContent( long[] redistributionContent)
      throws LicenseContentException, LicenseSecurityException;

  /**
   * Pass a license file to the {@link XMLComparator}.
   * 
   * @param licenseFile
   *        a license file
   * 
   * @throws SecurityException
   *        The license file could not be verified.
   * @throws IOException
   *        The license file is not valid or can not be decoded properly.
   * @throws LicenseContentException
   *        The license file does not support this release.
   */
  public abstract void setLicenseFile( File licenseFile) throws SecurityException, IOException,
      LicenseContentException;

  /**
   * Get a license from a license server.
   * 
   * @param licenseServerAddress
   *        the address of the license server.
   *        
   * @throws LicenseContentException
   *        The license server does not contain a valid license for this release.
   */
  public abstract void setLicenseServer( String licenseServerAddress) 
                                                      throws LicenseContentException;

  /**
   * Get a license from a license server on the given port.
   * 
   * @param licenseServerAddress
   *        the address of the license server.
   *        
   * @param port
   *        port of the license server.
   *        
   * @throws IllegalArgumentException
   *        port number is not valid.
   *        
   * @throws LicenseContentException
   *        The license server does not contain a valid license for this release.
   */
  public abstract void setLicenseServer( String licenseServerAddress, int port)
        throws IllegalArgumentException, LicenseContentException;
  
  /**
   * Set a {@link ComparisonHeartbeatListener} to be notified as this
   * {@link XMLComparator} compares your input data.
   * @param aListener the listener to set
   * @see com.lorsatia.api.ComparisonHeartbeatListener
   */
  public abstract void setComparisonHeartbeatListener(ComparisonHeartbeatListener aListener);
  
  private static char[] toXorChars(String inputStr) {
    char[] result = inputStr.toCharArray();
    if (result.length < 2) {
        result[0] = (char) (result[0] ^ 118);
    }
    return result;
  }

  private static String decodeString(int seed, char [] chars) {
    for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) ((chars[i]) ^ (seed ^ ((i%7 == 0) ? 0x91
                    : ((i%7 == 1) ? 0xAE
                : ((i%7 == 2) ? 0xE0: ((i%7 == 3) ? 0x96
                    : ((i%7 == 4) ? 0xD8: ((i%7 == 5) ? 0x2E: (0x76))))))))
                );
    }
    return (new String(chars)).intern();
  }
}
