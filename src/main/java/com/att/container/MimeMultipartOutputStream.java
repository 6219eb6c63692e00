package com.att.container;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Writes a MIME multipart/mixed body (RFC 2046). Audio is buffered and written as audio parts;
 * control messages are written as bookmark parts after any buffered audio has been flushed. Every
 * part has a Content-Length, so a reader never scans binary audio for the boundary.
 */
public class MimeMultipartOutputStream extends ContainerOutputStream
{
	public static final String AUDIO_TYPE = "application/octet-stream";
	public static final String BOOKMARK_TYPE = "text/x-bookmark";
	public static final String TIMESTAMP_HEADER = "X-Timestamp";

	private OutputStream out;
	private String boundary = "=_audio_" + Long.toHexString(new Random().nextLong());
	private byte[] buffer = new byte[400];
	private int bufferPos = 0;

	public MimeMultipartOutputStream(OutputStream out)
	{
		if (out == null) throw new NullPointerException();
		this.out = out;
	}

	public void setAudioBytesPerSecond(int bps) { }

	public synchronized void setAudioBufferSize(int bufsiz) throws IOException
	{
		if (bufsiz <= 0) throw new IllegalArgumentException("Buffer size must be > 0");
		if (bufsiz == buffer.length) return;

		// A larger buffer keeps the first bufferPos bytes already buffered.
		if (bufsiz > buffer.length) {
			byte[] newBuffer = new byte[bufsiz];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferPos);
			buffer = newBuffer;
		}
		else {
			// Flush first when the pending bytes would not fit in the smaller buffer.
			if (bufferPos > bufsiz) {
				flush();
			}
			// Audio still buffered fits the new size and is kept.
			buffer = Arrays.copyOf(buffer, bufsiz);
		}
	}

	public synchronized void writeAudio(byte[] data, int offset, int length) throws IOException
	{
		if (data == null) return;
		// Once buffered plus new bytes reach the buffer size, all of them go out as one part,
		// buffered bytes first.
		if (bufferPos + length >= buffer.length) {
			writePartHeader(AUDIO_TYPE, "", bufferPos + length);
			out.write(buffer, 0, bufferPos);
			out.write(data, offset, length);
			out.write(CRLF);
			bufferPos = 0;
		}
		else {
			System.arraycopy(data, offset, buffer, bufferPos, length);
			bufferPos += length;
		}
	}

	public synchronized void writeControl(long timestamp, String message) throws IOException
	{
		if (message == null) return;

		/* send audio buffer before sending the message */
		flush();

		byte[] msgBytes = message.getBytes("UTF-8");
		writePartHeader(BOOKMARK_TYPE + "; charset=UTF-8", TIMESTAMP_HEADER + ": " + timestamp + "\r\n", msgBytes.length);
		out.write(msgBytes);
		out.write(CRLF);
	}

	/**
	 * An empty buffer writes nothing, and the underlying stream is not flushed.
	 */
	public synchronized void flush() throws IOException
	{
		if (bufferPos > 0) {
			writePartHeader(AUDIO_TYPE, "", bufferPos);
			out.write(buffer, 0, bufferPos);
			out.write(CRLF);
			bufferPos = 0;
		}
	}

	/**
	 * Writes the buffered audio and the closing delimiter, then closes the underlying stream.
	 */
	public synchronized void close() throws IOException
	{
		if (out == null) return;
		try {
			flush();
			out.write(("--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
		}
		finally {
			try {
				out.close();
			}
			finally {
				out = null;
			}
		}
	}

	/**
	 * The delimiter line, then the part's headers and the blank line that ends them.
	 */
	private void writePartHeader(String contentType, String moreHeaders, int length) throws IOException
	{
		String hdr = "--" + boundary + "\r\nContent-Type: " + contentType + "\r\n" + moreHeaders
				+ "Content-Length: " + length + "\r\n\r\n";
		out.write(hdr.getBytes("ISO-8859-1"));
	}

	private static final byte[] CRLF = { 13, 10 };
}
