/*
 * Tests ExampleAdapter both directly and through FilterHost, which prints the adapter's answer to
 * checkConversion and then the converted text. Runs on a file go through FileConversion inside
 * this JVM. The run on standard input starts a second JVM, because FilterHost treats "-" as file
 * descriptor 0, which the test can only supply by redirecting a child process's input.
 */
package ag.smaser.trip.filefilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.smaser.trip.filefilter.example.ExampleAdapter;
import ag.smaser.trip.filefilter.host.FilterHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExampleAdapter as the host stand-in drives it. In this package, to read the
 * codes of FileFilterException.
 */
class ExampleAdapterTest {

    private static final String ADAPTER = ExampleAdapter.class.getName();
    /**
     * One hundred copies of a line with non-ASCII letters, so comparing the output checks both the
     * full length and the UTF-8 encoding.
     */
    private static final String TEXT = "Grüße aus der Beispieldatei\n".repeat(100);

    @TempDir
    Path m_dir;

    private String m_out;
    private String m_err;

    /** Runs the host stand-in in this JVM, capturing what it prints. */
    private int host(String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
        try {
            return FilterHost.run(args);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
            // Set in finally, so whatever a run printed can still be read even when FilterHost.run
            // throws.
            m_out = o.toString(StandardCharsets.UTF_8);
            m_err = e.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    void checkConversionAcceptsTextFilesForTextOnly() {
        ExampleAdapter adapter = new ExampleAdapter();
        assertEquals(ConvertAbility.Yes, adapter.checkConversion(AdapterOutputType.Text, "notes.txt"));
        assertEquals(ConvertAbility.Yes, adapter.checkConversion(AdapterOutputType.Text, "app.conf"));
        assertEquals(ConvertAbility.Yes, adapter.checkConversion(AdapterOutputType.Text, "SETUP.INI"));
        assertEquals(ConvertAbility.No, adapter.checkConversion(AdapterOutputType.Xml, "notes.txt"));
        assertEquals(ConvertAbility.No, adapter.checkConversion(AdapterOutputType.Text, "photo.png"));
        // A name without an extension gets Maybe rather than No.
        assertEquals(ConvertAbility.Maybe, adapter.checkConversion(AdapterOutputType.Text, "README"));
    }

    @Test
    void convertsFileThroughFileConversion() throws Exception {
        Path notes = Files.writeString(m_dir.resolve("notes.txt"), TEXT);

        assertEquals(0, host(ADAPTER, "Text", notes.toString()));
        // FilterHost prints the ability on its own line before the text, so the expected output
        // starts with "Yes".
        assertEquals("Yes\n" + TEXT, m_out);
    }

    @Test
    void convertsStandardInputThroughNativeConversion() throws Exception {
        Path notes = Files.writeString(m_dir.resolve("notes.txt"), TEXT);
        // Passes this JVM's library path and class path so the child finds the same classes and
        // libraries; the file reaches the child only as its standard input.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), FilterHost.class.getName(), ADAPTER, "Text", "-")
                .redirectInput(notes.toFile()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, p.waitFor());
        // The file argument is "-", whose name has no extension, so checkConversion answers Maybe,
        // as for README above. The conversion still runs, because FilterHost skips it only on No.
        assertEquals("Maybe\n" + TEXT, out);
    }

    @Test
    void reportsConversionErrors() throws Exception {
        Path notes = Files.writeString(m_dir.resolve("notes.txt"), TEXT);
        String missing = m_dir.resolve("missing.txt").toString();
        ExampleAdapter adapter = new ExampleAdapter();

        FileFilterException e = assertThrows(FileFilterException.class,
                () -> adapter.openConversion(new FileConversion(AdapterOutputType.Text, missing, 0)));
        assertEquals(FilterReturnCode.CouldNotOpen.getCode(), e.getCode());
        // Through FilterHost, the same open failure becomes exit code 1, with the exception
        // message on the error stream.
        assertEquals(1, host(ADAPTER, "Text", missing));
        assertTrue(m_err.contains("Unable to create DataInputStream"), m_err);

        Conversion text = new FileConversion(AdapterOutputType.Text, notes.toString(), 0);
        // A fresh adapter that never opened this conversion rejects convert with InvalidArgument.
        e = assertThrows(FileFilterException.class, () -> new ExampleAdapter().convert(text, "notes.txt"));
        assertEquals(FilterReturnCode.InvalidArgument.getCode(), e.getCode());

        Conversion html = new FileConversion(AdapterOutputType.Html, notes.toString(), 0);
        adapter.openConversion(html);
        // Opening succeeds for Html, but convert rejects the output type; the conversion is still
        // closed afterwards, as FilterHost does in its finally block.
        e = assertThrows(FileFilterException.class, () -> adapter.convert(html, "notes.txt"));
        assertEquals(FilterReturnCode.InvalidOutputType.getCode(), e.getCode());
        adapter.closeConversion(html);
    }
}
