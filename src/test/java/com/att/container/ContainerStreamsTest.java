/*
 * Round-trips audio and bookmarks through the Simple, Ogg and MIME multipart containers and checks
 * that the bytes and bookmarks read back equal what was written. readBoth drains one
 * ContainerInputStream on two threads at once and collects both results into a shared Received.
 * writeSample drives the writing side and returns the audio the readers should get back. The
 * remaining tests feed in hand-built or altered bytes to check skipped chunks, magic and
 * truncation errors, the Ogg checksum, and MIME part parsing.
 */
package com.att.container;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

/**
 * Each container is written on one end and read on the other by one thread on readAudio and
 * another on readControl, as Test's server reads it.
 */
public class ContainerStreamsTest
{
	/** What the two readers got: the audio bytes, and the bookmarks as "ts:text". */
	static class Received
	{
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		List<String> bookmarks = new ArrayList<String>();
		/**
		 * Set by whichever reader thread fails; if both fail, the later assignment is the one the
		 * test sees.
		 */
		IOException error;
	}

	static Received readBoth(final ContainerInputStream in) throws Exception
	{
		final Received r = new Received();
		Thread audio = new Thread() {
			public void run() {
				try {
					byte[] buf = new byte[16];
					int n;
					// readAudio returns -1 at the end of the audio, and each pass copies only the
					// n bytes it actually read.
					while ((n = in.readAudio(buf, 0, buf.length)) != -1) {
						r.audio.write(buf, 0, n);
					}
				} catch (IOException e) {
					r.error = e;
				}
			}
		};
		Thread control = new Thread() {
			public void run() {
				try {
					ContainerInputStream.Control c;
					// A null from readControl means no more control messages, which ends this
					// thread.
					while ((c = in.readControl()) != null) {
						r.bookmarks.add(c.getTimestamp() + ":" + c.getMessage());
					}
				} catch (IOException e) {
					r.error = e;
				}
			}
		};
		audio.start();
		control.start();
		// Each join waits at most ten seconds, so a reader that blocks forever fails the assertion
		// below instead of hanging the run.
		audio.join(10000);
		control.join(10000);
		assertTrue(!audio.isAlive() && !control.isAlive(), "a reader hangs");
		return r;
	}

	/**
	 * Audio in several writes, buffer size changes, and bookmarks between them; a smaller buffer
	 * that still holds the audio buffered, then a write past the largest chunk or page.
	 */
	static byte[] writeSample(ContainerOutputStream out, byte[] first) throws IOException
	{
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		out.writeAudio(first, 0, first.length);
		expected.write(first);
		out.writeControl(500, "first mark");
		byte[] more = new byte[1000];
		for (int i = 0; i < more.length; i++) more[i] = (byte) (i * 7);
		out.writeAudio(more, 0, 300);
		// The buffer shrinks to 16 while 300 bytes written at the old size may still be held, and
		// 700 more follow.
		out.setAudioBufferSize(16);
		out.writeAudio(more, 300, 700);
		expected.write(more);
		out.writeControl(1250, "second mark \u00e9");
		// write(byte[]) passes through ContainerOutputStream to writeAudio, so these three bytes
		// count as audio in expected.
		out.write(new byte[] { 1, 2, 3 });
		expected.write(new byte[] { 1, 2, 3 });
		out.setAudioBufferSize(8);
		// 70000 is above 65535, the largest value that two length bytes can hold.
		byte[] big = new byte[70000];
		for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 3);
		out.write(big);
		expected.write(big);
		// Closing before the caller copies the wire lets any audio still held at buffer size 8
		// reach it.
		out.close();
		return expected.toByteArray();
	}

	@Test
	public void simpleContainerRoundTrip() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] expected = writeSample(new SimpleContainerOutputStream(wire), "audio".getBytes("ISO-8859-1"));

		Received r = readBoth(new SimpleContainerInputStream(new ByteArrayInputStream(wire.toByteArray())));
		assertEquals(null, r.error);
		assertArrayEquals(expected, r.audio.toByteArray());
		// Bookmarks must come back in write order with timestamp and text intact, including the
		// non-ASCII é.
		assertEquals(java.util.Arrays.asList("500:first mark", "1250:second mark \u00e9"), r.bookmarks);

		// A chunk of type 2 is skipped whole, and the chunk after it read.
		byte[] skipped = { 'A', 'M', 'S', '!', (byte) 0x80, 3, 9, 9, 9, 0, 2, 'h', 'i' };
		// After the magic, the header 0x80 3 is followed by the three bytes 9, 9, 9; then 0 2
		// announces the two audio bytes "hi", which must be the only audio read.
		r = readBoth(new SimpleContainerInputStream(new ByteArrayInputStream(skipped)));
		assertEquals("hi", r.audio.toString("ISO-8859-1"));
	}

	static byte[] audio(int i) throws IOException
	{
		// Only the first piece carries the ".snd " prefix: audio(0) is ".snd audio0", audio(1) is
		// "audio1".
		return ((i == 0 ? ".snd " : "") + "audio" + i).getBytes("ISO-8859-1");
	}

	/**
	 * Thousands of audio writes and bookmarks in turn, written on the other end of a socket as
	 * Test's client writes them: neither reader may sleep through the other's hand-off.
	 */
	@Test
	public void longInterleavedStreamsArriveWholeOnTwoThreads() throws Exception
	{
		// Three thousand pairs make many hand-offs between the audio reader and the control
		// reader.
		final int pairs = 3000;
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		List<String> marks = new ArrayList<String>();
		for (int i = 0; i < pairs; i++) {
			expected.write(audio(i));
			marks.add(i * 10 + ":m" + i);
		}
		for (int kind = 0; kind < 3; kind++) {
			// Port 0 lets the system pick a free port; the listening socket is closed once its one
			// connection is accepted.
			ServerSocket server = new ServerSocket(0);
			Socket client = new Socket("127.0.0.1", server.getLocalPort());
			Socket socket = server.accept();
			server.close();
			// kind picks the format: 0 Simple, 1 Ogg, 2 MIME multipart; the same kind picks the
			// matching reader below.
			final ContainerOutputStream out = kind == 0 ? new SimpleContainerOutputStream(client.getOutputStream())
					: kind == 1 ? new OggOutputStream(client.getOutputStream(), true)
					: new MimeMultipartOutputStream(client.getOutputStream());
			new Thread() {
				public void run() {
					try {
						for (int i = 0; i < pairs; i++) {
							byte[] a = audio(i);
							out.writeAudio(a, 0, a.length);
							out.writeControl(i * 10, "m" + i);
							// A 50-microsecond pause between pairs spreads the data over many
							// socket reads, so the readers often wait for more.
							LockSupport.parkNanos(50000);
						}
						out.close();
					} catch (IOException e) {
					}
				}
			}.start();

			InputStream in = socket.getInputStream();
			Received r = readBoth(kind == 0 ? new SimpleContainerInputStream(in)
					: kind == 1 ? new OggInputStream(in) : new MimeMultipartInputStream(in));
			socket.close();
			assertEquals(null, r.error);
			assertArrayEquals(expected.toByteArray(), r.audio.toByteArray());
			assertEquals(marks, r.bookmarks);
		}
	}

	@Test
	public void simpleContainerRefusesWrongMagicAndTruncation() throws Exception
	{
		// The input begins with "OggS", not the simple container's magic, so the constructor
		// itself throws.
		assertEquals("Incorrect magic number", assertThrows(IOException.class,
				() -> new SimpleContainerInputStream(new ByteArrayInputStream("OggS....".getBytes()))).getMessage());
		// A header announcing 5 bytes of audio with only 2 behind it.
		byte[] cut = { 'A', 'M', 'S', '!', 0, 5, 1, 2 };
		// The constructor accepts the magic; the error only comes from readAudio, caught into
		// r.error.
		Received r = readBoth(new SimpleContainerInputStream(new ByteArrayInputStream(cut)));
		assertEquals("Unexpected EOF while reading audio", r.error.getMessage());
	}

	@Test
	public void oggContainerRoundTrip() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] expected = writeSample(new OggOutputStream(wire, true), ".snd header".getBytes("ISO-8859-1"));

		Received r = readBoth(new OggInputStream(new ByteArrayInputStream(wire.toByteArray())));
		assertEquals(null, r.error);
		assertArrayEquals(expected, r.audio.toByteArray());
		assertEquals(java.util.Arrays.asList("500:first mark", "1250:second mark \u00e9"), r.bookmarks);

		// Byte by byte, the audio's empty end page ends the stream.
		wire.reset();
		OggOutputStream out = new OggOutputStream(wire, false);
		out.write(".snd".getBytes("ISO-8859-1"));
		out.close();
		OggInputStream in = new OggInputStream(new ByteArrayInputStream(wire.toByteArray()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reading through single-byte read() must end with -1 after the four bytes.
		for (int b; (b = in.read()) != -1; ) bytes.write(b);
		assertEquals(".snd", bytes.toString("ISO-8859-1"));
	}

	@Test
	public void oggPagesCarryTheStandardChecksumAndABadPageIsRefused() throws Exception
	{
		// The first page of an Ogg Vorbis file written by sox (libogg), checksum 0x695023c0.
		String hex = "4f676753000200000000000000002da3dc5e00000000c0235069011e01766f726269730000000001401f"
				+ "00000000000080570000000000009901";
		byte[] page = new byte[hex.length() / 2];
		for (int i = 0; i < page.length; i++) page[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// Bytes 22 to 25 hold the page's checksum field; zeroing them gives the input the checksum
		// is computed over.
		page[22] = page[23] = page[24] = page[25] = 0;
		assertEquals(0x695023c0, OggUtil.crc(page));

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		writeSample(new OggOutputStream(wire, true), ".snd".getBytes("ISO-8859-1"));
		byte[] bytes = wire.toByteArray();
		// One byte changed in the first page, the bookmark stream's header.
		bytes[28] ^= 0x20;
		final OggInputStream in = new OggInputStream(new ByteArrayInputStream(bytes));
		// The bookmark stream's page comes first, so even an audio read meets it and fails.
		assertEquals("CRC error", assertThrows(IOException.class, () -> in.readAudio(new byte[16], 0, 16)).getMessage());
	}

	@Test
	public void mimeMultipartRoundTrip() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The first audio contains CRLF followed by "--", which looks like the start of a
		// delimiter line; the round trip shows it is carried as data.
		byte[] expected = writeSample(new MimeMultipartOutputStream(wire), "audio\r\n--".getBytes("ISO-8859-1"));
		String body = wire.toString("ISO-8859-1");
		// The body opens with the boundary line, so everything up to the first CRLF is the
		// delimiter used throughout.
		String boundary = body.substring(0, body.indexOf("\r\n"));
		assertTrue(body.endsWith("\r\n" + boundary + "--\r\n"), body);

		Received r = readBoth(new MimeMultipartInputStream(new ByteArrayInputStream(wire.toByteArray())));
		assertEquals(null, r.error);
		assertArrayEquals(expected, r.audio.toByteArray());
		assertEquals(java.util.Arrays.asList("500:first mark", "1250:second mark \u00e9"), r.bookmarks);
	}

	@Test
	public void mimeMultipartRefusesMalformedParts() throws Exception
	{
		// A part with no Content-Length is refused as malformed.
		String noLength = "--b\r\nContent-Type: application/octet-stream\r\n\r\nabc\r\n--b--\r\n";
		Received r = readBoth(new MimeMultipartInputStream(new ByteArrayInputStream(noLength.getBytes("ISO-8859-1"))));
		assertTrue(r.error.getMessage().startsWith("Malformed part"), r.error.getMessage());

		// Content-Length says 9, but only 3 bytes follow before the input ends.
		String cutShort = "--b\r\nContent-Type: application/octet-stream\r\nContent-Length: 9\r\n\r\nabc";
		r = readBoth(new MimeMultipartInputStream(new ByteArrayInputStream(cutShort.getBytes("ISO-8859-1"))));
		assertEquals("Unexpected EOF while reading audio part", r.error.getMessage());

		// Input that does not begin as a multipart body makes the constructor throw.
		assertThrows(IOException.class, () -> new MimeMultipartInputStream(new ByteArrayInputStream("AMS!".getBytes())));
	}
}
