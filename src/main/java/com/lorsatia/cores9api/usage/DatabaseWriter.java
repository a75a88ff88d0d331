/*
 * Builds a nested JSON report from a UsageData record, signs it and posts it over HTTP to a
 * configured server. write drives the flow: toJson serialises the record, the timestamp captured
 * by the constructor is formatted two ways, computeSignature hashes the body and a canonical
 * string and signs the result with a key derived by chained MACs, and postUsage sends the body
 * with those values as request headers. JSON keys, date patterns, header names, algorithm names
 * and the static connection settings are read by index from a string table that the static
 * initialiser fills once, so every index must stay in step with that table.
 */
package com.lorsatia.cores9api.usage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Configuration lives in static fields shared by all instances, while each instance keeps its own
 * construction-time timestamp.
 */
public class DatabaseWriter implements IUsageWriter {

    /**
     * Filled from the string table in the static initialiser; in write this value is passed as the
     * fifth argument of computeSignature, whose parameter there is named key.
     */
    private static String apiKey;
    private static String clientId;
    private static String clientName;
    private static String serverUrl;
    private static String protocolVersion;

    /**
     * Holds all 69 entries of the string table; every strings[n] lookup below depends on its
     * order.
     */
    private static final String[] strings;

    /**
     * Set once by the constructor and reused for every write on this instance; stays null if
     * parsing fails.
     */
    private Date timestamp = null;

    static {
        // Decode the encoded string table
        String[] table = new String[69];
        // The first call fills slots from 0 and returns the next free slot, so the second call
        // appends after it with a different key; both must fit in the 69 slots.
        int count = decodeStrings(table, 0, "", 209);
        decodeStrings(table, count, "", 141);
        strings = table;
        // These assignments must follow the table assignment above, because static fields are read
        // in textual order within the initialiser.
        apiKey = strings[59];
        clientId = strings[19];
        clientName = strings[60];
        serverUrl = strings[22];
        protocolVersion = strings[54];
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe; this pattern
     * yields the timestamp string that is both signed and sent as a header.
     */
    private static String formatTimestamp(Date date){
        return new SimpleDateFormat(strings[63], Locale.getDefault()).format(date);
    }

    /**
     * Yields the date string used in the signature, the derived key and the derived-key header.
     */
    private static String formatDate(Date date) {
        return new SimpleDateFormat(strings[24], Locale.getDefault()).format(date);
    }

    /**
     * Shifts the current time by the zone offset so that local-field rendering shows UTC wall
     * time, then re-parses Date.toString() into a Date; English is required because
     * Date.toString() always writes English day and month names.
     */
    public DatabaseWriter() {
        SimpleDateFormat format = new SimpleDateFormat(strings[49], Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        // The offset is taken at the current instant, so daylight saving is included; for a zone
        // at UTC+2 it is 7,200,000 ms and the clock moves back two hours.
        int nowOffsetMs = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        calendar.add(Calendar.MILLISECOND, -nowOffsetMs);
        try {
            timestamp = format.parse(calendar.getTime().toString());
        } catch (ParseException e) {}
    }

    @Override
    public void write(UsageData usageData) {
        String json = toJson(usageData);
        String timestampString = formatTimestamp(timestamp);
        String dateString = formatDate(timestamp);
        String signature = null;
        try {
            // Arguments are positional: computeSignature receives protocolVersion as
            // productVersion, serverUrl as apiKey, clientName as clientName and apiKey as key.
            signature = computeSignature(json, protocolVersion, serverUrl, clientName, apiKey, timestampString, dateString);
        } catch (InvalidKeyException | NoSuchAlgorithmException | UnsupportedEncodingException | IllegalStateException e) {}
        assert(signature != null);
        // The result is sent in the header named by strings[45].
        String derivedKey = formatPayload(clientId, dateString, serverUrl, signature);
        postUsage(json, signature, derivedKey, timestampString, dateString);
    }

    /**
     * Fills the template strings[1] with the arguments in order; from write these are clientId,
     * dateString, serverUrl, strings[34] and the signature, whatever the parameter names say.
     */
    private static String formatPayload(String productVersion, String key, String clientName, String method) {
        return String.format(strings[1],
                productVersion, key, clientName, strings[34], method);
    }

    /**
     * Each scalar is wrapped by a ...ToJson helper and each section by wrapObject; sections are
     * added only when they carry data, except deltas, memory and the result block, which are
     * always present.
     */
    private static String toJson(UsageData ud) {
        JsonObject jsonObject = new JsonObject();

        // A missing usage id is replaced with the default at strings[12] so the field is always
        // present.
        String usageId = (ud.getUsageId() == null ? strings[12] : ud.getUsageId());
        jsonObject.add(strings[48], stringToJson(usageId));

        jsonObject.add(strings[16], stringToJson(ud.getComparisonId()));

        jsonObject.add(strings[8], stringToJson(ud.getProductVersion()));

        // Prepare optional REST options
        boolean usedRest = false;
        String timeout = null;
        String debugMode = null;
        Map<String,String> restOptions = ud.getRestOptions();
        // Any non-empty options map marks REST as used, even if it lacks both keys looked up here.
        if (restOptions != null && !restOptions.isEmpty()) {
            usedRest = true;
            timeout = restOptions.get(strings[67]);
            debugMode = restOptions.get(strings[64]);
        }

        // The time section appears only if at least one end is known; values are stored as their
        // toString() text.
        if (ud.getStartTime() != null || ud.getEndTime() != null) {
            JsonObject timeObject = new JsonObject();
            if (ud.getStartTime() != null) {
                timeObject.add(strings[46], stringToJson(ud.getStartTime().toString()));
            }
            if (ud.getEndTime() != null) {
                timeObject.add(strings[18], stringToJson(ud.getEndTime().toString()));
            }
            JsonObject timeStructure = wrapObject(timeObject);
            jsonObject.add(strings[17], timeStructure);
        }

        // Zero elapsed or CPU time counts as absent; a timeout that is not a decimal long makes
        // Long.parseLong throw NumberFormatException, which leaves write uncaught.
        if (timeout != null || ud.getElapsedTime() != 0 || ud.getCpuTime() != 0) {
            JsonObject durationObject = new JsonObject();
            if (timeout != null) {
                durationObject.add(strings[67], longToJson(Long.parseLong(timeout)));
            }
            if (ud.getElapsedTime() != 0) {
                durationObject.add(strings[28], longToJson(ud.getElapsedTime()));
            }
            if (ud.getCpuTime() != 0) {
                durationObject.add(strings[30], longToJson(ud.getCpuTime()));
            }
            JsonObject durationStructure = wrapObject(durationObject);
            jsonObject.add(strings[38], durationStructure);
        }

        if ((ud.getInputAStructure() != null || ud.getInputBStructure() != null || ud.getRootName() != null)) {
            JsonObject inputStructure = new JsonObject();
            if (ud.getRootName() != null) {
                inputStructure.add(strings[10], stringToJson(ud.getRootName()));
            }

            JsonObject aDocObject = new JsonObject();
            if (ud.getInputAStructure() != null) {
                // Each map key is used directly as a JSON member name.
                for (String xpath : ud.getInputAStructure().keySet()) {
                    aDocObject.add(xpath, textToJson(ud.getInputAStructure().get(xpath)));
                }
            }
            JsonObject aDocJson = wrapObject(aDocObject);
            // wrapObject always returns a new object, so the A and B entries are added even when
            // their maps are null or empty.
            if (!aDocJson.isJsonNull()) {
                inputStructure.add(strings[58], aDocJson);
            }

            JsonObject bDocObject = new JsonObject();
            if (ud.getInputBStructure() != null) {
                for (String xpath : ud.getInputBStructure().keySet()) {
                    bDocObject.add(xpath, textToJson(ud.getInputBStructure().get(xpath)));
                }
            }
            JsonObject bDocJson = wrapObject(bDocObject);
            if (!bDocJson.isJsonNull()) {
                inputStructure.add(strings[66], bDocJson);
            }

            JsonObject inputStructureJson = wrapObject(inputStructure);
            jsonObject.add(strings[52], inputStructureJson);
        }

        // Collects filters, configuration, parameters, the REST flag, debug mode and mechanism;
        // deltas, memory and exception go on the top-level object instead.
        JsonObject resultObject = new JsonObject();

        JsonObject deltaObject = new JsonObject();
        deltaObject.add(strings[61], intToJson(ud.getDeltaCount()));

        JsonObject deltaJson = wrapObject(deltaObject);
        // Delta count is always written, including zero.
        jsonObject.add(strings[36], deltaJson);

        JsonObject memoryObject = new JsonObject();
        // Memory figures are always written, whatever their values.
        memoryObject.add(strings[65], longToJson(ud.getUsedMemory()));
        memoryObject.add(strings[3], longToJson(ud.getMaxMemory()));
        JsonObject memoryJson = wrapObject(memoryObject);
        jsonObject.add(strings[14], memoryJson);

        JsonObject filtersObject = new JsonObject();
        JsonObject inputFiltersJson = null;
        if (ud.getInputFilters() != null && !ud.getInputFilters().isEmpty()) {
            JsonArray inputFilterArray = new JsonArray();
            for (String filterName : ud.getInputFilters()) {
                inputFilterArray.add(filterName);
            }
            inputFiltersJson = arrayToJson(inputFilterArray);
            filtersObject.add(strings[4], inputFiltersJson);
        }
        JsonObject outputFiltersJson = null;
        if (ud.getOutputFilters() != null && !ud.getOutputFilters().isEmpty()) {
            JsonArray outputFilterArray = new JsonArray();
            for (String filterName : ud.getOutputFilters()) {
                outputFilterArray.add(filterName);
            }
            outputFiltersJson = arrayToJson(outputFilterArray);
            filtersObject.add(strings[23], outputFiltersJson);
        }
        JsonObject filtersJson = wrapObject(filtersObject);
        // The filters block is attached only when at least one of the two lists was non-empty.
        if (inputFiltersJson != null || outputFiltersJson != null) {
            resultObject.add(strings[27], filtersJson);
        }

        if (ud.getConfiguration() != null && !ud.getConfiguration().isEmpty()) {
            for (Object c : ud.getConfiguration()) {
                // Gson replaces a member on a repeated name, so with two configuration objects of
                // the same class only the later one survives.
                JsonObject configObject = gettersToJson(c);
                resultObject.add(c.getClass().getSimpleName(), wrapObject(configObject));
            }
        }

        JsonArray paramsArry = new JsonArray();
        // getParameters() is dereferenced without a null check, so it must return a map, possibly
        // empty.
        if (!ud.getParameters().isEmpty()) {
            for (Map.Entry<String, String> entry : ud.getParameters().entrySet()) {
                paramsArry.add(entryToJson(entry.getKey(), entry.getValue()));
            }
            JsonObject paramsObject = wrapArray(paramsArry);
            if (paramsObject.size() > 0) {
                resultObject.add(strings[25], paramsObject);
            }
        }

        // The REST flag is always written, as text through boolToJson.
        resultObject.add(strings[21], boolToJson(usedRest));

        if (debugMode != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; every other value
            // becomes false.
            resultObject.add(strings[64], boolToJson(Boolean.valueOf(debugMode)));
        }

        // Only the exception and its direct cause are recorded; deeper causes are dropped, and a
        // null message is stored as a JSON null.
        if (ud.getException() != null) {
            Throwable exception = ud.getException();
            JsonObject exceptionObject = new JsonObject();
            exceptionObject.add(strings[31], stringToJson(exception.getMessage()));
            JsonArray stackTraceArray = new JsonArray();
            for (StackTraceElement s : exception.getStackTrace()) {
                stackTraceArray.add(s.toString());
            }
            exceptionObject.add(strings[43], arrayToJson(stackTraceArray));
            Throwable cause = ud.getException().getCause();
            if (cause != null) {
                JsonObject causeObject = new JsonObject();
                causeObject.add(strings[31], stringToJson(cause.getMessage()));
                JsonArray causeStackTraceArray = new JsonArray();
                for (StackTraceElement s : cause.getStackTrace()) {
                    causeStackTraceArray.add(s.toString());
                }
                causeObject.add(strings[43], arrayToJson(causeStackTraceArray));
                exceptionObject.add(strings[5], wrapObject(causeObject));
            }
            JsonObject exceptionJson = wrapObject(exceptionObject);
            jsonObject.add(strings[29], exceptionJson);
        }

        if (ud.getMechanism() != null) {
            resultObject.add(strings[2], stringToJson(ud.getMechanism()));
        }

        JsonObject resultJson = wrapObject(resultObject);
        if (!resultJson.isJsonNull()) {
            jsonObject.add(strings[51], resultJson);
        }

        // The outer object holds one fixed property plus the whole report under strings[62].
        JsonObject masterObject = new JsonObject();
        masterObject.addProperty(strings[42], strings[39]);
        masterObject.add(strings[62], jsonObject);
        return masterObject.toString();
    }

    /**
     * Only methods declared by the object's own class are scanned, and only those whose modifiers
     * are exactly public; public static or public final methods are excluded, and methods needing
     * arguments throw IllegalArgumentException and are skipped. getDeclaredMethods returns no
     * particular order, so member order may vary.
     */
    private static JsonObject gettersToJson(Object o) {
        JsonObject objectJson = new JsonObject();
        for (Method m : o.getClass().getDeclaredMethods()) {
            // Check for getter
            try {
                if (m.getReturnType() != void.class && m.getModifiers() == Modifier.PUBLIC) {
                    String getterName = m.getName();
                    // A null result is recorded as the placeholder at strings[55] rather than
                    // omitted.
                    String getterValue = (m.invoke(o) != null ? m.invoke(o).toString() : strings[55]);
                    objectJson.add(getterName, stringToJson(getterValue));
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                // Methods that cannot be invoked without arguments are skipped
            }
        }
        return objectJson;
    }

    /**
     * Stores one name/value pair under two fixed keys, wrapped like the other sections.
     */
    private static JsonObject entryToJson(String name, String value) {
        JsonObject entryObject = new JsonObject();
        entryObject.add(strings[20], stringToJson(name));
        entryObject.add(strings[6], stringToJson(value));
        return wrapObject(entryObject);
    }

    /**
     * Unlike the scalar helpers, the array goes under a named key, strings[68], and is not
     * wrapped.
     */
    private static JsonObject arrayToJson(JsonArray a) {
        JsonObject arrayObject = new JsonObject();
        arrayObject.add(strings[68], a);
        return arrayObject;
    }

    /**
     * Wraps a value as the only member of a new object under the empty name; textToJson,
     * longToJson and intToJson use the same shape, numbers stored as decimal text.
     */
    private static JsonObject stringToJson(String string) {
        JsonObject wrappedString = new JsonObject();
        wrappedString.addProperty("", string);
        return wrappedString;
    }

    private static JsonObject textToJson(String string) {
        JsonObject wrappedText = new JsonObject();
        wrappedText.addProperty("", string);
        return wrappedText;
    }

    private static JsonObject longToJson(long l) {
        JsonObject wrappedText = new JsonObject();
        wrappedText.addProperty("", String.valueOf(l));
        return wrappedText;
    }

    private static JsonObject intToJson(int i) {
        JsonObject wrappedText = new JsonObject();
        wrappedText.addProperty("", String.valueOf(i));
        return wrappedText;
    }

    private static JsonObject wrapObject(JsonObject o) {
        JsonObject wrappedObject = new JsonObject();
        wrappedObject.add("", o);
        return wrappedObject;
    }

    private static JsonObject wrapArray(JsonArray a) {
        JsonObject wrappedArray = new JsonObject();
        wrappedArray.add("", a);
        return wrappedArray;
    }

    /**
     * Uses the named key strings[11] instead of the empty name, with the value as "true" or
     * "false".
     */
    private static JsonObject boolToJson(boolean b) {
        JsonObject boolObject = new JsonObject();
        boolObject.addProperty(strings[11], Boolean.toString(b));
        return boolObject;
    }

    private void postUsage(String payload, String signature, String derivedKey, String timestampString, String dateString) {
        // The endpoint is the strings[7] template with serverUrl inserted.
        String urlString = String.format(strings[7], serverUrl);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(strings[35]);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty(strings[15], strings[13]);
            // The length counts bytes in the platform default charset, the same charset the writer
            // below uses to send the body.
            connection.setRequestProperty(strings[33], String.valueOf(payload.getBytes().length));
            connection.setRequestProperty(strings[37], protocolVersion);
            connection.setRequestProperty(strings[40], timestampString);
            connection.setRequestProperty(strings[47], strings[26]);
            connection.setRequestProperty(strings[56], clientName);
            connection.setRequestProperty(strings[45], derivedKey);

            // The body must be written and closed before getResponseCode, which completes the
            // request and reads the status.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(payload);
            writer.close();

            int result = connection.getResponseCode();
            StringBuilder error = new StringBuilder();

            // 200 and 204 count as success; any other status reads the error stream, if present,
            // and prints it.
            if (result != HttpURLConnection.HTTP_OK &&
                    result != HttpURLConnection.HTTP_NO_CONTENT) {
                InputStream es = connection.getErrorStream();
                if (es != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(es));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, so line breaks in the server's
                        // message are lost.
                        error.append(line);
                    }

                    if (error.length() > 0) {
                        System.out.println(strings[32] + error.toString());
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Hashes the body, builds a canonical string from its byte length, clientName, the timestamp,
     * productVersion and that hash, hashes that too, embeds the hash in a string to sign with the
     * timestamp, date and apiKey, and MACs it with a derived key. Any change to the body, a header
     * value or a template changes the hex result.
     */
    static String computeSignature(String payload, String productVersion, String apiKey, String clientName, String key, String timestampString, String dateString) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, IllegalStateException {
        MessageDigest messageDigest = MessageDigest.getInstance(strings[57]);

        // digest() resets the MessageDigest, so the same instance is reused safely for the
        // canonical hash below.
        String bodyHash = toHex(messageDigest.digest(payload.getBytes(StandardCharsets.UTF_8)));


        String canonicalString = String.format(strings[41], String.valueOf(payload.getBytes().length), clientName, timestampString, productVersion, bodyHash);

        byte[] canonical = messageDigest.digest(canonicalString.getBytes(StandardCharsets.UTF_8));
        String canonicalBytesString = toHex(canonical);

        String stringToSign = String.format(strings[53], timestampString, dateString, apiKey, canonicalBytesString);

        // The key chain uses the same apiKey parameter, serverUrl when called from write, as the
        // string to sign.
        byte[] secretKey = deriveKey(key, dateString.toString(), apiKey, strings[34]);
        byte[] signatureBytes = hmac(stringToSign, secretKey);

        return toHex(signatureBytes);
    }

    private static byte[] hmac(String stringToSign, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
        // The same algorithm name, strings[0], selects both the Mac and its key spec; the message
        // is encoded with the charset named at strings[44].
        Mac m = Mac.getInstance(strings[0]);
        m.init(new SecretKeySpec(key, strings[0]));
        return m.doFinal(stringToSign.getBytes(strings[44]));
    }

    private static byte[] deriveKey(String key, String timeZonedDate, String productVersion, String postMethod) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, IllegalStateException {
        // Each MAC output becomes the key for the next step: prefixed secret, then date, then the
        // third argument, then the method, then the fixed value at strings[9]. Changing any input
        // or the order changes the final key.
        byte[] kDate = hmac(timeZonedDate, (strings[50] + key).getBytes(strings[44]));
        byte[] kProduct = hmac(productVersion, kDate);
        byte[] kMethod = hmac(postMethod, kProduct);
        return hmac(strings[9], kMethod);
    }

    private static String toHex(byte[] bytes) {
        StringBuffer hexStringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead of
            // a sign-extended value.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                // Pad single digit values with a leading zero
                hexStringBuffer.append('0');
            }
            // Each byte contributes exactly two characters; byte 10 gives "a", padded to "0a", so
            // the result is twice as long as the input.
            hexStringBuffer.append(hex);
        }
        return hexStringBuffer.toString();
    }

    // Reads length-prefixed chunks from the encoded data, the first chunk being ten characters long
    private static int decodeStrings(String[] table, int count, String data, int key) {
        // After each chunk, the character that follows it gives the next chunk's length and is
        // skipped by the index++ at the loop top. Example: the first chunk covers positions 0 to
        // 9, index becomes 10, and if that character is 4 the next chunk covers 11 to 14. Returns
        // the next free slot in the table.
        int length = data.length();
        char chunkLength = '\n';
        int index = -1;
        while (true) {
            index++;
            table[count++] = decodeChars(key, toChars(data.substring(index, index + chunkLength)));
            if ((index += chunkLength) >= length) {
                return count;
            }
            chunkLength = data.charAt(index);
        }
    }

    private static char[] toChars(String s) {
        // One-character chunks get an extra XOR with 0x16 before decodeChars runs.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    private static String decodeChars(int key, char[] chars) {
        // Each character is XORed with key ^ mask, the mask cycling through seven values by
        // position; for key 209 at position 8, 8 % 7 is 1, the mask is 240, and the character is
        // XORed with 209 ^ 240 = 33.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 240;
                    break;
                case 2:
                    mask = 254;
                    break;
                case 3:
                    mask = 153;
                    break;
                case 4:
                    mask = 46;
                    break;
                case 5:
                    mask = 35;
                    break;
                default:
                    mask = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // intern() returns the shared canonical instance of each decoded string.
        return new String(chars).intern();
    }

}
