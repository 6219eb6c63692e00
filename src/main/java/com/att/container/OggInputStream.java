package com.att.container;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads an Ogg stream that interleaves an audio bitstream and a bookmark bitstream. readAudio and
 * readControl share one current page, and each waits for the other to consume pages of its type.
 */
public class OggInputStream extends ContainerInputStream
{
	private InputStream in;
	/**
	 * Room for the largest page: a 27-byte header, up to 255 segment-table entries, and 255
	 * segments of 255 bytes (65025).
	 */
	private byte[] buffer = new byte[27 + 255 + 255 * 255];
	private Map<Integer, StreamInfo> bitstreamMap = new TreeMap<Integer, StreamInfo>();
	private Page currentPage;

	private static final int STREAMTYPE_UNKNOWN = 0;
	private static final int STREAMTYPE_AUDIO = 1;
	private static final int STREAMTYPE_BOOKMARK = 2;

	public OggInputStream(InputStream in)
	{
		if (in == null) throw new NullPointerException();
		this.in = in;
	}

	public int readAudio(byte[] buffer, int offset, int length) throws IOException
	{
		if (in == null) throw new IOException("The stream is closed.");

		for (;;) {
			try {
				readPage();
			}
			catch (EOFException eof) {
				return -1;
			}

			// A non-audio page stays current until readControl consumes it. Wait for that
			// hand-off, then try again. A page that readControl has just released sends the loop
			// round.
			synchronized (this) {
				if (currentPage == null) continue;
				if (currentPage.type == STREAMTYPE_AUDIO) break;
				try { wait(); } catch (InterruptedException ie) { }
			}
		}

		int availBytes = currentPage.data.length - currentPage.pos;
		// The audio stream's empty end page ends the audio.
		boolean end = currentPage.last && availBytes == 0;
		// Returns at most the rest of the current page, so a call may return fewer bytes than
		// asked.
		if (length > availBytes) length = availBytes;

		System.arraycopy(currentPage.data, currentPage.pos, buffer, offset, length);
		currentPage.pos += length;
		// Releasing a fully consumed page lets readPage fetch the next one.
		if (currentPage.pos == currentPage.data.length) {
			synchronized (this) {
				currentPage = null;
				notifyAll();
			}
		}

		return end ? -1 : length;
	}
	// NOTE: Blocks until data is available

	public ContainerInputStream.Control readControl() throws IOException
	{
		if (in == null) throw new IOException("The stream is closed.");

		for (;;) {
			try {
				readPage();
			}
			catch (EOFException eof) {
				return null;
			}

			// A page that readAudio has just released sends the loop round.
			Page page = currentPage;
			if (page == null) continue;

			if (page.type == STREAMTYPE_BOOKMARK) {
				if (currentPage.first) {
					// Skip the bookmark stream's header page
					synchronized (this) {
						currentPage = null;
						notifyAll();
					}
				}
				else if (currentPage.last) {
					// The end page is released too, so the audio reader is not left waiting on it.
					synchronized (this) {
						currentPage = null;
						notifyAll();
					}
					return null;
				}
				else {
					break;
				}
			}
			else {
				// The audio page stays current until readAudio consumes it.
				synchronized (this) {
					if (currentPage == page) {
						try { wait(); } catch (InterruptedException ie) { }
					}
				}
			}
		}

		// The granule position carries the bookmark timestamp.
		long ts = currentPage.granulePosition;
		// OggOutputStream writes the text as ISO-8859-1.
		String message = new String(currentPage.data, 0, currentPage.data.length, "ISO-8859-1");
		synchronized (this) {
			currentPage = null;
			notifyAll();
		}

		return new ContainerInputStream.Control(ts, message);
	}
	// NOTE: Blocks until data is available

	public void close() throws IOException
	{
		if (in == null) return;

		synchronized (this) {
			currentPage = null;
			notifyAll();
		}

		try {
			in.close();
		}
		finally {
			in = null;
		}
	}

	private synchronized void readPage() throws IOException
	{
		// A page that is still current belongs to the other reader or is partly consumed, so
		// nothing new is read.
		if (currentPage != null) return;
		if (in == null) throw new IOException("The stream is closed.");

		try {
			Page page;

			// Pages of unknown streams are skipped
			do {
				// ---------------------------------------------------------
				// 1. Read the page header
				// ---------------------------------------------------------

				int n = 0;
				while (n < 27) {
					int m = in.read(buffer, n, 27 - n);
					if (m == -1) {
						// EOF on a page boundary is a clean end. Anywhere else the stream is
						// truncated.
						if (n == 0) throw new EOFException();
						throw new IOException("Unexpected EOF while reading page header");
					}
					n += m;
				}

				// Check capture_pattern ("OggS")
				int capturePattern = getInt(buffer, 0);
				// getInt is little-endian, so this constant matches the four signature bytes in
				// stream order.
				if (capturePattern != 0x5367674F) {
					throw new IOException("Malformed Ogg stream: OggS signature missing");
				}

				// Read bitstream ID (serial_number) and page number ("sequence")
				int pageSerial = getInt(buffer, 14);
				int pageSequence = getInt(buffer, 18);

				// Look up the bitstream ID for this page
				StreamInfo streamInfo;
				synchronized (bitstreamMap) {
					streamInfo = bitstreamMap.get(pageSerial);
					if (streamInfo == null) {
						streamInfo = new StreamInfo();
						bitstreamMap.put(pageSerial, streamInfo);
					}
				}

				// Verify page sequence number integrity
				if (pageSequence != streamInfo.sequence+1) {
					throw new IOException("Non-consecutive page sequence numbers");
				}
				streamInfo.sequence = pageSequence;

				page = new Page();
				page.pos = 0;
				streamInfo.page = page;

				// Read granule_position (timestamp)
				page.granulePosition = getLong(buffer, 6);

				// Read the header_type_flag;
				int headerType = buffer[5] & 0xFF;
				// Flag 0x02 marks the beginning-of-stream page, and 0x04 marks the end-of-stream
				// page.
				page.first = (headerType & 0x02) != 0;
				page.last = (headerType & 0x04) != 0;

				// Read checksum (zeroed below so we can integrity check the page)
				int crc = getInt(buffer, 22);

				// ---------------------------------------------------------
				// 2. Read the segment table
				// ---------------------------------------------------------

				// Read number of page segments (number of entries in segment_table => n)
				int segments = buffer[26] & 0xFF;

				n = 0;
				while (n < segments) {
					int m = in.read(buffer, 27 + n, segments - n);
					if (m == -1) {
						throw new IOException("Unexpected EOF while reading page segment table");
					}
					n += m;
				}

				// ---------------------------------------------------------
				// 3. Read the new page
				// ---------------------------------------------------------

				// Sum the segment table to get the data length
				int length = 0;
				// Each entry is 0..255, so length is at most 65025 and fits after the header in
				// buffer.
				for (n = 27; n < 27 + segments; n++) {
					length += buffer[n] & 0xFF;
				}

				// Read the page itself
				n = 0;
				while (n < length) {
					int m = in.read(buffer, 27 + segments + n, length - n);
					if (m == -1) throw new IOException("Unexpected EOF while reading page data");
					n += m;
				}

				// ---------------------------------------------------------
				// 4. Integrity and SYNC
				// ---------------------------------------------------------

				// Get the total number of packed page bytes
				int totalBytes = 27 + segments + length;

				// The CRC is computed over the page with its checksum field zeroed.
				buffer[22] = 0;
				buffer[23] = 0;
				buffer[24] = 0;
				buffer[25] = 0;

				// Integrity check
				int mycrc = OggUtil.crc(buffer, 0, totalBytes);
				if (crc != mycrc) {
					System.err.println("CRC mismatch: stream=" + Integer.toHexString(crc) + "; calculated=" + Integer.toHexString(mycrc));
					throw new IOException("CRC error");
				}

				page.data = new byte[length];
				System.arraycopy(buffer, 27 + segments, page.data, 0, length);

				// Only page 0 is matched. Later pages inherit the type stored for their serial, so
				// a stream whose first page matched nothing stays unknown and all its pages are
				// skipped.
				if (pageSequence == 0) {
					// First page of a stream: guess the stream type from its content
					page.type = STREAMTYPE_UNKNOWN;
					for (Map.Entry<Integer, TypeMatcher> entry: streamTypeMap.entrySet()) {
						int typeId = entry.getKey();
						TypeMatcher matcher = entry.getValue();
						if (matcher.matches(page.data)) {
							page.type = typeId;
							streamInfo.type = typeId;
							break;
						}
					}
				}
				else {
					page.type = streamInfo.type;
				}
			} while (page.type == STREAMTYPE_UNKNOWN);

			currentPage = page;
		}
		catch (IOException ioe) {
			// Leave no half-read page current after a failure.
			currentPage = null;
			throw ioe;
		}
		catch (RuntimeException re) {
			currentPage = null;
			throw re;
		}
		finally {
			// Always wake waiting readers so they recheck after this read, whether it succeeded or
			// failed.
			synchronized (this) {
				notifyAll();
			}
		}
	}

	private long getLong(byte[] buffer, int offset) throws IOException
	{
		long val = 0;
		int shiftCount = 0;

		for (int i = 0; i < 8; i++) {
			int b = buffer[offset++] & 0xFF;
			// Little-endian. The cast to long lets bytes 4..7 land above bit 31.
			val |= ((long) b << shiftCount);
			shiftCount += 8;
		}

		return val;
	}

	private int getInt(byte[] buffer, int offset) throws IOException
	{
		int val = 0;
		int shiftCount = 0;

		for (int i = 0; i < 4; i++) {
			int b = buffer[offset++] & 0xFF;
			val |= (b << shiftCount);
			shiftCount += 8;
		}

		return val;
	}

	private static class StreamInfo
	{
		/**
		 * -1 makes 0 the first expected page number.
		 */
		public int sequence = -1;
		public int type;
		public Page page;
	}

	private static class Page
	{
		public boolean first;
		public boolean last;
		public int type;
		public long granulePosition;
		/**
		 * Index of the next unread byte in data.
		 */
		public int pos;
		public byte[] data;
	}

	private interface TypeMatcher
	{
		boolean matches(byte[] data);
	}

	/**
	 * A TreeMap iterates in key order, so the audio matcher is tried before the bookmark matcher.
	 */
	private static Map<Integer, TypeMatcher> streamTypeMap
	= new TreeMap<Integer, TypeMatcher>();

	static {
		streamTypeMap.put(STREAMTYPE_AUDIO, new TypeMatcher() {
			public boolean matches(byte[] data)
			{
				// AMR
				if (data.length >= 6 && new String(data, 0, 6).equals("#!AMR\n"))
				{
					return true;
				}

				// Sun/NeXT audio
				if (data.length >= 4 && new String(data, 0, 4).equals(".snd"))
				{
					return true;
				}

				return false;
			}
		});

		streamTypeMap.put(STREAMTYPE_BOOKMARK, new TypeMatcher() {
			public boolean matches(byte[] data)
			{
				// Bookmark stream header
				if (data.length >= 4 && new String(data, 0, 4).equals("AMS!"))
				{
					return true;
				}

				return false;
			}
		});
	}

}
