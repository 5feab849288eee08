/*
 * Starts one NioServer on a free local port for all tests and speaks raw HTTP/1.1 to it over plain
 * sockets, parsing each answer by hand with Response. Covers the status page, text and metadata
 * uploads with properties in the chunked trailer, error statuses, stalled clients, 100 Continue,
 * large uploads, and open descriptors. The last test drives ChunkedWriter's deflate mode without
 * the server.
 */
package ag.smaser.trip.filefilter.tikasrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Talks to NioServer over a socket on localhost, as a client of tikasrv does.
 */
class NioServerTest
{
	/**
	 * Passed to setMaxFileSize: 65536 bytes. The large file test sends more than this and expects
	 * the log to mention a temp file.
	 */
	private static final int MAX_FILE_SIZE = 64 * 1024;

	@TempDir
	static Path dir;

	private static NioServer server;
	private static int port;
	private static Path logFile;

	@BeforeAll
	static void startServer() throws IOException
	{
		// Binding port 0 lets the system pick a free port; the probe is closed so the server can
		// bind that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		logFile = dir.resolve("server.log");
		server = new NioServer(new BasicLogger(logFile.toString(), BasicLogger.LEVEL_DEBUG), port, 4);
		server.setMaxFileSize(MAX_FILE_SIZE);
		// the server runs until the test JVM ends, as it runs until tikasrv ends
		server.setDaemon(true);
		server.start();
	}

	/** A response split into its header, its body (chunks decoded) and the trailer */
	private static class Response
	{
		String head;
		String body = "";
		String trailer = "";
		int chunks = 0;

		Response(byte[] data)
		{
			// ISO-8859-1 maps every byte to one char, so indexes in this string are byte offsets
			// into data, and chunk sizes apply to both.
			String all = new String(data, StandardCharsets.ISO_8859_1);
			int end = all.indexOf("\r\n\r\n") + 4;
			head = all.substring(0, end);
			if (!head.contains("Transfer-Encoding: chunked")) {
				body = new String(data, end, data.length - end, StandardCharsets.UTF_8);
				return;
			}
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			int pos = end;
			while (true) {
				int eol = all.indexOf("\r\n", pos);
				// Each chunk is a hex size line, that many bytes and a CRLF. For "1a\r\n" the size
				// is 26, and pos then skips the 26 bytes and their CRLF.
				int size = Integer.parseInt(all.substring(pos, eol), 16);
				pos = eol + 2;
				if (size == 0)
					break;
				text.write(data, pos, size);
				pos += size + 2;
				chunks++;
			}
			body = text.toString(StandardCharsets.UTF_8);
			// After the zero-size chunk, the rest of the answer is the trailer.
			trailer = all.substring(pos);
		}
	}

	private static Response request(String head, byte[] body) throws IOException
	{
		try (Socket socket = new Socket("localhost", port)) {
			socket.setSoTimeout(20000);
			OutputStream os = socket.getOutputStream();
			os.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (body != null)
				os.write(body);
			os.flush();
			// readAllBytes returns only when the server closes the connection, so each call
			// expects one answer per connection. An open connection would end the read with the 20
			// second timeout.
			return new Response(socket.getInputStream().readAllBytes());
		}
	}

	private static Response put(String path, String filename, byte[] body) throws IOException
	{
		// The filename in Content-Disposition is what the server reports back as resourceName.
		return request("PUT " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length
				+ "\r\nContent-Disposition: attachment; filename=\"" + filename + "\"\r\n\r\n", body);
	}

	private static String lines(int count)
	{
		StringBuilder sb = new StringBuilder();
		// Each line is 38 characters plus the digits of its number, so lines(1000) is 40893
		// characters and lines(3000) is 124893.
		for (int i = 1; i <= count; i++)
			sb.append("line ").append(i).append(" of the big file with some words\n");
		return sb.toString();
	}

	@Test
	void statusAnswersWithBody() throws IOException
	{
		Response r = request("GET /status HTTP/1.1\r\nHost: localhost\r\n\r\n", null);

		assertTrue(r.head.startsWith("HTTP/1.1 200 OK\r\n"), r.head);
		assertEquals("Tika Server is running", r.body);
		// "Tika Server is running" is 22 bytes.
		assertTrue(r.head.contains("Content-Length: 22\r\n"), r.head);
	}

	@Test
	void textKeepsEveryLineAcrossChunks() throws IOException
	{
		String text = lines(1000);

		Response r = put("/text", "big.txt", text.getBytes(StandardCharsets.UTF_8));

		// The 40893 bytes of text must come back in more than two chunks; strip ignores whitespace
		// the server may add at either end.
		assertTrue(r.chunks > 2, "chunks: " + r.chunks);
		assertEquals(text.strip(), r.body.strip());
		assertTrue(r.trailer.contains("X-TIKASRV-DONE: 1\r\n"), r.trailer);
		assertFalse(r.trailer.contains("X-TIKASRV-PROPERTY"), r.trailer);
	}

	@Test
	void metaAndTextPlusMetaCarryPropertiesInTrailer() throws IOException
	{
		byte[] notes = "Some notes\n".getBytes(StandardCharsets.UTF_8);

		Response meta = put("/meta", "notes.txt", notes);
		Response both = put("/text+meta", "notes.txt", notes);

		// /meta sends no body chunks; its properties and done flag are in the trailer.
		assertEquals(0, meta.chunks);
		assertTrue(meta.trailer.contains("X-TIKASRV-PROPERTY: resourceName=notes.txt\r\n"), meta.trailer);
		assertTrue(meta.trailer.contains("X-TIKASRV-DONE: 1\r\n"), meta.trailer);
		assertEquals("Some notes", both.body.strip());
		assertTrue(both.trailer.contains("X-TIKASRV-PROPERTY: resourceName=notes.txt\r\n"), both.trailer);
		assertTrue(both.trailer.contains("X-TIKASRV-DONE: 1\r\n"), both.trailer);

		Response html = put("/meta", "d.html", ("<html><head><meta name=\"description\" content=\"first line\nsecond line\">"
				+ "</head><body><p>Text</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(html.trailer.contains("X-TIKASRV-PROPERTY: description=first line second line\r\n"), html.trailer);
		// The newline inside the meta content came back as a space, and every trailer line is a
		// tikasrv field, so no value broke a trailer line.
		for (String line : html.trailer.split("\r\n"))
			assertTrue(line.startsWith("X-TIKASRV-"), line);
	}

	@Test
	void connectionsLeaveNoOpenFiles() throws IOException
	{
		String status = "GET /status HTTP/1.1\r\nHost: localhost\r\n\r\n";
		File fds = new File("/proc/self/fd");
		// One request first, so whatever the server opens on its first connection is already
		// counted; 20 more may then add fewer than 5 entries. /proc/self/fd, which exists on
		// Linux, lists this JVM's descriptors, the server's included.
		request(status, null);
		int before = fds.list().length;

		for (int i = 0; i < 20; i++)
			request(status, null);

		assertTrue(fds.list().length < before + 5, "open files: " + before + " before, " + fds.list().length + " after");
	}

	@Test
	void silentClientTimesOut() throws IOException
	{
		// one client sends nothing, the other stops in the middle of its first line
		try (Socket silent = new Socket("localhost", port); Socket stopped = new Socket("localhost", port)) {
			stopped.getOutputStream().write("GET /sta".getBytes(StandardCharsets.ISO_8859_1));
			for (Socket socket : new Socket[] { silent, stopped }) {
				// Each client waits up to 45 seconds for the server's 500 answer, and readAllBytes
				// returns once the server closes.
				socket.setSoTimeout(45000);
				Response r = new Response(socket.getInputStream().readAllBytes());
				assertTrue(r.head.startsWith("HTTP/1.1 500 "), r.head);
				assertTrue(r.body.contains("Timeout waiting for readable socket"), r.body);
			}
		}
	}

	@Test
	void largeFileGoesThroughTemporaryFile() throws IOException
	{
		String text = lines(3000);
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// The server's temporary files are matched by name; equal counts before and after show the
		// file was removed once the upload was done.
		FilenameFilter tempFiles = (d, n) -> n.startsWith("tvx") && n.endsWith(".txt");
		int before = tmp.list(tempFiles).length;

		Response r = put("/text", "huge.txt", text.getBytes(StandardCharsets.UTF_8));

		// 124893 ASCII characters are 124893 bytes, well over 65536.
		assertTrue(text.length() > MAX_FILE_SIZE);
		assertEquals(text.strip(), r.body.strip());
		assertTrue(Files.readString(logFile).contains("using temp file"));
		assertEquals(before, tmp.list(tempFiles).length);
	}

	@Test
	void answersContinueBeforeBodyIsSent() throws IOException
	{
		byte[] body = "Continued text\n".getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("localhost", port)) {
			socket.setSoTimeout(20000);
			OutputStream os = socket.getOutputStream();
			os.write(("PUT /text HTTP/1.1\r\nContent-Length: " + body.length + "\r\nExpect: 100-continue\r\n"
					+ "Content-Disposition: attachment; filename=\"c.txt\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
			InputStream is = socket.getInputStream();
			StringBuilder interim = new StringBuilder();
			// Reads one byte at a time up to the blank line, so nothing of the final answer is
			// consumed before Response parses it.
			while (!interim.toString().endsWith("\r\n\r\n"))
				interim.append((char) is.read());
			assertTrue(interim.toString().startsWith("HTTP/1.1 100 Continue\r\n"), interim.toString());

			os.write(body);
			os.flush();
			Response r = new Response(is.readAllBytes());
			assertEquals("Continued text", r.body.strip());
		}
	}

	@Test
	void errorsAreAnswered() throws IOException
	{
		// POST gets 405, an unknown path 404, and a PUT without Content-Disposition 400.
		assertTrue(request("POST /text HTTP/1.1\r\n\r\n", null).head.startsWith("HTTP/1.1 405 "));
		assertTrue(put("/other", "a.txt", new byte[] { 'a' }).head.startsWith("HTTP/1.1 404 "));
		assertTrue(request("PUT /text HTTP/1.1\r\nContent-Length: 1\r\n\r\n", new byte[] { 'a' })
				.head.startsWith("HTTP/1.1 400 "));

		Response empty = put("/text", "empty.txt", new byte[0]);
		assertTrue(empty.head.startsWith("HTTP/1.1 200 OK\r\n"), empty.head);
		// For an empty upload, the done flag comes in the header rather than in a trailer.
		assertTrue(empty.head.contains("X-TIKASRV-DONE: 1\r\n"), empty.head);

		Response rejected = put("/text", "fake.pdf", "This is no PDF\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(rejected.trailer.contains("X-TIKASRV-DONE: 0\r\n"), rejected.trailer);
		// A .pdf holding plain text fails to parse: the trailer carries done 0 and a message
		// starting with "Exception" and a word.
		assertTrue(rejected.trailer.matches("(?s).*X-TIKASRV-MESSAGE: Exception \\S.*"), rejected.trailer);
	}

	@Test
	void deflatedChunksInflateToTheWholeText() throws IOException
	{
		// lines, then a long paragraph that compresses badly; the text ends at a chunk boundary, or after it
		StringBuilder paragraph = new StringBuilder();
		// The fixed seed gives the same paragraph each run; its 60000 random characters, drawn
		// from the 20000 code points from U+4E00, take three bytes each in UTF-8 and compress
		// badly.
		Random random = new Random(7);
		for (int i = 0; i < 60000; i++)
			paragraph.append((char) (0x4E00 + random.nextInt(20000)));
		for (String end : new String[] { "\n", "\nlast words" }) {
			// Splits after each newline, keeping it with its line, so joining the parts rebuilds
			// the text. The paragraph has no newline, so it is written as one part of over 180000
			// bytes.
			String[] parts = (lines(500) + paragraph + end).split("(?<=\n)");
			ByteArrayOutputStream chunked = new ByteArrayOutputStream();
			ChunkedWriter w = new ChunkedWriter(chunked, 1024, false, new BasicLogger(BasicLogger.LEVEL_OFF), "T",
					ChunkedWriter.COMPRESS_DEFLATE);
			for (String part : parts)
				w.write(part);
			w.flush();
			w.close();

			byte[] data = chunked.toByteArray();
			String all = new String(data, StandardCharsets.ISO_8859_1);
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			// Keeps only the payloads, skipping each size line plus the CRLF after its payload (4
			// bytes besides the size digits); the final zero-size chunk adds nothing.
			for (int pos = 0, eol; pos < data.length; pos = eol + 4 + Integer.parseInt(all.substring(pos, eol), 16)) {
				eol = all.indexOf("\r\n", pos);
				deflated.write(data, eol + 2, Integer.parseInt(all.substring(pos, eol), 16));
			}
			// InflaterInputStream expects zlib-wrapped deflate data, so the joined payloads must
			// form one stream that inflates back to the exact text.
			InputStream inflated = new InflaterInputStream(new ByteArrayInputStream(deflated.toByteArray()));
			assertEquals(String.join("", parts), new String(inflated.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
