package com.att.speechmashups.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Wraps an InputStream and provides mark/reset support with an unbounded
 * mark buffer.  Data read since the last mark is recorded, and on reset it
 * is replayed ahead of any data still pending from an earlier reset.
 */
public class MarkableInputStream extends InputStream {
    private InputStream is;
    /**
     * Bytes returned while a mark is active are recorded here so that reset can replay them.
     */
    private ByteArrayOutputStream markBuf;
    private int readLimit;
    private byte[] repeatBuf;
    private int repeatBufPos;

    public MarkableInputStream(InputStream is) {
        this.is = is;
    }

    public void close() throws IOException {
        is.close();
    }

    /**
     * Replayed bytes come first. Every byte returned while a mark is active is also recorded.
     * Going past readLimit drops the mark, and reset then throws.
     */
    public synchronized int read() throws IOException {
        int res;
        if (repeatBuf != null) {
            // The mask keeps replayed bytes in 0..255 so a stored 0xFF byte is not mistaken for
            // end of stream.
            res = repeatBuf[repeatBufPos++] & 0xff;
            if (repeatBufPos == repeatBuf.length)
                repeatBuf = null;
        } else {
            res = is.read();
        }
        if (res != -1 && markBuf != null) {
            readLimit--;
            if (readLimit < 0)
                markBuf = null;
            else
                markBuf.write(res);
        }
        return res;
    }

    public synchronized int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public synchronized int read(byte[] buf, int offset, int length) throws IOException {
        if (buf == null)
            throw new NullPointerException();
        if (offset < 0 || length < 0 || offset + length > buf.length)
            throw new IndexOutOfBoundsException();
        if (length == 0)
            return 0;

        /*
         * We copy data first from the repeat buffer and then from the input stream.
         * Whatever was read is then recorded in the mark buffer, if one is active.
         */
        int read;
        if (repeatBuf != null) {
            int avail = repeatBuf.length - repeatBufPos;
            if (avail > length)
                avail = length;
            System.arraycopy(repeatBuf, repeatBufPos, buf, offset, avail);
            repeatBufPos += avail;
            if (repeatBufPos == repeatBuf.length)
                repeatBuf = null;

            // When the replay buffer runs out partway through a request, the rest comes from the
            // wrapped stream. An end there still returns the replayed count rather than -1.
            if (avail < length) {
                read = is.read(buf, offset + avail, length - avail);
                if (read == -1)
                    read = 0;
                read += avail;
            } else {
                read = avail;
            }
        } else {
            read = is.read(buf, offset, length);
        }
        if (read != -1 && markBuf != null) {
            readLimit -= read;
            if (readLimit < 0)
                markBuf = null;
            else
                markBuf.write(buf, offset, read);
        }
        return read;
    }

    public boolean markSupported() { return true; }

    public synchronized void mark(int readLimit) {
        markBuf = new ByteArrayOutputStream();
        this.readLimit = readLimit;
    }

    /**
     * Marked data goes ahead of unread replay data. Example: replay "abcd" at position 1, mark,
     * read "b", reset gives a new replay of "b" + "cd" = "bcd". The mark is cleared, so a second
     * reset needs a new mark.
     */
    public synchronized void reset() throws IOException {
        if (markBuf == null)
            throw new IOException("Mark not set.");

        if (repeatBuf == null) {
            // Nothing read since the mark leaves nothing to replay.
            repeatBuf = markBuf.size() == 0 ? null : markBuf.toByteArray();
        } else {
            byte[] markArray = markBuf.toByteArray();
            byte[] newRepeatBuf = new byte[markArray.length + repeatBuf.length - repeatBufPos];
            System.arraycopy(markArray, 0, newRepeatBuf, 0, markArray.length);
            System.arraycopy(repeatBuf, repeatBufPos, newRepeatBuf, markArray.length, repeatBuf.length - repeatBufPos);
            repeatBuf = newRepeatBuf;
        }
        repeatBufPos = 0;
        markBuf = null;
    }
}
