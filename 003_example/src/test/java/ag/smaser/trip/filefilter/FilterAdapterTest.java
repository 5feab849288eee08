/*
 * Checks FilterAdapter's behaviour through an initialized ExampleAdapter: a rejected encoding,
 * hit-word lookup, and how text results and properties reach the captured output. The streams are
 * swapped after initializeAdapter and restored before uninitializeAdapter, so only what each test
 * triggers lands in the buffers.
 */
package ag.smaser.trip.filefilter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.smaser.trip.filefilter.example.ExampleAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * FilterAdapter's own rules, on an initialized ExampleAdapter whose callbacks
 * reach the native library.
 */
class FilterAdapterTest {

    private final ExampleAdapter m_adapter = new ExampleAdapter();
    private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream m_err = new ByteArrayOutputStream();
    private PrintStream m_savedOut;
    private PrintStream m_savedErr;

    @BeforeEach
    void initialize() throws FileFilterException {
        m_adapter.initializeAdapter(0);
        m_savedOut = System.out;
        m_savedErr = System.err;
        System.setOut(new PrintStream(m_out, true));
        System.setErr(new PrintStream(m_err, true));
    }

    @AfterEach
    void uninitialize() throws FileFilterException {
        System.setOut(m_savedOut);
        System.setErr(m_savedErr);
        m_adapter.uninitializeAdapter();
    }

    @Test
    void unknownEncodingIsRejectedAndLogged() {
        assertThrows(FileFilterException.class, () -> m_adapter.setConvertTextEncoding("no-such-encoding"));
        assertEquals(FilterReturnCode.InvalidArgument.getCode(), m_adapter.getLastConversionErrorCode());
        // The rejection is also logged on the error stream, with the numeric code in the message.
        assertTrue(m_err.toString().contains("code 2001"), m_err.toString());
    }

    @Test
    void hitWordsMatchIgnoringCase() {
        m_adapter.addHitWord(null, "Tika");
        assertTrue(m_adapter.hasHitWord("TIKA"));
        // Case is ignored, but a prefix of a hit word is not a hit.
        assertFalse(m_adapter.hasHitWord("Tik"));
    }

    @Test
    void textResultIsEncodedWithSetEncoding() throws FileFilterException {
        m_adapter.setConvertTextEncoding("UTF-16BE");
        m_adapter.addConversionResult(null, "Aä");
        // "A" and "ä" are U+0041 and U+00E4, which UTF-16BE writes as two bytes each, high byte
        // first: 00 41 00 E4.
        assertArrayEquals(new byte[] { 0, 'A', 0, (byte) 0xE4 }, m_out.toByteArray());
    }

    @Test
    void extractedPropertyReachesPropertyCallback() {
        m_adapter.addExtractedProperty(null, "author", "Smaser");
        // The property arrives as name=value followed by the platform line separator.
        assertEquals("author=Smaser" + System.lineSeparator(), m_out.toString());
    }
}
