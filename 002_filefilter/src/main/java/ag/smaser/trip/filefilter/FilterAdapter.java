package ag.smaser.trip.filefilter;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class FilterAdapter {

    private FilterReturnCode m_eErrorCode = FilterReturnCode.Success;
    private String m_strErrorText = "";
    private Charset m_enc = null;
    private Hashtable<String,String> m_properties = new Hashtable<String,String>();
    /**
     * This stays 0 until initializeAdapter stores the native reference that logCallback passes
     * back.
     */
    private long m_nNativeInfo = 0;
    /**
     * Static, so it is shared by every adapter instance: initializing or uninitializing any one of
     * them turns logging on or off for all.
     */
    private static boolean m_bInitialized = false;
    private ArrayList<String> m_hitWords = new ArrayList<String>(); 
    
    /**
     * Constructs a new FilterAdapter implementation and sets the
     * text encoding to UTF-8.
     */
    protected FilterAdapter() {
        try {
            setConvertTextEncoding("UTF-8");
        }
        catch(Exception e) {
            // ideally we should not need to catch, as UTF-8 is
            // guaranteed anyway.
        }
    }
    
    /**
     * Initializes the adapter. (Over-)Write to implement self-
     * initialization, but do not forget to call super.initializeAdapter()
     * if you want to receive the calls in Java.
     * @param nNativeInfo unique native reference to JobProcessor
     * @throws FileFilterException upon error
     */
    public void initializeAdapter(long nNativeInfo) throws FileFilterException {
        try {
            // upon native initialization, load the JNI library
            m_nNativeInfo = nNativeInfo;
            // The native callback methods below can only be called once this library is loaded. If
            // loading fails, the error is thrown before m_bInitialized is set, so logging stays
            // off.
            System.loadLibrary("fifi_jni_callback");
        }
        catch (Exception | UnsatisfiedLinkError e) {
            throwError(FilterReturnCode.InitializationError, "Could not load Java native library for FIFI callbacks.", e);
        }
        
    	// Empty text resets the error state without writing a log entry.
    	setError(FilterReturnCode.Success, "");
        m_bInitialized = true;
    }
    
    /**
     * Uninitializes the adapter. (Over-)Write to implement self-uninitialization,
     * but do not forget to call super.uninitializeAdapter().
     * @throws FileFilterException upon error
     */ 
    public void uninitializeAdapter() throws FileFilterException {
    	setError(FilterReturnCode.Success, "");
        m_bInitialized = false;
    }

    /**
     * Checks what types of conversions a given adapter supports.
     * Overwrite as necessary.
     * @param outputType output type
     * @param fileExtension file extension (including .)
     * @return ability of handling given file type in conversion
     * @throws FileFilterException throws upon error
     */
    public ConvertAbility checkConversion(AdapterOutputType outputType, String fileExtension) throws FileFilterException {
    	// By default no conversion is supported; the error state is reset, so a previous failure
    	// does not linger.
    	setError(FilterReturnCode.Success, "");
        return ConvertAbility.No;
    }
    
    /**
     * Opens a conversion for further processing.
     * @param conversion unique conversion being filtered
     * @throws FileFilterException throws upon error during processing.
     */
    public abstract void openConversion(Conversion conversion) throws FileFilterException;

    /**
     * Closes a conversion, as soon as processing has completed.
     * @param conversion unique conversion being filtered
     * @throws FileFilterException throws upon error during processing.
     */
    public abstract void closeConversion(Conversion conversion) throws FileFilterException;
    
    /**
     * Starts a conversion.
     * @param conversion unique conversion being filtered
     * @param mimebody text/plain MIME body
     * @throws FileFilterException throws upon error during processing.
     */
    public abstract void convert(Conversion conversion, String mimebody) throws FileFilterException;
    
    /**
     * Returns the last error code of a conversion. The default implementation can not be overwritten,
     * internal native code usage only
     * @return Returns the internal error code
     */
    public final int getLastConversionErrorCode() {
        // This reflects the most recent setError on this instance, including Success resets made
        // by other methods.
        return m_eErrorCode.getCode();
    }
    
    /**
     * Returns an additional error information on a conversion. The
     * default implementation can not be overwritten, and the method
     * does not have to be called to report text/plain conversion
     * problems.
     * @return Returns an error info text string
     */
    public final String getLastConversionError() {
        return m_strErrorText;
    }
    
    /**
     * Sets an encoding to be used when handling text/plain MIME parts.
     * Can not be overwritten.
     * @param enc Encoding (must be understood by Java's Charset*Coder classes)
     * @throws FileFilterException if encoding was rejected by Java
     */
    public final void setConvertTextEncoding(String enc) throws FileFilterException { 
        try {
        	// If the name is rejected, m_enc keeps its previous charset. The constructor sets
        	// UTF-8 first, so it is not null after construction.
        	m_enc = Charset.forName(enc);
        }
        catch(IllegalCharsetNameException e) {
            // The error is stored before the exception is thrown, so getLastConversionError also
            // reflects the rejection.
            setError(FilterReturnCode.InvalidArgument, e.toString());
            throw new FileFilterException(FilterReturnCode.InvalidArgument, "Unable to assign text encoding (illegal).", e);
        }
        catch(UnsupportedCharsetException e) {
            setError(FilterReturnCode.InvalidArgument, e.toString());
            throw new FileFilterException(FilterReturnCode.InvalidArgument, "Unable to assign text encoding (unsupported).", e);
        }
        catch(Exception e) {
            setError(FilterReturnCode.Unknown, e.toString());
            throw new FileFilterException(FilterReturnCode.InvalidArgument, "Unable to assign text encoding.", e);
        }
    }
    
    /**
     * Returns the set text encoding, or null if not yet set. Can not
     * be overwritten.
     * @return Returns current encoding
     */
    public final Charset getConvertTextEncoding() {
        return m_enc;
    }
    
    /**
     * Adds an adapter property as a name-value pair.
     * @param name Property name
     * @param value value
     * @throws FileFilterException if something went wrong
     */
    public final void setAdapterProperty(String name, String value) throws FileFilterException {
    	setError(FilterReturnCode.Success, "");
    	try {
    		// Hashtable rejects a null name or value with NullPointerException. This is caught
    		// below, recorded as Unknown and rethrown as FileFilterException. An existing name is
    		// overwritten.
    		m_properties.put(name, value);
	    	logDebug("ADAPTERPROPERTY \""+name+"\" := \""+value+"\"");    		
    	}
    	catch(Exception e) {
    		setError(FilterReturnCode.Unknown, e.toString());
    		throw new FileFilterException(m_eErrorCode, "Unable to assign adapter property.", e);
    	}
    }
    
    /**
     * Tests for availability of given adapter property
     * @param name Property name
     * @return true if the property was set, false otherwise.
     */
    public final boolean hasAdapterProperty(String name) {
    	return m_properties.containsKey(name);
    }
    
    /**
     * Returns the pre-set value of given adapter property, or null if unset.
     * @param name Property name
     * @return Returns the property's value, or null if unset
     */
    public final String getAdapterProperty(String name) {
        // Hashtable.containsKey throws NullPointerException for a null name, so a null lookup
        // fails rather than returning null.
        if (hasAdapterProperty(name)) {
        	return m_properties.get(name);
        }
        return null;
    }
    
    /**
     * Returns a list of hit words for highlighting.
     * @return list of hit words
     */
    public final List<String> getHitWords() {
        // This returns the live list, not a copy, so changes made by the caller also change
        // hasHitWord and applyHighlighting.
        return m_hitWords;
    }
    
    /**
     * Tests for availability of given hit word.
     * @param word hit word
     * @return true if the hit word was set, false otherwise.
     */
    public final boolean hasHitWord(String word) {
        // Matching ignores case, and a null word never matches.
        for(String strWord : m_hitWords) {
            if (strWord.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tests whether there are hit words set.
     * @return true if at least one hit word is available
     */
    public final boolean applyHighlighting() {
        return m_hitWords.size() > 0;
    }
    
    /**
     * Logs a debug message
     * @param msg message
     */
    public final void logDebug(String msg) {
    	// Logging goes through a native method, so nothing is logged until initializeAdapter has
    	// loaded the library and set the flag.
    	if (!m_bInitialized) return;
    	// 2 << 15 is 65536, so a message of 65535 characters or more is cut to its first 65534
    	// characters before it is passed to native code.
    	if (msg.length() >= (2 << 15) - 1) {
    		msg = msg.substring(0, (2 << 15) - 2);
    	}
        logCallback(5, 0, msg, m_nNativeInfo);
    }
    
    /**
     * Sets the last error and logs it at error level if non-empty
     * @param eErrorCode
     * @param strErrorText
     */
    public final void setError(FilterReturnCode eErrorCode, String strErrorText) {
        m_eErrorCode=eErrorCode;
        m_strErrorText=strErrorText;
        // Only non-empty text is logged, so a Success reset with "" stays silent. Null text throws
        // NullPointerException here.
        if (m_bInitialized && (strErrorText.length() > 0)) {
            logCallback(2, eErrorCode.getCode(), strErrorText, m_nNativeInfo); 
        }
    }
    
    /**
     * Sets the last error, logs it at error level if non-empty, and
     * throws an exception 
     * @param eErrorCode
     * @param strErrorText
     * @throws FileFilterException
     */
    public final void throwError(FilterReturnCode eErrorCode, String strErrorText) throws FileFilterException {
        // The error is recorded before throwing, so native code can still read it through
        // getLastConversionErrorCode after the exception.
        setError(eErrorCode, strErrorText);
        throw new FileFilterException(eErrorCode, strErrorText);
    }
    
    /**
     * Sets the last error, logs it at error level if non-empty, and
     * throws an exception 
     * @param eErrorCode
     * @param strErrorText
     * @param inException
     * @throws FileFilterException
     */
    public final void throwError(FilterReturnCode eErrorCode, String strErrorText, Throwable inException) throws FileFilterException {
        setError(eErrorCode, strErrorText);
        throw new FileFilterException(eErrorCode, strErrorText, inException);
    }
    
    /**
     * Registers a hit word in the Java-based adapter
     * @param conversion unique conversion being filtered
     * @param strWord hit word
     */
    public final void addHitWord(Conversion conversion, String strWord) {
        logDebug("Java Adapter: registering hit word \""+strWord+"\"");
        // Duplicates are kept; the list is not checked before adding.
        m_hitWords.add(strWord);
    }
    
    /**
     * Returns a mime part of the given type as the result of a conversion
     * @param type MIME type
     * @param bodyUid body's UID
     * @param conversion unique conversion being filtered
     * @param bytes content, as byte array
     */
    public final void addConversionResult(String type, String bodyUid, Conversion conversion, byte[] bytes) {
        // A null conversion is reported to native code as user datum 0.
        long nUserDatum = 0;
        if (null != conversion) {
            nUserDatum = conversion.getUserData();
        }
        // Null content is dropped silently; no callback is made and no error is set.
        if (null != bytes) {
            conversionCallback(type, bodyUid, bytes, bytes.length, nUserDatum);
        }
    }

    /**
     * Returns a mime part of the given type as the result of a conversion
     * @param type MIME type
     * @param bodyUid body's UID
     * @param conversion unique conversion being filtered
     * @param bytes content, as byte array
     * @param length length of byte array
     */
    public final void addConversionResult(String type, String bodyUid, Conversion conversion, byte[] bytes, int length) {
        long nUserDatum = 0;
        if (null != conversion) {
            nUserDatum = conversion.getUserData();
        }
        if (null != bytes) {
            // The length is capped at the array size. For example, a length of 100 with a 64-byte
            // array sends 64 bytes.
            conversionCallback(type, bodyUid, bytes, (length < bytes.length ? length : bytes.length), nUserDatum);
        }
    }

    /**
     * Returns a mime part as the result of a conversion
     * @param type MIME type
     * @param bodyUid body's UID
     * @param conversion unique conversion being filtered
     * @param text mimebody, encoded with the set text encoding
     */
    public final void addConversionResult(String type, String bodyUid, Conversion conversion, String text) {
        long nUserDatum = 0;
        if (null != conversion) {
            nUserDatum = conversion.getUserData();
        }
        // Unlike the byte[] overloads, there is no null check: null text throws
        // NullPointerException. The string is encoded with the charset from
        // setConvertTextEncoding.
        byte[] bytes = text.getBytes(m_enc);
        conversionCallback(type, bodyUid, bytes, bytes.length, nUserDatum);
    }

    /**
     * Returns a text/plain mime body as the result of a conversion
     * @param conversion unique conversion being filtered
     * @param bytes content, as byte array
     */
    public final void addConversionResult(Conversion conversion, byte[] bytes) {
        long nUserDatum = 0;
        if (null != conversion) {
            nUserDatum = conversion.getUserData();
        }
        if (null != bytes) {
            // A text/plain body is passed with an empty UID.
            conversionCallback("text/plain", "", bytes, bytes.length, nUserDatum);
        }
    }

    /**
     * Returns a text/plain mime body as the result of a conversion
     * @param conversion unique conversion being filtered
     * @param bytes content, as byte array
     * @param length length of byte array
     */
    public final void addConversionResult(Conversion conversion, byte[] bytes, int length) {
        long nUserDatum = 0;
        if (null != conversion) {
            nUserDatum = conversion.getUserData();
        }
        if (null != bytes) {
            conversionCallback("text/plain", "", bytes, (length < bytes.length ? length : bytes.length), nUserDatum);
        }
    }

    /**
     * Returns a text/plain mime body as the result of a conversion
     * @param conversion unique conversion being filtered
     * @param text mimebody, encoded with the set text encoding
     */
    public final void addConversionResult(Conversion conversion, String text) {
        long nUserDatum = 0;
        if (null != conversion) {
            nUserDatum = conversion.getUserData();
        }
        byte[] bytes = text.getBytes(m_enc);
        conversionCallback("text/plain", "", bytes, bytes.length, nUserDatum);
    }

    /**
     * Adds an extracted property for the given conversion.
     * @param conversion unique conversion being filtered
     * @param propName name
     * @param propValue value
     */
    public final void addExtractedProperty(Conversion conversion, String propName, String propValue) {
        long nUserDatum = 0;
        if (null != conversion) {
            nUserDatum = conversion.getUserData();
        }
        propertyCallback(propName, propValue, nUserDatum);
    }
    
    /**
     * Returns a property to the native side
     * @param name Property name
     * @param value Property value
     * @param nUserDatum user data of the conversion
     */
    private final native void propertyCallback(String name, String value, long nUserDatum);
    
    /**
     * Returns a mime part to the native side
     * @param type MIME type
     * @param uid body's UID
     * @param content content bytes
     * @param length number of bytes
     * @param nUserDatum user data of the conversion
     */
    private final native void conversionCallback(String type, String uid, Object content, int length, long nUserDatum);    

    /**
     * Logs a message on the native side
     * @param level Logging level
     * @param code Error Code (if any)
     * @param text Message
     * @param nNativeInfo native reference
     */
    private final native void logCallback(int level, int code, String text, long nNativeInfo);  
    
}
