package com.lorsatia.cores9api.usage;

import com.lorsatia.api.LorsaTiaError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public final class LogFileWriter implements IUsageWriter {
    
    // usage data
    private UsageData usageData;
    
    // output XML doc + helpers
    private Document document;
    
    // output XML filename and parent directory
    private String fileBaseName;
    private String fileExtension;
    private Path directory;
    
    // string table, decoded at class load
    private static final String[] STRINGS;
    
    static {
        String[] decoded = new String[56];
        int index = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\n';
        int position = -1;
        outer: while (true) {
            int key = 238;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                String value = decode(key, toChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0006';
                        position = -1;
                        break;
                }
                key = 134;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
    
    public LogFileWriter() {
        this.fileBaseName = STRINGS[12];
        this.fileExtension = STRINGS[33];
        this.directory = null;
    }
    
    @Override
    public void write(UsageData usageData) {
        this.usageData = usageData;
        
        // create document to work on
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        DocumentBuilder domBuilder = null;
        try {
            domBuilder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException err) {
            if (null != err.getCause()) {
            }
        }
        this.document = domBuilder.newDocument();
        Element documentRootElem = this.document.createElement(STRINGS[11]);
        this.document.appendChild(documentRootElem);
        
        // build report into DOM
        buildReport(documentRootElem);
        
        // check for a directory to save the document to
        if (null == getDirectory()) {
            throw new LorsaTiaError(STRINGS[22]);
        }
        
        // save document
        try {
            saveDocument();
        } catch (IOException | TransformerException err) {
            throw new LorsaTiaError(err.getMessage(), err);
        }
        
        // append signature
        try {
            appendSignature();
        } catch (InvalidKeyException | UnrecoverableKeyException | KeyStoreException
                | NoSuchAlgorithmException | NoSuchProviderException | SignatureException
                | CertificateException | IOException err) {
            if (null != err.getCause()) {
            }
        }
    }
    
    private void buildReport(Element rootElem) {
              
        // [-]-- MAKE SOME LOCAL VARIABLES ALWAYS AVAILABLE --[-]
        
        boolean hasRestOptions = false;
        String restTimingValue = null;
        String restOptionValue = null;
        Map<String,String> restOptions = this.usageData.getRestOptions();
        if (null != restOptions && !restOptions.isEmpty()) {
            hasRestOptions = true;
            restTimingValue = restOptions.getOrDefault(STRINGS[7], null);
            restOptionValue = restOptions.getOrDefault(STRINGS[8], null);
        }

        // [-]-- BUILD THE DOM --[-]
        
        Elem el = new Elem(this.document, rootElem);
        
        // application version
        el.add(STRINGS[36], this.usageData.getProductVersion());
        
        // status
        Elem statusElem = el.add(STRINGS[51]);
        
        // error
        Throwable err = this.usageData.getException();

        
        if (null != err) {
            statusElem.add(STRINGS[52], STRINGS[30]);
            Elem errorElem = statusElem.add(STRINGS[20]);
            errorElem.add(STRINGS[3], err.getMessage());
            Elem stackElem = errorElem.add(STRINGS[16]);
            StackTraceElement[] stackTrace = err.getStackTrace();
            for (StackTraceElement stackTraceElem : stackTrace) {
                stackElem.add(STRINGS[18], stackTraceElem.toString());
            }
        } else {
            statusElem.add(STRINGS[52], STRINGS[45]);
        }
        
        // timing info
        Elem timingElem;
        
        //      start/end
        timingElem = el.add(STRINGS[27]);
        SimpleDateFormat formatter = new SimpleDateFormat(STRINGS[34]);
        timingElem.add(STRINGS[55],   formatter.format(this.usageData.getStartTime()));
        timingElem.add(STRINGS[5],  formatter.format(this.usageData.getEndTime()));
        
        //      elapsed + cpu
        timingElem = el.add(STRINGS[9]);
        timingElem.add(STRINGS[17], Long.toString(this.usageData.getElapsedTime()));
        timingElem.add(STRINGS[43],     Long.toString(this.usageData.getCpuTime()));
        if (null != restTimingValue) {
            timingElem.add(STRINGS[7], restTimingValue);
        }
        
        // results
        Elem resultsElem = el.add(STRINGS[47]);
        resultsElem.add(STRINGS[28], Integer.toString(this.usageData.getDeltaCount()));
        
        // inputs
        Elem inputsElem = el.add(STRINGS[2]);
        inputsElem.add(STRINGS[6], this.usageData.getRootName());
        Elem inputAElem;
        Elem inputBElem;
        
        Map<String, String> inputAStruct = this.usageData.getInputAStructure();
        Map<String, String> inputBStruct = this.usageData.getInputBStructure();
        
        // input A structure
        inputAElem = inputsElem.add(STRINGS[54]);
        for (String key : inputAStruct.keySet()) {
            inputAElem.add(key, inputAStruct.get(key));
        }
        
        // input B structure
        inputBElem = inputsElem.add(STRINGS[41]);
        for (String key : inputBStruct.keySet()) {
            inputBElem.add(key, inputBStruct.get(key));
        }
        
        // options
        Elem optionsElem = el.add(STRINGS[0]);
        optionsElem.add(STRINGS[48], this.usageData.getMechanism());
        optionsElem.add(STRINGS[40], Boolean.toString(hasRestOptions));
        if (null != restOptionValue) {
            optionsElem.add(STRINGS[8], restOptionValue);
        }
        
        //      filters
        Elem settingsElem = optionsElem.add(STRINGS[4]);
        Elem filtersSubElem = settingsElem.add(STRINGS[39]);
        filtersSubElem.add(STRINGS[19],
                (null == this.usageData.getInputFilters())
                    ? ""
                    : this.usageData.getInputFilters().toString()
            );
        filtersSubElem.add(STRINGS[44],
            (null == this.usageData.getOutputFilters())
                ? ""
                : this.usageData.getOutputFilters().toString()
        );
        
        //      parameters
        filtersSubElem = settingsElem.add(STRINGS[53]);
        for (Map.Entry<String, String> entry : this.usageData.getParameters().entrySet()) {
            Elem paramElem = filtersSubElem.add(STRINGS[13]);
            paramElem.add(STRINGS[50], entry.getKey());
            paramElem.add(STRINGS[31], entry.getValue());
        }

        //      configuration objects, one element per public getter-like method
        if (null != this.usageData.getConfiguration() && !this.usageData.getConfiguration().isEmpty()) {
            for (Object configObject : this.usageData.getConfiguration()) {
                Elem configItemElem = settingsElem.add(configObject.getClass().getSimpleName());
                Class<? extends Object> cls = configObject.getClass();
                for (Method m : cls.getDeclaredMethods()) {
                    try {
                        if (m.getReturnType() == void.class) {
                            continue;
                        }
                        if (!java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
                            continue;
                        }
                        String mName = m.getName();
                        String mVal = (null == m.invoke(configObject)) ? STRINGS[15] : m.invoke(configObject).toString();
                        configItemElem.add(mName, mVal);
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException err2) {
                        // methods that cannot be invoked are skipped
                    }
                    
                }
            }
        }
        
        
        // [i] add elem for memory settings, after conf data
        Elem memoryElem = el.add(STRINGS[32]);
        
        //      used + max memory
        memoryElem.add(STRINGS[25],
                Long.toString(this.usageData.getUsedMemory())
            );
        memoryElem.add(STRINGS[35],
                Long.toString(this.usageData.getMaxMemory())
            );
                
    }
    
    // [-]-- DOCUMENT SAVE TO FILE --[-]
    
    // save document
    private void saveDocument() throws IOException, TransformerException {
                
        // calc save location
        Path saveLoc = Paths.get(getDirectory().toString(), this.getFileName());
        
        // create transformer
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(STRINGS[26], STRINGS[37]);
        transformer.setOutputProperty(STRINGS[42], STRINGS[10]);
        
        // source document
        DOMSource source = new DOMSource(this.document);
        
        // save chunks together
        StringWriter writer = new StringWriter();
        
        // result
        StreamResult result = new StreamResult(writer);
        
        // create transformed output
        transformer.transform(source, result);
        
        // get chunk and save to file
        String xmlOutput = result.getWriter().toString();
        Files.write(
            saveLoc,
            Arrays.asList(xmlOutput),
            StandardCharsets.UTF_8,
            // append if it exists, otherwise create it
            Files.exists(saveLoc) ? StandardOpenOption.APPEND : StandardOpenOption.CREATE
        );

    }
    
    // append signature to end of file
    private void appendSignature() throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        InvalidKeyException, SignatureException, CertificateException, UnrecoverableKeyException {
        
        // file path
        Path savePath = Paths.get(getDirectory().toString(), getFileName());
                
        // get key into store
        KeyStore storePriv = this.loadKeyStoreFromResource(STRINGS[14]);
        
        // get key from store
        PrivateKey keyPriv = (PrivateKey) storePriv.getKey(STRINGS[49], STRINGS[24].toCharArray());
        
        // sign
        Signature signature = Signature.getInstance(STRINGS[1]);
        signature.initSign(keyPriv);
        byte[] data = new byte[1024];
        int len;
        FileInputStream fis = new FileInputStream(savePath.toString());
        BufferedInputStream bufin = new BufferedInputStream(fis);
        while ((len = bufin.read(data)) >= 0) {
            signature.update(data, 0, len);
        }
        bufin.close();
        byte[] unencodedSig = signature.sign();

        // store signature
        FileOutputStream fos = new FileOutputStream(savePath.toString(), true);
        byte[] encodedSig = Base64.getEncoder().encode(unencodedSig);
        try {
            fos.write(STRINGS[46].getBytes());
            fos.write(encodedSig);
            fos.write(STRINGS[38].getBytes());
        } finally {
            fos.close();
        }
    }
        
    // [-]-- HELPER METHODS --[-]
    
    // KeyStore handler when loading from a file
    @SuppressWarnings("unused")
    private KeyStore loadKeyStoreFromFile(String pathToKeyfile)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {

        KeyStore ks = KeyStore.getInstance(STRINGS[23]);
        FileInputStream fis = new FileInputStream(pathToKeyfile);
        BufferedInputStream bis = new BufferedInputStream(fis);
        char[] pwdArray = STRINGS[29].toCharArray();
        ks.load(bis, pwdArray);
        return ks;
    }
    
    // KeyStore handler when loading from a resource
    private KeyStore loadKeyStoreFromResource(String pathToKeyfileInResourceJar) throws KeyStoreException,
        NoSuchAlgorithmException, CertificateException, IOException {
        
        KeyStore ks = KeyStore.getInstance(STRINGS[23]);
        InputStream kis = null;
        kis = getClass().getResourceAsStream(pathToKeyfileInResourceJar);
        if (null == kis) {
            throw new IOException(STRINGS[21]);
        }
        BufferedInputStream bis = new BufferedInputStream(kis);
        char[] pwdArray = STRINGS[29].toCharArray();
        ks.load(bis, pwdArray);
        return ks;
    }
    
    // set file name
    protected void setFileBaseName(String baseName) {
        this.fileBaseName = baseName;
    }
    protected String getFileBaseName() {
        return this.fileBaseName;
    }
    
    // set file extension
    protected void setFileExtension(String extension) {
        this.fileExtension = extension;
    }
    protected String getFileExtension() {
        return this.fileExtension;
    }
    
    // set parent directory
    protected void setDirectory(Path path) {
        this.directory = path;
    }
    protected Path getDirectory() {
        return this.directory;
    }
    
    // filename
    protected String getFileName() {
        return getFileBaseName() + "" + getFileExtension(); //$NON-NLS-1$
    }
    
    // filepath
    protected Path getFilePath() {
        return Paths.get(this.directory.toString() + File.separator + getFileBaseName() + "" + getFileExtension()); //$NON-NLS-1$
    }
    
    // single characters are pre-masked before decoding
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xf6;
        }
        return chars;
    }
    
    // XOR-decodes the characters with the key and a rotating mask
    private static String decode(int key, char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 97;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 207;
                    break;
                case 3:
                    mask = 236;
                    break;
                case 4:
                    mask = 49;
                    break;
                case 5:
                    mask = 178;
                    break;
                default:
                    mask = 246;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
    // [i] convenience element builder
    protected class Elem {
        private Element element;
        private Document document;
        Elem(Document document, Element element) {
            this.document = document;
            this.element = element;
        }
        protected Element getElement() {
            return this.element;
        }
        public Document getD() {
            return this.document;
        }
        public Elem add(String nodeName) {
            Element elem = document.createElement(nodeName);
            this.element.appendChild(elem);
            return new Elem(document, elem);
        }
        public Elem add(String nodeName, String nodeValue) {
            Element elem = document.createElement(nodeName);
            Text value = document.createTextNode(nodeValue);
            elem.appendChild(value);
            this.element.appendChild(elem);
            return new Elem(document, elem);
        }
    }
}
