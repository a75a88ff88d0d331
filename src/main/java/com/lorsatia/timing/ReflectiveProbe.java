/*
 * At class load, looks up a class through the system class loader and a public method on it that
 * takes one Object. It calls that method statically with an Integer and keeps the Long it returns
 * in probe. The class and method names come from the string table built in the static block. A
 * failed lookup or call prints a message to standard error and yields 0.
 */
package com.lorsatia.timing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveProbe {
	
	// string table is stored encoded and decoded on class load
	private final static String strings [];
	static {
		String[] decoded = new String[3];
		int index = 0;
		String packed = "";
		int length = packed.length();
		char partLength = '6';
		int pos = -1;
		while (true) {
			pos++;
			decoded[index++] = decode(233, unmask(packed.substring(pos, pos + partLength)));
			if ((pos += partLength) >= length) {
				break;
			}
			partLength = packed.charAt(pos);
		}
		strings = decoded;
	}
	

	// loads the target class and its static method taking one Object, once
	private static void loadTarget() throws  ClassNotFoundException
										, NoSuchMethodException
										, SecurityException 
														{


			// Cached after the first full lookup; if getMethod throws after loadClass succeeds,
			// the next call repeats both steps.
			if (targetMethod == null) {
			
				ClassLoader loader = ClassLoader.getSystemClassLoader() ;
				
				targetClass = loader.loadClass(strings[0]) ;
				targetMethod = targetClass.getMethod(strings[2], Object.class) ;

				
			}
		
	}
	
	
	
	
	
	/**
	 * Synchronized on the class, so the check-and-fill of the cache in loadTarget runs under one
	 * lock.
	 */
	synchronized public static long invokeTarget (Object tagObject) {
		
		
		
		try {
			
			loadTarget() ;
			
			
			// The receiver is null because the method is called statically; the result is unboxed
			// from Long.
			return (Long) targetMethod.invoke(null,  tagObject) ;
		
		
		
		} catch ( ClassNotFoundException
												| NoSuchMethodException
												| SecurityException
												| IllegalAccessException
												| IllegalArgumentException
												| InvocationTargetException e) {
								
			
			System.err.println(strings[1] + e.getMessage()) ;
			// InvocationTargetException wraps anything the target itself throws, so those failures
			// also return 0.
			return 0 ;
						
		}
		
	
	
	}

	
	private static Class<?> targetClass = null ;
	private static Method targetMethod = null ;

	
	
	
	/**
	 * Static initializers run in textual order: the strings block and the two null assignments
	 * above must come first, or the names would not be set yet, or the cache would be reset after
	 * the call.
	 */
	public static final long probe = invokeTarget(new Integer(1)) ;
	
	
	private static char[] unmask(String part) {
		char[] chars = part.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x85;
		}
		return chars;
	}
	
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mix;
			switch (i % 7) {
			case 0:
				mix = 2;
				break;
			case 1:
				mix = 9;
				break;
			case 2:
				mix = 191;
				break;
			case 3:
				mix = 96;
				break;
			case 4:
				mix = 15;
				break;
			case 5:
				mix = 65;
				break;
			default:
				mix = 133;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mix));
		}
		return new String(chars).intern();
	}
	

}
