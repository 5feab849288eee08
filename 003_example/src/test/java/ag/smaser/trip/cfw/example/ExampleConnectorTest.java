/*
 * Drives ExampleConnector against a JUnit temporary folder in three ways. It runs the connector's
 * main method with System.out captured, steps through the connector by hand to see a file vanish
 * between listing and checking, and feeds it bad settings to read the error code that each failure
 * leaves behind.
 */
package ag.smaser.trip.cfw.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ag.smaser.trip.cfw.ChangeType;
import ag.smaser.trip.cfw.ConnectorException;
import ag.smaser.trip.cfw.ConnectorReturnCode;
import ag.smaser.trip.cfw.ImportItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleConnectorTest
{
	@TempDir
	Path m_dir;

	/**
	 * Computes the checksum that loadItem sets: CRC32 over the UTF-8 bytes, as lower-case hex
	 * without leading zeros. Files.writeString also writes UTF-8, so the two agree.
	 */
	private static String crc(String text)
	{
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return Long.toHexString(crc.getValue());
	}

	@Test
	void listsEachFileWithItsChecksum() throws Exception
	{
		Files.writeString(m_dir.resolve("a.txt"), "first file");
		Files.writeString(m_dir.resolve("b.txt"), "second file");
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try
		{
			ExampleConnector.main(new String[] { m_dir.toString() });
		}
		finally
		{
			System.setOut(saved);
		}

		// Compared as sets, since File.listFiles gives no fixed order; main prints one "id change
		// checksum" line per file.
		assertEquals(Set.of("a.txt Updated " + crc("first file"), "b.txt Updated " + crc("second file")),
				Set.of(out.toString(StandardCharsets.UTF_8).split("\n")));
	}

	@Test
	void answersDeletedForFileRemovedAfterConnect() throws Exception
	{
		Files.writeString(m_dir.resolve("gone.txt"), "soon gone");
		ExampleConnector connector = new ExampleConnector();
		connector.setConnectorProperty("directory", m_dir.toString());
		Object connection = connector.connect(false);
		ImportItem item = connector.firstItem(connection);
		// The file is gone after firstItem listed it. So checkItem finds no file and answers
		// Deleted, loadItem's read fails and leaves a non-zero code, and nextItem ends the walk
		// because the listing held one file.
		Files.delete(m_dir.resolve("gone.txt"));

		assertEquals("gone.txt", item.getId());
		assertEquals(ChangeType.Deleted, connector.checkItem(connection, item));
		assertNotEquals(0, connector.loadItem(connection, item));
		assertNull(connector.nextItem(connection));
	}

	@Test
	void rejectsInvalidArguments()
	{
		int invalid = ConnectorReturnCode.InvalidArgument.getCode();
		ExampleConnector connector = new ExampleConnector();
		// With no "directory" property, connect throws, and the code it recorded stays readable
		// afterwards through getLastConnectorErrorCode.
		assertThrows(ConnectorException.class, () -> connector.connect(false));
		assertEquals(invalid, connector.getLastConnectorErrorCode());

		connector.setConnectorProperty("directory", m_dir.resolve("none").toString());
		assertThrows(ConnectorException.class, () -> connector.connect(false));
		assertEquals(invalid, connector.getLastConnectorErrorCode());

		ExampleConnector other = new ExampleConnector();
		assertThrows(ConnectorException.class, () -> other.setTextEncoding("no-such-encoding"));
		assertEquals(invalid, other.getLastConnectorErrorCode());

		assertThrows(ConnectorException.class, () -> new ImportItem("new.txt", ChangeType.Renamed, ""));
	}
}
