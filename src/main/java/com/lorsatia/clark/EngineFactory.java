package com.lorsatia.clark;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.config.AttributeValue;
import com.lorsatia.factory.XmlFactoryLoader;

/**
 * Constructs a ResolverConfig instance, choosing the implementation class from the loaded factory setting.
 */
public class EngineFactory {

	private static final String[] strings;

	public static ResolverConfig createEngine() {
		ResolverConfig resolver = null;
		AttributeValue useFactory = XmlFactoryLoader.loadFactory();

		try {
			if(useFactory.isEnabled()){
		  	  resolver = ResourceUtils.loadClass(strings[2], 
		  			  ResolverConfig.class).newInstance();
			} else {
		  	  resolver = ResourceUtils.loadClass(strings[1], 
		  			  ResolverConfig.class).newInstance();
			}
		} catch (ClassNotFoundException e) {
			throw new LorsaTiaError(strings[0], e);
		} catch (IllegalAccessException e) {
			throw new LorsaTiaError(strings[3], e);
		} catch (InstantiationException e) {
			throw new LorsaTiaError(strings[4], e);
		}

		return resolver;
	}	  
    
	/**
	 * Converts an encoded string constant to its characters, unmasking a single character.
	 * @param s the encoded string
	 * @return		the characters of the string
	 */
	private static char[] toXorChars(String s){
		char[] cs = s.toCharArray();
		if (cs.length < 2) cs[0] = (char) (cs[0] ^ 191);
		return cs;
	}

	
	/**
	 * Decode string
	 * @param flags the key combined with each character
	 * @param cs the character string
	 * @return		the new string
	 */
	private static String decodeString(int flags, char cs[]) {
		int n = cs.length;
		for (int i = 0; i < n; i++) {
			switch (i % 7) {
			case 0:
				cs[i] = (char) (cs[i] ^ flags ^ 'X');
				break;
			case 1:
				cs[i] = (char) (cs[i] ^ flags ^ 16);
				break;
			case 2:
				cs[i] = (char) (cs[i] ^ flags ^ 'H');
				break;
			case 3:
				cs[i] = (char) (cs[i] ^ flags ^ '3');
				break;
			case 4:
				cs[i] = (char) (cs[i] ^ flags ^ 241);
				break;
			case 5:
				cs[i] = (char) (cs[i] ^ flags ^ 15);
				break;
			default:
				cs[i] = (char) (cs[i] ^ flags ^ 191);
				break;
			}

		}

		return new String(cs).intern();
	}
    
	// decodes the length-prefixed string table
	static {
		String[] decoded = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '8';
		int pos = -1;
		outer: while (true) {
			int key = 164;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				String value = decodeString(key, toXorChars(chunk));
				switch (stage) {
				case 0:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt(pos);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt(pos);
						continue outer;
					}
					packed = "";
					packedLength = ""
							.length();
					chunkLength = ':';
					pos = -1;
					break;
				}
				key = 32;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}
}
