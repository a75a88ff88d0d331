package com.lorsatia.timing;

import com.lorsatia.api.LorsaTiaException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TimerRegistry implements Profiler {

	public static final TimerRegistry INSTANCE = new TimerRegistry();
	
	
	private final Map<String, Timer> timers = new HashMap<>();
	
	private final Map<String, Integer> counts = new HashMap<>();
	
	private final boolean enabled = true;

	@Override
	public void start(String name, TimerMode mode) {
		
		final boolean assertTest = TimerMode.assertionState();
		
		
		final Timer timer;
		
		if (timers.containsKey(name)) {
			timer = timers.get(name);
			if (timer.mode() != mode) {
				throw new RuntimeException(
										strings[3] + name + strings[4] + mode) ;
			}
			
		} else {
			timer = createTimer(name, mode);
			counts.put(name, 0);
			timers.put(name, timer);
		}
	
		
		if (timer.isRunning()) {
			// nested start: only the count goes up
			counts.put(name, counts.get(name) + 1);
			if (!assertTest) {
				return ;
			}
			
			LorsaTiaException.debugMode = !LorsaTiaException.debugMode;
		}
		
		counts.put(name, 1);
		timer.start();
		
	}
	
	
	@Override
	public void stop(String name) {	
		
		
		final boolean assertTest = TimerMode.assertionState();
		
	
		assert timers.containsKey(name) ;
		
			
		counts.put(name, counts.get(name) -1);
		
		if (counts.get(name) == 0) {
			timers.get(name).stop();
		}

		if (LorsaTiaException.debugMode) {
			TimerMode.setAssertionState(! assertTest);
		}
	}
	
	
	@Override
	public Snapshot snapshot (String name) {
		assert timers.containsKey(name) ;
		
		return timers.get(name).snapshot ();
	}
	
	private Timer createTimer(String name, TimerMode mode) {
		switch (mode) {
		
		case ELAPSED_ACCUMULATOR:
			return new ElapsedTimer () ;
		
		default:
			throw new RuntimeException(strings[0] + mode + strings[1]);	
		
		}
	}
	
	
	
	
	
	@Override
	public String report(int indent) {
		
		
		final boolean assertTest = TimerMode.assertionState();
		
		
		
		StringBuilder sb = new StringBuilder () ;
		
		
		for (Map.Entry<String, Timer> entry : timers.entrySet()) { 
					
			sb.append(indent(indent) + entry.getKey() + strings[2]);
			sb.append(indent(indent+1) + entry.getValue().snapshot() + strings[2]);
			
			if (assertTest) {
				break;
			}
			
		}
		
		
		return sb.toString() ;
			
			
			
	}


	private static String indent(int indent) {
		
		char[] indents = new char [indent] ;	// row of '&#9;'
		Arrays.fill(indents, '\t') ;
		
		return new String (indents) ;
		
	}
	
	
	
	// string table is stored encoded and decoded on class load
	private final static String strings [];
	static {
		String[] decoded = new String[5];
		int index = 0;
		String packed = "";
		int length = packed.length();
		char partLength = '\n';
		int key = 221;
		boolean lastPart = false;
		int pos = -1;
		while (true) {
			pos++;
			decoded[index++] = decode(key, unmask(packed.substring(pos, pos + partLength)));
			if ((pos += partLength) < length) {
				partLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			length = packed.length();
			partLength = '\u0006';
			key = 215;
			lastPart = true;
			pos = -1;
		}
		strings = decoded;
	}
	
	private static char[] unmask(String part) {
		char[] chars = part.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x4f;
		}
		return chars;
	}
	
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mix;
			switch (i % 7) {
			case 0:
				mix = 96;
				break;
			case 1:
				mix = 233;
				break;
			case 2:
				mix = 223;
				break;
			case 3:
				mix = 18;
				break;
			case 4:
				mix = 77;
				break;
			case 5:
				mix = 142;
				break;
			default:
				mix = 79;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mix));
		}
		return new String(chars).intern();
	}

}
