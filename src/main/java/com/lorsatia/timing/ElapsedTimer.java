/*
 * Accumulates time across start/stop pairs: start records System.nanoTime, stop adds the time
 * since that mark to a running total, and snapshot copies the total into an ElapsedSnapshot. Start
 * and stop must alternate, since a repeated start or a stop without start throws, while reset
 * clears all state from any point.
 */
package com.lorsatia.timing;

public final class ElapsedTimer implements Timer {
	
	private long startNanos = 0 ;
	
	private boolean running = false ;
	
	private long elapsedNanos = 0 ;


	@Override
	public TimerMode mode() {
		return TimerMode.ELAPSED_ACCUMULATOR ;
	}


	@Override
	public void start() {
		
		if (running) {
			throw new RuntimeException(strings[0]);
		}
		running = true ;
		
		 
		// Read last, so the checks above fall outside the measured interval.
		startNanos = System.nanoTime() ;
		
		
		
	}


	@Override
	public void stop() {
		
		if (!running) {
			throw new RuntimeException(strings[1]);
		}
		
		// Adds instead of assigning, so runs of 3 ms and then 5 ms give a total of 8,000,000 ns.
		elapsedNanos += System.nanoTime() - startNanos ;
		
		startNanos = 0 ;
		running = false ;
	
	
	}

	
	@Override
	public void reset() {
		
		startNanos = 0 ;
		running = false ;
		elapsedNanos = 0 ;
		
	}

	

	@Override
	public boolean isRunning() {
		return running ;
	}
	

	
	@Override
	public Snapshot snapshot() {
		// Only finished intervals count: a snapshot taken while running leaves out the current
		// one.
		return new ElapsedSnapshot(elapsedNanos) ;
	}


	
	// string table is stored encoded and decoded on class load
	private final static String strings [];
	static {
		String[] decoded = new String[2];
		int index = 0;
		String packed = "";
		int length = packed.length();
		char partLength = '\u001e';
		int pos = -1;
		while (true) {
			pos++;
			decoded[index++] = decode(54, unmask(packed.substring(pos, pos + partLength)));
			if ((pos += partLength) >= length) {
				break;
			}
			partLength = packed.charAt(pos);
		}
		strings = decoded;
	}
	
	private static char[] unmask(String part) {
		char[] chars = part.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x60;
		}
		return chars;
	}
	
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mix;
			switch (i % 7) {
			case 0:
				mix = 93;
				break;
			case 1:
				mix = 85;
				break;
			case 2:
				mix = 203;
				break;
			case 3:
				mix = 125;
				break;
			case 4:
				mix = 93;
				break;
			case 5:
				mix = 77;
				break;
			default:
				mix = 96;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mix));
		}
		return new String(chars).intern();
	}
	

}
