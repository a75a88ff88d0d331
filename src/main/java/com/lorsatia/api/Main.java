/*
 * Command-line entry point that picks an action from the first argument and then either runs a
 * license check through Runner or prints environment diagnostics. The static initializer fills a
 * string table that supplies the messages, the command words and the product, feature and resource
 * names, so it must finish before any other member is used. main builds an instance with the
 * arguments. That constructor parses them into the command field, then dispatches to report or
 * debug, or exits with status 1 when no command matched.
 */
package com.lorsatia.api;

import com.lorsatia.license.ConfigException;
import com.lorsatia.license.ValidationException;
import com.lorsatia.license.ProcessException;
import com.lorsatia.license.Context;
import com.lorsatia.license.AttributeValue;
import com.lorsatia.license.Formatter2;
import com.lorsatia.license.Node;
import com.lorsatia.license.Runner;
import com.lorsatia.license.ElementKey;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

public class Main {

    public static final String productName;
    public static final int productMajorVersion = 10;
    public static final int productMinorVersion = 3;
    public static final String productPatchVersion="";
    public static final String LICENSE_FILE_RES_NAME;
    public static final String LICENSE_FEATURE_NAME;
    private final int stateIdle = 0;
    private final int stateRunning = 1;
    private final int stateDone = 2;
    private boolean started = false;
    /**
     * Selected action: 0 means nothing matched, 1 runs report and 2 runs debug; only
     * processArguments sets it.
     */
    private int command = 0;
    private String pendingText="";

    private static final String[] strings;

    // Unpacks the string table: two packed blocks, each a sequence of
    // length-prefixed segments, decoded with a different key per block.
    static {
        String[] decoded = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The char literal is used as its code value, 58, and is the length of the first segment;
        // each later length is read from the character just after the previous segment.
        int segmentLength = ':';
        int key = 77;
        int pos = -1;
        while (true) {
            pos++;
            // pos was incremented past the length character (or from -1 to 0 for the first
            // segment), so the substring starts at the segment's first data character.
            decoded[count++] = xorDecode(key, toXorChars(packed.substring(pos, pos + segmentLength)));
            if ((pos += segmentLength) < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            // Key 25 marks the second block, so reaching its end stops the loop; otherwise the
            // state is reset below for the second block, whose first segment length is 24.
            if (key == 25) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = '\u0018';
            pos = -1;
            key = 25;
        }
        strings = decoded;
        // These constants are assigned here rather than at declaration because their values come
        // from the decoded table.
        productName = strings[1];
        LICENSE_FILE_RES_NAME = strings[29];
        LICENSE_FEATURE_NAME = strings[5];
    }
    
    public Main() {
        started = false;
    }

    public Main(String[] args) {

        started = true;
        System.out.println(strings[4]);    
        System.out.println(strings[18]);    

        try {
            System.out.println(strings[0]);
            System.out.println();
            processArguments(args);

            // command 0 means processArguments recognised no argument, so usage is printed and the
            // process exits with status 1.
            switch (command) {
                case 1: 
                    report(); 
                    break;
                case 2: 
                    debug(); 
                    break;
                default: 
                    System.err.println(strings[19]); 
                    printUsage(); 
                    System.exit(1); 
            }
        } catch (SecurityException e) {
            throw e;
        }

    }

    private void processArguments(String[] args) {

        // With no arguments, report is the default action.
        if (args.length == 0) 
        {
            command = 1; 
            return;
        }

        String cmd = args[0].toLowerCase();

        if(strings[21].equals(cmd) || strings[12].equals(cmd) ) {
            // Extra arguments only produce a warning on standard error; the command still runs.
            if(args.length > 1) {
                System.err.println(strings[23]);
            }
            command = 1; return;
        } else if(strings[10].equalsIgnoreCase(cmd) ) {
            if(args.length > 1) {
                System.err.println(strings[20]);
            }
            command = 2; return;
        }

    }

    private void printUsage() {
        System.out.println(strings[25]);
        System.out.println(strings[3]);
        System.out.println(strings[22]);
        System.out.println();
    }

    public void report() {

        System.out.println(strings[16]);
        System.out.println();
        System.out.println(strings[15]);
        System.out.println(strings[11] + ("".equals("") ? "" : strings[27]));
        System.out.println();

        // ElementKey is built from the feature name, the resource name in two argument positions
        // and the three version fields.
        Runner runner = new Runner(new ElementKey(LICENSE_FEATURE_NAME, LICENSE_FILE_RES_NAME, LICENSE_FILE_RES_NAME, productMajorVersion, productMinorVersion, productPatchVersion));
        try {
            runner.execute();
        } catch (Node e) {
            System.out.println();
            System.out.println(e.getMessage());
            System.exit(0);
        } catch (Context e) {
            System.err.println();
            System.err.println(strings[30]);
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (ValidationException e) {
            System.err.println();
            System.err.println(strings[30]);
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (ProcessException e) {
            System.err.println();
            System.err.println(strings[30]);
            System.err.println(e.getMessage());
            System.exit(1);
        }   catch (SecurityException e) {
            e.printStackTrace();
        } catch (Formatter2 e) {
            e.printStackTrace();
        } catch (AttributeValue e) {
            e.printStackTrace();
        } catch (ConfigException e) {
            e.printStackTrace();
        }

    }

    public void debug() {

        System.out.println(strings[15]);    
        System.out.println(strings[11] + ("".equals("") ? "" : strings[27]));

        System.out.println(strings[8] + System.getProperty(strings[13]));    
        System.out.println(strings[2] + System.getProperty(strings[6]));        
        System.out.println(strings[24] + System.getProperty(strings[9]));    
        System.out.println(strings[26] + System.getProperty(strings[28]));    
        System.out.println(strings[17] + Runtime.getRuntime().availableProcessors());

        // Each factory lookup has its own try, so a failure to load one implementation still lets
        // the other be reported. Catching Throwable prints errors as well as exceptions instead of
        // ending the run.
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            System.out.println(strings[7] + tf.getClass().getName());    
        }catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            System.out.println(strings[14] + spf.getClass().getName());        
        }catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * main only constructs Main; all work happens in the constructor.
     */
    public static final void main(String[] args) {
        new Main(args);
    }

    private static char[] toXorChars(final String s) {
        char[] ca = s.toCharArray();
        // Single-character segments get an extra XOR with 0xd9 on their first character before
        // xorDecode runs.
        if(ca.length < 2)
            ca[0] ^= 0xd9;
        return ca;
    }

    private static String xorDecode(int keyByte, char[] ca) {
        int j = keyByte;
        int sz = ca.length;
        // Each character is XORed with the key combined with one of seven constants chosen by
        // index mod 7. For example, with key 25, index 8 gives 8 % 7 = 1, so the mask is 25 ^ 0xac
        // = 0xb5.
        for(int i=0; i<sz; ++i) {
            switch(i%7) { 
                case 0: ca[i] = (char)(ca[i] ^ (j ^ 0xd5)); break;
                case 1: ca[i] = (char)(ca[i] ^ (j ^ 0xac)); break;
                case 2: ca[i] = (char)(ca[i] ^ (j ^ 0xbb)); break;
                case 3: ca[i] = (char)(ca[i] ^ (j ^ 0x7f)); break;
                case 4: ca[i] = (char)(ca[i] ^ (j ^ 0x6d)); break;
                case 5: ca[i] = (char)(ca[i] ^ (j ^ 0x67)); break;
                default: ca[i] = (char)(ca[i] ^ (j ^ 0xd9)); break;
            }    
        }    
        // Interning makes equal decoded strings share one instance.
        return new String(ca).intern();
    }

}
