/*
 * Holds the settings for a diff run: how the threshold is chosen, the ordering mode, strictness
 * and tracing. getThreshold returns the value from setThreshold only while the mode is
 * UseExplicitThreshold, and validateThreshold rejects that mode when no value is stored. log
 * writes only while tracing is on, opening its stream on first use. Message texts and property
 * names come from a static string table built once at class load, which also sets the tracing
 * defaults from system properties.
 */
package com.lorsatia.changes;

import com.lorsatia.api.LorsaTiaException;
import com.lorsatia.attributes.ConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class DiffOptions {

    /**
     * getThreshold returns this mode's own value field unless the mode is UseExplicitThreshold.
     */
    public ThresholdMode thresholdMode = ThresholdMode.E8;
    /**
     * Boxed so that null means no value has been set; it stays null until setThreshold is called.
     */
    private Double explicitThreshold;

    public boolean forceRefresh = false;

    public boolean enabled = true;

    public final boolean alwaysOn = true;

    public final double tolerance = 1e-10;

    public OrderMode orderBy = OrderMode.OrderByB;
    /**
     * Read by isOrderedByB only when orderBy is Resolve.
     */
    public Resolver resolver = null;

    public boolean strict = false;

    private static final boolean debugEnabled;
    private static final String logPrefix;
    private static final String logDirectory;

    /**
     * Its default comes from a system property read in the static block; log and openLog do
     * nothing while it is false.
     */
    public boolean traceOn = debugEnabled;

    public String tempPrefix = logPrefix;

    public String logDir = logDirectory;

    /**
     * Stays null until the first traced message; openLog then uses standard output when logDir is
     * null, or a PrintStream on a new temp file otherwise.
     */
    public PrintStream log = null;

    /**
     * Throws only for explicit mode with no stored value, because every other mode carries its own
     * value.
     */
    public void validateThreshold() {
        if (thresholdMode == ThresholdMode.UseExplicitThreshold) {
            if (explicitThreshold == null) {
                throw new IllegalArgumentException(strings[21]+ThresholdMode.UseExplicitThreshold
                    +strings[5]);
            }
        }
    }

    /**
     * Sets the value and the mode together so getThreshold returns it at once; assigning
     * thresholdMode afterwards leaves the stored value unused.
     */
    public void setThreshold(double explicitThreshold) {
        this.explicitThreshold = explicitThreshold;
        this.thresholdMode = ThresholdMode.UseExplicitThreshold;
    }

    public double getThreshold() {
        if (thresholdMode == ThresholdMode.UseExplicitThreshold) {
            return explicitThreshold;
        }
        return thresholdMode.value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Resolve delegates to resolver, so resolver must be set before this is called; Unsupported
     * and any unlisted mode throw ConfigurationException.
     */
    public boolean isOrderedByB() {
        switch(orderBy) {
        case OrderByA: return false;
        case OrderByB: return true;
        case Resolve: return resolver.isOrderedByB();
        case Unsupported: throw new ConfigurationException(strings[15]);
        default: throw new ConfigurationException(strings[10]+orderBy);
        }
    }

    /**
     * Returns early when tracing is off or a stream already exists. mkdirs makes the directory
     * exist before createTempFile places the file there. When logDir is set and scratch is null, a
     * second temp file in the default temp directory replaces the first one. An IOException is
     * rethrown as ConfigurationException.
     */
    private void openLog() {
        int[] scratch = getScratch();
        if (! traceOn)
            return;
        if (log == null) {
            try {
                if (logDir == null) {
                    log = System.out;
                    // without a scratch buffer the file path below is taken as well
                    if (scratch != null)
                        return;
                }
                new File(logDir).mkdirs();
                File f = logDir != null ? File.createTempFile(tempPrefix, strings[8], new File(logDir).getAbsoluteFile()) : File.createTempFile(tempPrefix, strings[8]);
                if (logDir != null && scratch == null)
                    f = File.createTempFile(tempPrefix, strings[8]);

                log = new PrintStream(new FileOutputStream(f));
            } catch (IOException e) {
                throw new ConfigurationException(strings[4], e);
            }

        }
    }

    /**
     * openLog must run first because log starts null; flushing after each line keeps the trace
     * current.
     */
    public void log(String m) {
        if (! traceOn)
            return;
        openLog();
        log.println(m);
        log.flush();
    }

    /**
     * Lists every field; when LorsaTiaException.scratchReset is set, the shared scratch buffer is
     * replaced with a new five-element array.
     */
    @Override
    public String toString() {
        getScratch();
        String s = strings[6]+thresholdMode+strings[9]+explicitThreshold
            +strings[0]+forceRefresh
            +strings[1]+enabled+strings[19]+alwaysOn+strings[3]+tolerance+strings[12]+orderBy+strings[11]+resolver
            +strings[23]+strict
            +strings[13]+traceOn+strings[2]+tempPrefix+strings[14]+logDir+strings[22]+(logDir==null)+strings[17]+log
            +"";
        if (LorsaTiaException.scratchReset)
            setScratch(new int[5]);
        return s;
    }

    /**
     * Shared across instances; the static block sets it to a four-element array, and openLog and
     * toString read it.
     */
    private static int[] scratch;
    public static void setScratch (int[] scratch) { DiffOptions.scratch = scratch; }
    public static int[] getScratch() { return scratch; }
    private static final String[] strings;

    /**
     * Gives decryptStrings a mutable array to work on; a one-character chunk is XORed with 'X'
     * first.
     */
    private static char[] toCharKey(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 'X';
        return chars;
    }

    /**
     * Each char is XORed in place with a mask chosen by position modulo 7, combined with strSeed;
     * for example, at i = 8 the mask is 50, and with seed 77 the char is XORed with 50 ^ 77 = 127.
     */
    private static String decryptStrings(int strSeed, char[] blob) {
    int length = blob.length;
    for(int i = 0; i < length; i++) {
        int mask;
        switch(i % 7) {
        case 0:
            mask = 95;
            break;
        case 1:
            mask = 50;
            break;
        case 2:
            mask = 228;
            break;
        case 3:
            mask = 117;
            break;
        case 4:
            mask = 67;
            break;
        case 5:
            mask = 55;
            break;
        default:
            mask = 88;
        }
        blob[i] = (char)(blob[i] ^ (mask ^ strSeed));
    }
    return new String(blob).intern();
}

    // Decodes the string table from two length-prefixed blobs, then reads the system property defaults
    static {
        String[] decoded = new String[24];
        int[] buffer = new int[4];
        int i = 0;
        setScratch(buffer);
        String blob = "";
        int length = ""
                .length();
        // Sets the length of the first chunk; each later length is read from the char just after
        // the previous chunk.
        char chunkLength = '\u0019';
        int cursor = -1;
        blobs: while (true) {
            int blobSeed = 77;
            cursor++;
            String chunk = blob.substring(cursor, cursor + chunkLength);
            int stage = -1;
            while (true) {
                // Chunks of the first blob use seed 77 and the default branch; once that blob
                // ends, stage becomes 0 and the seed becomes 180 for the second blob.
                String value = decryptStrings(blobSeed, toCharKey(chunk));
                switch (stage) {
                    case 0:
                        decoded[i++] = value;
                        if ((cursor += chunkLength) < length) {
                            chunkLength = blob.charAt(cursor);
                            break;
                        }
                        // The table and the three final fields are assigned only on this exit, so
                        // every loop path must reach it.
                        strings = decoded;
                        String[] table = DiffOptions.strings;
                        // Tracing defaults to false when the property is absent, logPrefix falls
                        // back to a table entry, and logDirectory falls back to null, which sends
                        // the log to standard output.
                        debugEnabled = Boolean.parseBoolean(System.getProperty(table[18], Boolean.FALSE.toString()));
                        logPrefix = System.getProperty(table[7], table[16]);
                        logDirectory = System.getProperty(table[20], null);
                        break blobs;
                    default:
                        decoded[i++] = value;
                        if ((cursor += chunkLength) < length) {
                            chunkLength = blob.charAt(cursor);
                            continue blobs;
                        }
                        blob = "";
                        length = ""
                                .length();
                        chunkLength = '\u0013';
                        cursor = -1;
                        break;
                }
                blobSeed = 180;
                cursor++;
                chunk = blob.substring(cursor, cursor + chunkLength);
                stage = 0;
            }
        }
    }
}
