/*
 * Runs the tikasrv command's Main on files written into a JUnit temporary folder, mostly in this
 * JVM with System.out captured. Checks the printed text, the media types listed for a parser, the
 * usage text, and the failure on a missing input.
 */
package ag.smaser.trip.filefilter.tikasrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest
{
	@TempDir
	Path dir;

	/** Runs Main as the command does and returns what it printed on System.out */
	private static String run(String... args)
	{
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			Main.main(args);
		} finally {
			System.setOut(saved);
		}
		// The stream is restored in finally, so a throwing Main does not leave later tests writing
		// into this buffer.
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void printsTextOfPlainFile() throws Exception
	{
		Path notes = dir.resolve("notes.txt");
		Files.writeString(notes, "First line of the notes\nSecond line\n");

		String out = run("-i", notes.toString(), "-t", "text/plain");

		// startsWith rather than equals, so anything Main prints after the text does not fail the
		// test.
		assertTrue(out.startsWith("First line of the notes\nSecond line\n"), out);
	}

	@Test
	void printsTextOfDocxAndSkipsEmbeddedImage() throws Exception
	{
		// A 4 by 4 pixel PNG made in memory gives the document an embedded image without any image
		// file on disk.
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Path docx = dir.resolve("report.docx");
		try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(docx)) {
			XWPFRun run = doc.createParagraph().createRun();
			run.setText("Quarterly figures are up");
			run.addPicture(new ByteArrayInputStream(png.toByteArray()), Document.PICTURE_TYPE_PNG, "chart.png",
					Units.toEMU(4), Units.toEMU(4));
			doc.write(os);
		}

		String out = run("-l", "4", "-i", docx.toString());

		assertTrue(out.contains("Quarterly figures are up"), out);
		// The paragraph's text is printed, and the picture is reported as skipped along with its
		// media type.
		assertTrue(out.contains("Skipping embedded image/png item"), out);
	}

	@Test
	void showsMediaTypesOfParserAndUsageForUnknownOption()
	{
		// Lists the media types the named parser class supports; for the plain text parser that is
		// text/plain alone.
		assertEquals("text/plain", run("-m", "org.apache.tika.parser.txt.TXTParser").trim());
		assertTrue(run("-x").startsWith("USAGE: tikasrv [OPTIONS]"));
	}

	@Test
	void missingInputFileExitsWithError() throws Exception
	{
		// Runs in its own JVM so the exit status can be read. redirectErrorStream joins error
		// output to standard output, so both expected messages land in one string.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(),
				"-i", dir.resolve("missing.txt").toString()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(1, p.waitFor());
		assertTrue(out.contains("FileNotFoundException") && out.contains("Unable to find the input file"), out);
	}
}
