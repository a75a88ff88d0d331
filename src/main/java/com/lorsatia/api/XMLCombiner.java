package com.lorsatia.api;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * 
 * An XMLCombiner provides services to produce an XML result from two inputs.
 *
 */
public abstract class XMLCombiner {

	/**
	 * Whether this combiner was set up with a briefcase of its own to run on.
	 */
	protected boolean a;

	protected XMLCombiner() {
	}

	/**
	 * Defines a feature for the configuration of the XMLCombiner.
	 *
	 * @param featureName the name of the feature being set
	 * @param value the value for the feature
	 * @throws XMLCombinerConfigurationException if the feature cannot be set
	 */
	public abstract void setFeature(String featureName, boolean value) 
	throws XMLCombinerConfigurationException;
	
	/**
	 * Retrieves a feature for the configuration of the XMLCombiner.
	 *
	 * @param featureName the name of the feature to retrieve
	 * @return the value of the feature
	 * @throws XMLCombinerConfigurationException if the feature cannot be read
	 */
	public abstract boolean getFeature(String featureName) 
	throws XMLCombinerConfigurationException;
	
	/**
	 * Defines a property for the configuration of the XMLCombiner.
	 *
	 * @param propertyName the name of the property being set
	 * @param value the value for the property being set
	 * 
	 * @throws XMLCombinerConfigurationException if the property cannot be set
	 */
	public abstract void setProperty(String propertyName, Object value) 
	throws XMLCombinerConfigurationException;
	
	/**
	 * Retrieves a property for the configuration of the XMLCombiner.
	 *
	 * @param propertyName the name of the property to retrieve
	 * @return the value of the property
	 * @throws XMLCombinerConfigurationException if the property cannot be read
	 */
	public abstract Object getProperty(String propertyName) 
	throws XMLCombinerConfigurationException;
	
	/**
	 * Combine the supplied inputs into the supplied result
	 * 
	 * @param deltaInput the first input to the combine
	 * @param externalInput the second input to the combine
	 * @param output the result of the combine
	 * @throws LorsaTiaProcessingException an exception raised during the combine operation
	 */
	public abstract void combine(Source deltaInput, Source externalInput, Result output)
	throws LorsaTiaProcessingException;
	
	/**
	 * Set an error listener
	 * 
	 * @param listener Listener to use
	 * @throws java.lang.IllegalArgumentException if the listener is not accepted
	 */
	public abstract void setErrorListener(ErrorListener listener) 
		throws IllegalArgumentException;
	
	/**
	 * Get the current error listener
	 * 
	 * @return ErrorListener
	 */
	public abstract ErrorListener getErrorListener();
	
	/**
	 * Set license content from a long[] 
	 * 
	 * @param redistributionLicenseContent - the license content
	 * 
	 * @throws LicenseContentException if the content is not valid
	 * @throws LicenseSecurityException if the security permissions prevent setting a license
	 */
	public abstract void setRedistributionLicenseContent(long [] redistributionLicenseContent)
		throws LicenseContentException, LicenseSecurityException;
	
	/**
	 * Set license content from License file
	 * 
	 * @param licenseFile - the license file
	 * 
	 * @throws SecurityException if the security permissions prevent setting a license, or the license
	 * file cannot be accessed
	 * @throws IOException if an IO exception occurs
	 * @throws LicenseContentException if the content is not valid
	 */
	public abstract void setLicenseFile(File licenseFile) 
		throws SecurityException, IOException, LicenseContentException;
	
	/**
	 * Set the License server, using the default port.
	 * 
	 * @param licenseServer - the name of the license server
	 * 
	 * @throws IllegalArgumentException if the license server argument is invalid
	 * @throws LicenseContentException if the content is not valid
	 */
	public abstract void setLicenseServer(String licenseServer) 
		throws IllegalArgumentException, LicenseContentException;
	
	/**
	 * Set the License server with a specific port.
	 * 
	 * @param licenseServer - the name of the license server
	 * @param port - the port on which to attempt the connection
	 * 
	 * @throws IllegalArgumentException if the license server arguments are invalid
	 * @throws LicenseContentException if the content is not valid
	 */
	public abstract void setLicenseServer(String licenseServer, int port) 
		throws IllegalArgumentException, LicenseContentException;
}
