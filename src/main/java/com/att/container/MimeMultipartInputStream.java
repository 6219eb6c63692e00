package com.att.container;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a MIME multipart/mixed body as MimeMultipartOutputStream writes it. The body comes
 * without its Content-Type header, so the boundary is taken from the first delimiter line. Each
 * part must have a Content-Length; parts of type text/x-bookmark are bookmarks, all others audio.
 */
public class MimeMultipartInputStream extends ContainerInputStream
{
	private static final int TYPE_AUDIO = 0;
	private static final int TYPE_BOOKMARK = 1;

	private InputStream in;
	private String boundary;
	/**
	 * -1 means no part is pending. TYPE_AUDIO or TYPE_BOOKMARK is the type of the part being read,
	 * with partLength bytes left.
	 */
	private int partType = -1;
	private int partLength;
	private long partTimestamp;
	/** Whether a part has been read, so that its closing CRLF and delimiter come next. */
	private boolean afterPart = false;
	private boolean ended = false;

	/**
	 * An IOException will be thrown if the input stream does not start with a delimiter line.
	 * @param in    the multipart body
	 */
	public MimeMultipartInputStream(InputStream in) throws IOException
	{
		if (in == null) throw new NullPointerException();
		this.in = in;

		String line = readLine();
		if (line == null || !line.startsWith("--") || line.length() == 2) {
			try { in.close(); } catch (IOException ioe) {}
			throw new IOException("Malformed multipart body: no delimiter line");
		}
		boundary = line.substring(2);
		if (boundary.endsWith("--")) {
			// A closing delimiter alone: a body with no parts.
			boundary = boundary.substring(0, boundary.length() - 2);
			ended = true;
		}
	}

	public int readAudio(byte[] buffer, int offset, int length) throws IOException
	{
		if (in == null) throw new IOException("The stream is closed.");

		// A bookmark part stays pending until readControl consumes it. Wait for that, then read
		// the next part header.
		while (partType != TYPE_AUDIO) {
			try {
				readPartHeader();
			}
			catch (EOFException eof) {
				return -1;
			}

			synchronized (this) {
				if (partType == TYPE_BOOKMARK) {
					try { wait(); } catch (InterruptedException ie) { }
				}
			}
		}

		// Reads never cross a part boundary, so fewer bytes than asked may come back.
		if (length > partLength) length = partLength;

		int n = 0;
		while (n < length) {
			int m = in.read(buffer, offset + n, length - n);
			if (m == -1) {
				synchronized (this) {
					partType = -1;
					ended = true;
					notifyAll();
				}
				throw new IOException("Unexpected EOF while reading audio part");
			}
			n += m;
		}

		synchronized (this) {
			partLength -= n;
			if (partLength == 0) {
				partType = -1;
				notifyAll();
			}
		}

		return n;
	}
	// NOTE: Blocks until data is available

	public ContainerInputStream.Control readControl() throws IOException
	{
		if (in == null) throw new IOException("The stream is closed.");

		while (partType != TYPE_BOOKMARK) {
			try {
				readPartHeader();
			}
			catch (EOFException eof) {
				return null;
			}

			synchronized (this) {
				if (partType == TYPE_AUDIO) {
					try { wait(); } catch (InterruptedException ie) { }
				}
			}
		}

		byte[] buf = new byte[partLength];
		int n = 0;
		while (n < buf.length) {
			int m = in.read(buf, n, buf.length - n);
			if (m == -1) {
				synchronized (this) {
					partType = -1;
					ended = true;
					notifyAll();
				}
				throw new IOException("Unexpected EOF while reading bookmark part");
			}
			n += m;
		}

		synchronized (this) {
			ContainerInputStream.Control ctrl = new ContainerInputStream.Control(partTimestamp, new String(buf, "UTF-8"));
			partType = -1;
			notifyAll();
			return ctrl;
		}
	}
	// NOTE: Blocks until data is available

	public void close() throws IOException
	{
		if (in == null) return;

		synchronized (this) {
			partType = -1;
			notifyAll();
		}

		try {
			in.close();
		}
		finally {
			in = null;
		}
	}

	/**
	 * Reads the delimiter that ends the previous part, then the next part's headers. Throws
	 * EOFException at the closing delimiter or at the end of the stream.
	 */
	private synchronized void readPartHeader() throws IOException
	{
		// A part is still pending for one of the readers, so no new header is read.
		if (partType != -1) return;
		if (ended) throw new EOFException();
		if (in == null) throw new IOException("The stream is closed.");

		try {
			String line;
			if (afterPart) {
				// The part's data ends with CRLF, then comes "--boundary" or "--boundary--".
				line = readLine();
				if (line != null && line.length() == 0) line = readLine();
				if (line == null || line.equals("--" + boundary + "--")) {
					ended = true;
					throw new EOFException();
				}
				if (!line.equals("--" + boundary)) {
					throw new IOException("Malformed multipart body: delimiter expected");
				}
			}

			String contentType = null;
			String contentLength = null;
			String timestamp = null;
			while ((line = readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon == -1) throw new IOException("Malformed part header: " + line);
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Content-Type")) contentType = value;
				else if (name.equalsIgnoreCase("Content-Length")) contentLength = value;
				else if (name.equalsIgnoreCase(MimeMultipartOutputStream.TIMESTAMP_HEADER)) timestamp = value;
			}
			if (line == null) {
				if (contentType == null && contentLength == null) {
					// The stream ended where a part would begin.
					ended = true;
					throw new EOFException();
				}
				throw new IOException("Unexpected EOF while reading part header");
			}

			int type = contentType != null && contentType.toLowerCase().startsWith(MimeMultipartOutputStream.BOOKMARK_TYPE)
					? TYPE_BOOKMARK : TYPE_AUDIO;
			try {
				partLength = Integer.parseInt(contentLength);
				if (partLength < 0) throw new NumberFormatException();
				if (type == TYPE_BOOKMARK) partTimestamp = Long.parseLong(timestamp);
			}
			catch (NumberFormatException e) {
				ended = true;
				throw new IOException("Malformed part: no valid Content-Length or " + MimeMultipartOutputStream.TIMESTAMP_HEADER);
			}
			afterPart = true;
			partType = type;
		}
		finally {
			// Wake waiters whether the header read succeeded or failed.
			notifyAll();
		}
	}

	/**
	 * One line without its CRLF, or null at the end of the stream before any byte of it.
	 */
	private String readLine() throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				if (line.size() == 0) return null;
				throw new IOException("Unexpected EOF while reading a line");
			}
			line.write(b);
		}
		byte[] bytes = line.toByteArray();
		int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
		return new String(bytes, 0, len, "ISO-8859-1");
	}
}
