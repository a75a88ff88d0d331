/*
 * Finds pipeline definitions on the class path and in plugin folders, parses each into a
 * DCPConfiguration, and wraps each one as a Pipeline whose parameters come from the definition's
 * defaults. discoverPipelines first calls collectPipelineNames to read Properties index files,
 * which supply resource paths. It opens each path through up to three lookups, then scans the
 * folder around the code source and folders named in FeatureSettings. Results are keyed by
 * configuration id in a TreeMap, so a later definition with the same id replaces an earlier one.
 * Log text and the index resource name come from a string table that the static initializer fills.
 */
package com.lorsatia.core.framework;

import com.lorsatia.clark.ResourceUtils;
import com.lorsatia.factory.FeatureSettings;
import com.lorsatia.core.DXPParameterDefinition;
import com.lorsatia.cores9api.DCPConfiguration;
import com.lorsatia.cores9api.PipelinedComparatorS9;
import com.lorsatia.framework.Pipeline;
import com.lorsatia.framework.PipelineRunnerBase;
import com.lorsatia.framework.parameters.BooleanParameter;
import com.lorsatia.framework.parameters.Parameter;
import com.lorsatia.framework.parameters.ParameterMode;
import com.lorsatia.framework.parameters.StringParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.InputSource;

public class PipelineRegistry extends Pipeline {

	public PipelineRegistry(DCPConfiguration c) {
		// The parameter list is built in a static helper because it must exist before the
		// superclass constructor runs. The configuration is stored afterwards for getDcp.
		super(c.getDescription(), buildParameterList(c), "");
		configuration = c; 
	}

	/**
	 * The runtime type of each default value picks the parameter kind. String defaults become
	 * required StringParameters and Boolean defaults become optional BooleanParameters. A
	 * definition with any other default, including null, is dropped, and both kinds are tied to
	 * PipelinedComparatorS9.class.
	 */
	private static List<Parameter<?>> buildParameterList(DCPConfiguration c) {
		List<Parameter<?>> js9ParameterList = new ArrayList<Parameter<?>>();
		for (DXPParameterDefinition parameterDefinition : c.getParameterList()) {
			Object defaultValueObject = parameterDefinition.getDefaultValue();
			if (defaultValueObject instanceof String) {
				js9ParameterList.add(new StringParameter(PipelinedComparatorS9.class, 
						ParameterMode.REQUIRED, parameterDefinition.getName(), 
						parameterDefinition.getDescription(), null, null, (String)defaultValueObject));
			} else if (defaultValueObject instanceof Boolean) {
				js9ParameterList.add(new BooleanParameter(PipelinedComparatorS9.class, 
						ParameterMode.OPTIONAL, parameterDefinition.getName(), 
						parameterDefinition.getDescription(), null, null, ((Boolean)defaultValueObject).booleanValue()));
			}
		}
		return js9ParameterList;
	}

	@Override
	public PipelineRunnerBase newRunnerInstance(Map<Parameter<?>, Object> actualParams) {
		// Each run gets a fresh CancelCheck runner bound to this pipeline and the caller's actual
		// parameter values.
		return new CancelCheck(this, actualParams);
	}



	public static List<PipelineRegistry> discoverPipelines() {
		// Keying by id in a TreeMap removes duplicate ids, keeping the last one parsed, and
		// returns the result sorted by id.
		Map<String, PipelineRegistry> map = new TreeMap<String, PipelineRegistry>(); 

		FeatureSettings fs = new FeatureSettings();
		// Must be initialized before the getSetting calls in the folder search below.
		fs.initialize();

		Set<String> resourcePathSet = new TreeSet<String>();
		// Both loaders are queried. The TreeSet drops paths found twice when the loaders share an
		// index file, and it sorts the paths.
		collectPipelineNames(resourcePathSet, strings[3], Thread.currentThread().getContextClassLoader());
		collectPipelineNames(resourcePathSet, strings[3], PipelineRegistry.class.getClassLoader()); 

		for (String resourcePath : resourcePathSet) {
			InputStream inputStream = null;
			InputSource is = null;
			try {
				// The lookups run in order: context loader, this class, then the system loader.
				// Each later one runs only while no stream is open. The system id is set from the
				// resource URL so the parser can resolve relative references.
				inputStream = Thread.currentThread().getContextClassLoader()
					      .getResourceAsStream(resourcePath);
				if (inputStream != null) {
					is = new InputSource(inputStream);
					is.setSystemId(Thread.currentThread().getContextClassLoader().getResource(resourcePath).toString());
				}
			} catch (Exception e) {
				System.out.println(strings[4] + resourcePath + strings[1] + e);
			}

			if (inputStream == null) {
				try {
					// A name without a leading slash is resolved relative to this class's package,
					// unlike a ClassLoader lookup.
					inputStream = PipelineRegistry.class.getResourceAsStream("" + resourcePath);
					if (inputStream != null) {
						is = new InputSource(inputStream);
						is.setSystemId(PipelineRegistry.class.getResource("" + resourcePath).toString());
					}
				} catch (Exception e) {
					System.out.println(strings[8] + resourcePath + strings[10] + e);
				}
			}

			if (inputStream == null) {
				try {
					InputStream systemLoaderStream = ClassLoader.getSystemResourceAsStream(resourcePath);
					if (systemLoaderStream != null) { 
						is = new InputSource(systemLoaderStream);
						is.setSystemId(ClassLoader.getSystemResource(resourcePath).toString());
					}	
				} catch (Exception e) {
					System.out.println(strings[4] + resourcePath + strings[2] + e);
				}
			}

			if (is != null) {
				try {
					// A failed parse is logged and skipped, so one bad definition does not stop
					// discovery of the rest.
					DCPConfiguration dcp = new DCPConfiguration(is, true);
					map.put(dcp.getId(), new PipelineRegistry(dcp));
				} catch (Exception e) {
					System.err.println(strings[0] + resourcePath + strings[9] + e + strings[7]);
				}
			}
		}

		// Finally search the folder
		File parentDirectory = null;
		try {
			// The code source location is a jar file or class directory, and its parent folder is
			// searched. If any of these exceptions is caught, parentDirectory stays null and the
			// whole folder search, including the settings folders, is skipped.
			URL containerLocation = PipelineRegistry.class.getProtectionDomain().getCodeSource().getLocation();      
			URI containingJAR = new URI(containerLocation.getPath());
			parentDirectory = new File(containingJAR.getPath());
		} catch (SecurityException ex) {
			
		} catch (URISyntaxException ex) {
			
		} catch (NullPointerException ex) { 
			
		}
		List<File> pluginPath = new ArrayList<File>();
		if (parentDirectory != null) { 
			pluginPath.add(parentDirectory.getParentFile());			
			String jarContainer = parentDirectory.getParentFile().getPath().toString();
			// Adds the configured folders that differ from the code source's parent, adding each
			// distinct folder once. For example, if the parent equals the strings[6] setting but
			// not the strings[5] one, only the strings[5] folder is added. If the two settings
			// equal each other but not the parent, that folder is added once.
			if (jarContainer.equals(fs.getSetting(strings[6])) && 
			   !jarContainer.equals(fs.getSetting(strings[5]))) {
				pluginPath.add(new File(fs.getSetting(strings[5])));
			} else if (jarContainer.equals(fs.getSetting(strings[5])) &&  
					  !jarContainer.equals(fs.getSetting(strings[6]))) {
				pluginPath.add(new File(fs.getSetting(strings[6])));
			} else if (jarContainer.equals(fs.getSetting(strings[5])) && 
					   jarContainer.equals(fs.getSetting(strings[6]))) {
				// do nothing
			} else if (fs.getSetting(strings[6]).toString().equals(fs.getSetting(strings[5]))) {
				// the same
				pluginPath.add(new File(fs.getSetting(strings[6])));
			} else { // neither match
				pluginPath.add(new File(fs.getSetting(strings[6])));
				pluginPath.add(new File(fs.getSetting(strings[5])));
			}
		}
		for (File folder : pluginPath) {
			if (folder.isDirectory()) {
				// listFiles returns null on an I/O error, and that folder is then skipped.
				File[] files = folder.listFiles(new PipelineFileFilter(null));
				if (files == null) {
					continue;
				}
				for (File file : files) {
					try {
						InputSource source = ResourceUtils.fileInputSource(file);
						DCPConfiguration dcp = new DCPConfiguration(source, true);
						map.put(dcp.getId(), new PipelineRegistry(dcp));
					} catch (Exception ex) {
						System.err.println(strings[0] + file.getPath() + strings[9] + ex + strings[7]);
					}
				}
			}
		}
		return new ArrayList<PipelineRegistry>(map.values());
	}

	/**
	 * Every matching resource is loaded as Properties, and only the values, never the keys, are
	 * kept as resource paths. An IOException ends the scan for this loader and leaves paths
	 * gathered so far in the set.
	 */
	private static void collectPipelineNames(Set<String> names, String address, ClassLoader classLoader) {
		try {
			Enumeration<URL> en = classLoader.getResources(address);
			while (en.hasMoreElements()) {
				URL url = en.nextElement();
				InputStream in = url.openStream();
				if (in != null) {         
					Properties props = new Properties();
					try {
						props.load(in);
					} finally {
						in.close();
					}
					for (Object key: props.values()) {
						names.add(key.toString());
					}
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Package-private and set once by the constructor.
	 */
	DCPConfiguration configuration;
	public DCPConfiguration getDcp() {
		return configuration;
	}



	private static final String[] strings;
	// Decodes the class's string table
	static {
		// Walks the encoded text chunk by chunk; the character after each chunk gives the next
		// chunk's length. Each chunk is decoded by decryptString and appended in order. The
		// default branch handles the first source with key 77, then switches to a second source
		// with key 123, and case 0 publishes the array to strings when that source ends.
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0016';
		int index = -1;
		outer: while (true) {
			int key = 77;
			index++;
			String chunk = encoded.substring(index, index + chunkLength);
			int stage = -1;
			while (true) {
				String plain = decryptString(key, toXorCharArray(chunk));
				switch (stage) {
				case 0:
					decoded[count++] = plain;
					if ((index += chunkLength) < length) {
						chunkLength = encoded.charAt(index);
						break;
					}
					strings = decoded;
					break outer;

				default:
					decoded[count++] = plain;
					if ((index += chunkLength) < length) {
						chunkLength = encoded.charAt(index);
						continue outer;
					}
					encoded = "";
					length = "".length();
					chunkLength = '<';
					index = -1;
					break;
				}
				key = 123;
				index++;
				chunk = encoded.substring(index, index + chunkLength);
				stage = 0;
			}
		}
	}
	
	
	/**
	 * Only a one-character array gets an extra XOR with a fixed constant; longer arrays come back
	 * unchanged. The array is modified in place and returned.
	 */
	private static char[] toXorCharArray(String string) {
		char ac[] = string.toCharArray();
		if(ac.length < 2)
		{
			ac[0] = (char)(ac[0] ^ '\265');
		}
		return ac;
	}
	
	
	/**
	 * Each character is XORed with the key combined with one of seven fixed values chosen by
	 * position modulo 7, so position 7 reuses position 0's value. The result is interned.
	 */
	private static String decryptString(int i, char ac[]) {
		int length = ac.length;
		for (int pos = 0; pos < length; pos++)
		{
			int j;
			switch(pos % 7)
			{
			case 0: // '\0'
				j = 161;
				break;

			case 1: // '\001'
				j = 245;
				break;

			case 2: // '\002'
				j = 235;
				break;

			case 3: // '\003'
				j = 54;
				break;

			case 4: // '\004'
				j = 17;
				break;

			case 5: // '\005'
				j = 166;
				break;
			default:
				j = 181;
				break;

			}
			ac[pos] = (char)(ac[pos] ^ (i ^ j));
		}

		return (new String(ac)).intern();
	}

}
