/*
 * Wraps an on/off switch for content analysis plus a DiffOptions and converts it to and from the
 * cores9api orderless processing config. When analysis is off, toConfig hands back the shared
 * legacy singleton. When it is on, toConfig builds a fresh ContentAnalysis config from settings,
 * and fromConfig performs the reverse mapping. The static initializer fills MESSAGES first and
 * then builds the shared presets, since apply, toString and toOrderingMode read MESSAGES for their
 * texts.
 */
package com.lorsatia.changes.compare.orderless;

import com.lorsatia.cores9api.config.ContentAnalysisOrderlessProcessingConfig;
import com.lorsatia.cores9api.config.IContentAnalysisOrderlessProcessingConfig;
import com.lorsatia.cores9api.config.LegacyOrderlessProcessingConfig;

public class DeltaNames {

    public boolean contentAnalysisEnabled = false;
    public boolean partOrderingEnabled = false;
    /**
     * Must be non-null whenever contentAnalysisEnabled is true, because apply and toConfig both
     * dereference it on that path.
     */
    public DiffOptions settings;

    private static final DeltaNames contentAnalysisMode;
    
    public static final DeltaNames legacyMode;
    
    /**
     * Same instance as contentAnalysisMode, and fallbackMode is the same instance as legacyMode,
     * so mutating a preset's public fields changes it for every caller.
     */
    public static final DeltaNames defaultMode;
    
    public static final DeltaNames fallbackMode;

    /**
     * Index 0 is apply's missing-settings error, 1 to 3 are toString labels, and 4 prefixes the
     * unknown-order-mode error.
     */
    private static final String[] MESSAGES;


    /**
     * Only validates and does nothing when analysis is off; toConfig does not call it, so callers
     * must invoke it themselves before converting.
     */
    public void apply() {
        if (contentAnalysisEnabled) {
            if (settings == null) {
                throw new IllegalArgumentException(MESSAGES[0]);
            }
            settings.validateThreshold();
        }
    }
    
    @Override
    public String toString(){
        return MESSAGES[2] + contentAnalysisEnabled + MESSAGES[3] + partOrderingEnabled + MESSAGES[1] + settings;
    }
    
    /**
     * Maps the four OrderMode values one-to-one, for example ChangeDocumentOrder to OrderByB. Any
     * other constant throws ConfigurationException, and a null orderBy makes the switch throw
     * NullPointerException.
     */
    private static ContentAnalysisOrderlessProcessingConfig.OutputOrderingMode toOrderingMode(DiffOptions settings) {
        switch (settings.orderBy) {
            case OriginalDocumentOrder: {
                return ContentAnalysisOrderlessProcessingConfig.OutputOrderingMode.OrderByA;
            }
            case ChangeDocumentOrder: {
                return ContentAnalysisOrderlessProcessingConfig.OutputOrderingMode.OrderByB;
            }
            case UseLegacyOrderlessMode: {
                return ContentAnalysisOrderlessProcessingConfig.OutputOrderingMode.UseLegacyOrderlessMode;
            }
            case ProbabilisticMatch: {
                return ContentAnalysisOrderlessProcessingConfig.OutputOrderingMode.OrderByProbability;
            }
            default:
                throw new com.lorsatia.attributes.ConfigurationException(MESSAGES[4] + settings.orderBy);
        }
    }
    
    /**
     * With analysis off, settings is ignored entirely.
     */
    public IContentAnalysisOrderlessProcessingConfig toConfig() {
        if (!contentAnalysisEnabled) {
            return LegacyOrderlessProcessingConfig.SINGLETON;
        }
        else {
            ContentAnalysisOrderlessProcessingConfig partConfig = new ContentAnalysisOrderlessProcessingConfig();
            partConfig.setOrderingMode(toOrderingMode(settings));
            partConfig.setPartInclusionThreshold(Settings.toThresholdMode(settings.thresholdMode));
            return partConfig;
        }
    }
    
    /**
     * The result is always enabled. orderBy and thresholdMode are overwritten only when config
     * supplies non-null values, so otherwise the DiffOptions defaults remain. The assert is only
     * checked when assertions are enabled.
     */
    public static DeltaNames fromConfig(ContentAnalysisOrderlessProcessingConfig config) {
        assert(config != null);
        DeltaNames result = new DeltaNames();
        result.contentAnalysisEnabled = true;
        DiffOptions settings = new DiffOptions();
    	result.settings = settings;
        settings.setExplicitThreshold(null);
        if(config.getOrderingMode() != null){
        	settings.orderBy = OrderMode.fromOrderingMode(config.getOrderingMode());
        }
        if(config.getPartInclusionThreshold() != null){
        	settings.thresholdMode = Settings.fromThresholdMode(config.getPartInclusionThreshold());
        }
        settings.forceRefresh = config.isOutputOriginalPosition();
        return result;
    }

    // Splits a packed block of length-prefixed chunks into the encoded message strings.
    private static char[] toChars(String chunk) {
        // Returns a mutable copy, which decode then rewrites in place.
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x8d;
        }
        return chars;
    }

    /**
     * XORs each char with key ^ mask, where the mask cycles through seven values by index. For
     * example, at i = 8, i % 7 is 1, so the mask is 96, and with key 143 the char is XORed with
     * 239.
     */
    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 128;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 147;
                    break;
                case 4:
                    mask = 245;
                    break;
                case 5:
                    mask = 31;
                    break;
                default:
                    mask = 141;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    static {
        String[] messages = new String[5];
        int count = 0;

        // first packed block, decoded with key 143
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length is given here. After each chunk, the char at pos gives the next
        // length, and the following pos++ skips over it.
        char chunkLength = '|';
        int pos = -1;
        while (true) {
            pos++;
            messages[count++] = decode(143, toChars(packed.substring(pos, pos + chunkLength)));
            if ((pos += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }

        // second packed block, decoded with key 247
        packed = "";
        packedLength = packed.length();
        chunkLength = '\u001b';
        pos = -1;
        while (true) {
            pos++;
            messages[count++] = decode(247, toChars(packed.substring(pos, pos + chunkLength)));
            if ((pos += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        // Must be assigned before the presets below are built, because their methods read
        // MESSAGES.
        MESSAGES = messages;

        contentAnalysisMode = new DeltaNames();

        {
            contentAnalysisMode.contentAnalysisEnabled = true;
            
            contentAnalysisMode.settings = new DiffOptions();
                
            // Analysis stays enabled, so toConfig returns a ContentAnalysis config whose ordering
            // mode is UseLegacyOrderlessMode, not the legacy singleton.
            contentAnalysisMode.settings.orderBy = OrderMode.UseLegacyOrderlessMode;
        }

        legacyMode = new DeltaNames();

        {
            // settings is left null. This is harmless because apply and toConfig never read it
            // while analysis is off, and toString simply prints it as null.
            legacyMode.contentAnalysisEnabled = false;
        }
        
        defaultMode = contentAnalysisMode;
        fallbackMode = legacyMode;
    }

}
