package com.att.container;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes audio as bitstream 1 and bookmarks as bitstream 2, with page numbers kept per bitstream
 * ID in serialToPageMap.
 */
public class OggOutputStream extends ContainerOutputStream
{
	private OutputStream out;

	private int bytesPerSecond = 1600;
	private byte[] buffer = new byte[400];
	private int bufferPos = 0;

	private long audioBytesSoFar = 0;
	private boolean initialAudioPageWritten = false;
	private List<ContainerInputStream.Control> queuedControls;
	private Map<Integer, Integer> serialToPageMap = new TreeMap<Integer, Integer>();


	public OggOutputStream(OutputStream out, boolean allowBookmarks) throws IOException
	{
		if (out == null) throw new NullPointerException();
		this.out = out;
		// The header flag is set because this is page 0 of bitstream 2.
		if (allowBookmarks) writeOggPage(2, true, false, "AMS!".getBytes("ISO-8859-1"), 0, 4, 0);
	}

	/**
	 * Set the number of bytes of audio per second.  Calling this method affects
	 * the granule position (timestamp) of future audio pages.
	 * The default is 1600 bytes per second.  (This method is not synchronized,
	 * so calling it while writeAudio() or flush() is executing may cause
	 * unpredictable results.)
	 * @param bps  the number of bytes per second
	 */
	public void setAudioBytesPerSecond(int bps)
	{
		bytesPerSecond = bps;
	}

	/**
	 * Specify the size (in bytes) of the internal buffer used by this class
	 * to consolidate outgoing audio data into Ogg pages.  An exception will
	 * be thrown if the specified buffer size is less than or equal to zero.
	 * The default value is 400 bytes.
	 * @param bufsiz    new buffer size in bytes
	 * @exception IOException    if an I/O error occurs
	 */
	public synchronized void setAudioBufferSize(int bufsiz) throws IOException
	{
		if (bufsiz <= 0) throw new IllegalArgumentException("Buffer size must be positive");
		if (bufsiz == buffer.length) return;

		if (bufsiz > buffer.length) {
			byte[] newBuffer = new byte[bufsiz];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferPos);
			buffer = newBuffer;
		}
		else {
			if (bufferPos > bufsiz) {
				flush();
			}
			// Audio still buffered fits the new size and is kept.
			buffer = Arrays.copyOf(buffer, bufsiz);
		}
	}

	/**
	 * Write output for this stream.  The encoded audio is buffered and
	 * written as an Ogg page once there are enough buffered bytes.  Calling
	 * flush() causes any buffered data to be written out immediately.
	 * A writeAudio() call with a zero-length data argument flushes
	 * the internal buffer and writes the final audio page.  The first audio
	 * message is written as its own page and must be no more than 255 * 255 bytes (65025).
	 * @param data         the buffer to be written
	 * @param offset       the offset within the buffer to start reading
	 * @param length       number of bytes to write
	 * @exception IOException    if an I/O error occurs
	 * @exception ArrayIndexOutOfBoundsException    if length is more than data.length - offset
	 */
	public synchronized void writeAudio(byte[] data, int offset, int length) throws IOException
	{
		// The first non-empty audio write goes out unbuffered as its own page (branch below). Only
		// later writes are buffered.
		if (length != 0 && initialAudioPageWritten) {
			int total = length + bufferPos;
			int dataStart = 0;

			// Emit pages while buffered plus new bytes fill the buffer. Each page takes buffered
			// bytes first, then new data, capped at 65025. total still counts the dataStart buffered
			// bytes already written, so they are left out of what remains.
			while (total - dataStart >= buffer.length) {
				int nbytes = Math.min(total - dataStart, 255 * 255);
				// Timestamp in milliseconds from the bytes already written. For example, 3200
				// bytes at 1600 bytes/s gives 2000.
				long audioTs = (long) (audioBytesSoFar * 1000.0 / bytesPerSecond);
				audioBytesSoFar += nbytes;

				if (dataStart < bufferPos) {
					int n = Math.min(nbytes, bufferPos - dataStart);
					writeOggPage(1, false, false, buffer, dataStart, n, data, offset, nbytes-n, audioTs);
					dataStart += n;
					nbytes -= n;
				}
				else {
					writeOggPage(1, false, false, data, offset, nbytes, audioTs);
				}

				offset += nbytes;
				length -= nbytes;
				total -= nbytes;
			}

			// Shift the buffered bytes not yet written down to the front.
			if (dataStart < bufferPos) {
				System.arraycopy(buffer, dataStart, buffer, 0, bufferPos - dataStart);
			}
			bufferPos -= dataStart;
			total -= dataStart;
			// The remaining new bytes are appended, leaving fewer than buffer.length buffered.
			System.arraycopy(data, offset, buffer, bufferPos, total - bufferPos);
			bufferPos = total;
		}
		else if (length == 0) {
			flush();
			long audioTs = (long) (audioBytesSoFar * 1000.0 / bytesPerSecond);
			// Zero length ends the audio stream: flush, then write an empty page flagged
			// end-of-stream.
			writeOggPage(1, !initialAudioPageWritten, true, null, 0, 0, audioTs);
		}
		else if (length <= 255*255) {
			writeOggPage(1, true, false, data, offset, length, 0);
		}
		else {
			throw new IOException("Initial audio page must be <= 65025 bytes");
		}

		initialAudioPageWritten = true;

		// Controls written before the first audio page are sent now, in the order they were
		// queued.
		if (queuedControls != null) {
			for (ContainerInputStream.Control m : queuedControls) {
				writeControl(m.getTimestamp(), m.getMessage());
			}
			queuedControls = null;
		}
	}

	/**
	 * Send a new control message.  Calling this method will automatically cause any
	 * buffered audio data to be written out.  Write the null message (message == null)
	 * to tell the other side you've sent the last message.  Messages written before
	 * the first audio page are queued until it has been written.
	 * @param timestamp  timestamp for this control message
	 * @param message    the control message, or null for the last one
	 * @exception IOException    if an I/O error occurs
	 */
	public synchronized void writeControl(long timestamp, String message) throws IOException
	{
		// Writing a bookmark flushes any outstanding audio
		flush();

		// Queue until the audio stream has started, so its first page precedes any bookmark.
		if (!initialAudioPageWritten) {
			if (queuedControls == null) {
				queuedControls = new ArrayList<ContainerInputStream.Control>();
			}

			queuedControls.add(new ContainerInputStream.Control(timestamp, message));
		}
		else if (message == null) {
			// A null message becomes an empty end-of-stream page on bitstream 2.
			writeOggPage(2, false, true, null, 0, 0, timestamp);
		}
		else {
			byte[] msgBytes = message.getBytes("ISO-8859-1");
			writeOggPage(2, false, false, msgBytes, 0, msgBytes.length, timestamp);
		}
	}

	/**
	 * Write any buffered audio data as Ogg pages.
	 * @exception IOException    if an I/O error occurs
	 */
	public synchronized void flush() throws IOException
	{
		int i = 0;
		while (i < bufferPos) {
			int nbytes = Math.min(bufferPos - i, 255 * 255);
			long audioTs = (long) (audioBytesSoFar * 1000.0 / bytesPerSecond);
			writeOggPage(1, false, false, buffer, i, nbytes, audioTs);
			i += nbytes;
			audioBytesSoFar += nbytes;
		}

		bufferPos = 0;
	}

	/**
	 * Close the stream.  This writes the end-of-stream control message
	 * (one with a null string) and the final audio page, then closes the
	 * underlying output stream.
	 * @exception IOException    if an I/O error occurs
	 */
	public synchronized void close() throws IOException
	{
		// Errors from the closing pages are ignored so that the underlying stream still gets
		// closed.
		try { writeControl(0, null); } catch (IOException ioe) { }
		try { writeAudio(null, 0, 0); } catch (IOException ioe) { }

		try {
			out.close();
		}
		finally {
			out = null;
		}
	}

	private void writeOggPage(int id, boolean first, boolean last, byte[] data, int off, int len, long ts) throws IOException
	{
		writeOggPage(id, first, last, data, off, len, null, 0, 0, ts);
	}

	private void writeOggPage(int id, boolean first, boolean last, byte[] data1, int off1, int len1, byte[] data2, int off2, int len2, long ts) throws IOException
	{
		int len = len1 + len2;
		// Ceiling of len/255. For example, 600 bytes gives 3 segments (255, 255, 90), 510 gives 2,
		// and 0 gives none.
		int nsegs = ((len + 254) / 255);
		byte[] page = new byte[27 + nsegs + len];

		int seq;
		try {
			// An unseen ID unboxes null and throws, which starts that bitstream at page 0.
			seq = serialToPageMap.get(id);
		}
		catch (NullPointerException npe) {
			seq = 0;
		}
		serialToPageMap.put(id, seq + 1);

		putInt(page, 0, 0x5367674F);     // Signature ("OggS")
		page[4] = 0;                     // Stream structure version
		// The beginning-of-stream flag comes from the page number, not from the first argument.
		page[5] = (byte) (0 + (seq == 0 ? 0x02 : 0) + (last ? 0x04 : 0));
		putLong(page, 6, ts);            // Granule position
		putInt(page, 14, id);            // Bitstream ID
		putInt(page, 18, seq);           // Page number (packet sequence number)
		page[26] = (byte) nsegs;         //Length of segment table

		for (int i = 0; i < nsegs-1; i++) {
			page[27 + i] = (byte) 0xff;
		}
		if (nsegs > 0) {
			page[27 + nsegs -1] = (byte) (len - 255 * (nsegs - 1));  // last segment holds the remainder (1..255)
		}

		if (len > 0) {
			System.arraycopy(data1, off1, page, 27 + nsegs, len1);
			if (len2 > 0) {
				System.arraycopy(data2, off2, page, 27 + nsegs + len1, len2);
			}
		}

		// The CRC is taken while the checksum field is still zero, then stored into it.
		int csum = OggUtil.crc(page);
		putInt(page, 22, csum);

		out.write(page);
		// Each page is flushed at once so a reader sees it without waiting for further output.
		out.flush();
	}

	/**
	 * Little-endian, matching OggInputStream.getLong.
	 */
	private void putLong(byte[] buffer, int offset, long data)
	{
		for (int i = 0; i < 8; i++) {
			buffer[offset++] = (byte) (data & 0xFF);
			data >>= 8;
		}
	}

	private void putInt(byte[] buffer, int offset, int data)
	{
		for (int i = 0; i < 4; i++) {
			buffer[offset++] = (byte) (data & 0xFF);
			data >>= 8;
		}
	}
}
