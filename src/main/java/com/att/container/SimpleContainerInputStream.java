package com.att.container;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an interface for reading a simple formatted audio stream.  The
 * stream starts with the magic number "AMS!" and consists of "chunks" with
 * simple headers indicating the content of the chunk.  Chunk headers are
 * two bytes stored in network byte order; the lower 14 bits give the chunk
 * length <em>n</em>.  The upper 2 bits of the chunk header indicate the
 * meaning of the chunk, as follows:
 * <ul>
 *   <li><code>0</code> : Audio data</li>
 *   <li><code>1</code> : Bookmark; a 4-byte timestamp followed by the
 *   message text</li>
 *   <li><code>2</code> : Invisible to the player; skip <em>n</em> bytes
 *   in the stream</li>
 *   <li><code>3</code> : Invisible to the player; skip <em>n</em> bytes
 *   in the stream</li>
 * </ul>
 */
public class SimpleContainerInputStream extends ContainerInputStream
{
	private InputStream in;
	/**
	 * -1 means no chunk is pending. 0 or 1 is the type of the chunk being read, with chunkLength
	 * bytes left.
	 */
	private int chunkType = -1;
	private int chunkLength;

	/**
	 * Create an instance of this class using a provided input stream.  The input
	 * stream should be configured to do buffering to achieve acceptable performance.
	 * <p>An IOException will be thrown if the input stream does not start with
	 * the expected magic number.
	 * @param in    the encoded input stream
	 */
	public SimpleContainerInputStream(InputStream in) throws IOException
	{
		if (in == null) throw new NullPointerException();
		this.in = in;

		byte[] mb = new byte[4];
		int n = 0;
		while (n < mb.length) {
			int m = in.read(mb, n, mb.length - n);
			if (m == -1) {
				try { in.close(); } catch (IOException ioe) {}
				throw new IOException("Unexpected EOF while reading magic number");
			}
			n += m;
		}

		// On a mismatch, as on EOF, the underlying stream is closed before throwing.
		if (!new String(mb, "ISO-8859-1").equals("AMS!")) {
			try { in.close(); } catch (IOException ioe) {}
			throw new IOException("Incorrect magic number");
		}
	}

	/**
	 * Read audio from the stream.  This method blocks until audio data is available.
	 * @param buffer       the buffer to read
	 * @param offset       the offset within the buffer to start writing
	 * @param length       number of bytes to be read
	 * @return             the number of bytes read, or -1 if the end of the stream has been reached
	 * @exception IOException    if an I/O error occurs, or the underlying stream is closed
	 * @exception ArrayIndexOutOfBoundsException    if length is more than buffer.length - offset
	 */
	public int readAudio(byte[] buffer, int offset, int length) throws IOException
	{
		if (in == null) throw new IOException("The stream is closed.");

		// A bookmark chunk stays pending until readControl consumes it. Wait for that, then read
		// the next header. The test and the wait are one step, so the hand-off is not missed.
		while (chunkType != 0) {
			try {
				readChunkHeader();
			}
			catch (EOFException eof) {
				return -1;
			}

			synchronized (this) {
				if (chunkType == 1) {
					try { wait(); } catch (InterruptedException ie) { }
				}
			}
		}

		// Reads never cross a chunk boundary, so fewer bytes than asked may come back.
		if (length > chunkLength) length = chunkLength;

		int n = 0;
		while (n < length) {
			int m = in.read(buffer, offset + n, length - n);
			if (m == -1) {
				synchronized (this) {
					chunkLength = 0;
					chunkType = -1;
					notifyAll();
				}
				throw new IOException("Unexpected EOF while reading audio");
			}
			n += m;
		}

		synchronized (this) {
			chunkLength -= n;
			// A finished chunk resets to -1 so the next readChunkHeader reads a new header, and
			// the control reader is woken.
			if (chunkLength == 0) {
				chunkType = -1;
				notifyAll();
			}
		}

		return n;
	}
	// NOTE: Blocks until data is available

	/**
	 * Read a control message (bookmark) from the stream.  This method blocks until
	 * a bookmark is available.
	 * @return             the bookmark, or null if the end of the stream has been reached
	 * @exception IOException    if an I/O error occurs, or the underlying stream is closed
	 */
	public ContainerInputStream.Control readControl() throws IOException
	{
		if (in == null) throw new IOException("The stream is closed.");

		ContainerInputStream.Control ctrl;
		for (;;) {
			while (chunkType != 1) {
				try {
					readChunkHeader();
				}
				catch (EOFException eof) {
					return null;
				}

				synchronized (this) {
					if (chunkType == 0) {
						try { wait(); } catch (InterruptedException ie) { }
					}
				}
			}

			byte[] buf = new byte[chunkLength];
			int n = 0;
			while (n < chunkLength) {
				int m = in.read(buf, n, chunkLength - n);
				if (m == -1) {
					synchronized (this) {
						chunkType = -1;
						notifyAll();
						throw new IOException("Unexpected EOF while reading bookmark");
					}
				}
				n += m;
			}

			// The timestamp is big-endian. For example, bytes 00 00 01 F4 give 500.
			int ts = (buf[0] & 0xFF) << 24
					| (buf[1] & 0xFF) << 16
					| (buf[2] & 0xFF) << 8
					| (buf[3] & 0xFF);
			String message = new String(buf, 4, buf.length-4, "ISO-8859-1");

			synchronized (this) {
				ctrl = new ContainerInputStream.Control(ts, message);
				chunkType = -1;
				notifyAll();
			}
			break;
		}

		return ctrl;
	}
	// NOTE: Blocks until data is available

	/**
	 * Close the stream and the underlying input stream.
	 * @exception IOException    if an I/O error occurs
	 */
	public void close() throws IOException
	{
		if (in == null) return;

		synchronized (this) {
			chunkType = -1;
			notifyAll();
		}

		try {
			in.close();
		}
		finally {
			in = null;
		}
	}

	private synchronized void readChunkHeader() throws IOException
	{
		// A chunk is still pending for one of the readers, so no new header is read.
		if (chunkType != -1) return;
		if (in == null) throw new IOException("The stream is closed.");

		try {
			int ct;
			int cl;

			for (;;) {
				int b;

				b = in.read();
				// EOF before a header is the normal end. After the first header byte it is a
				// truncation.
				if (b == -1) throw new EOFException();
				b = b & 0xFF;
				cl = b << 8;

				b = in.read();
				if (b == -1) {
					synchronized (this) {
						chunkType = -1;
						notifyAll();
						throw new IOException("Unexpected EOF while reading chunk header");
					}
				}
				b = b & 0xFF;
				cl |= b;

				// The top 2 bits give the type and the low 14 give the length. For example, header
				// 0x4005 is a type 1 chunk of 5 bytes.
				ct = cl >> 14;
				cl = cl & 0x3FFF;

				// Types 2 and 3 are consumed and discarded here, so callers only ever see type 0
				// or 1.
				if (ct == 0 || ct == 1) break;

				byte[] buf = new byte[1024];
				while (cl > 0) {
					int n = in.read(buf, 0, Math.min(cl, buf.length));
					if (n == -1) throw new IOException("Unexpected EOF while reading chunk");
					cl -= n;
				}
			}

			synchronized (this) {
				chunkLength = cl;
				chunkType = ct;
				notifyAll();
			}
		}
		catch (IOException ioe) {
			chunkType = -1;
			throw ioe;
		}
		catch (RuntimeException re) {
			chunkType = -1;
			throw re;
		}
		finally {
			// Wake waiters whether the header read succeeded or failed.
			synchronized (this) {
				notifyAll();
			}
		}
	}
}
