/*
 * Reads a Matroska stream just far enough to find a usable PCM track, then returns an
 * AudioInputStream over that track's sample bytes. create walks the EBML elements through a shared
 * EBMLReader, entering container elements and collecting TrackEntry fields. It stops at the first
 * entry with track type 2, a track number and a little- or big-endian integer PCM codec. It then
 * wraps the same reader in a TrackStream, which continues from the current stream position.
 * TrackStream yields only the SimpleBlock payloads of the chosen track, in stream order.
 */
package com.att.speechmashups.applet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/*
 * A minimal, special-purpose Matroska parser that only handles PCM audio tracks
 * and exposes the first one found as an AudioInputStream.
 */
public class MatroskaAudioInputStream {

    /**
     * Mutable boxes that let the reader methods return a success flag and also hand back a parsed
     * value.
     */
    private static class IntHolder		{ public int		x; }
    private static class LongHolder 	{ public long 		x; }
    private static class DoubleHolder 	{ public double 	x; }
    private static class StringHolder	{ public String 	x; }

    /**
     * Every method reports failure, including end of input and IOException, by returning false or
     * null instead of throwing; callers turn that into IOException.
     */
    private static class EBMLReader {
        private InputStream is;
        
        public EBMLReader(InputStream is) {
            this.is = is;
        }
        
        /**
         * The count of leading zero bits in the first byte gives the number of extra bytes, and
         * the marker bit is subtracted. For example, 0x81 yields 1, and 0x40 0x05 yields 5. IDs
         * are read through this same method, so they also lose their marker bit, which is why the
         * IDs compared later lack it. If every value bit is 1, the result is -1 (unknown size).
         */
        public boolean readVint(IntHolder out) {
            try {
                int next = is.read();
                // A zero first byte would mean more than eight length bytes, so it is rejected
                // like end of input.
                if (next == -1 || next == 0)
                    return false;

                int c = next;
                int lenMask = 0x80;
                int len = 0;
                while ((c & lenMask) == 0) {
                    lenMask >>= 1;
                    len += 8;
                }
                c -= lenMask;
                // The value starts as unknown only if all bits left in the first byte are set; any
                // later byte that is not 0xff clears this.
                boolean isUnknown = (c == (lenMask-1));
                int x = c << len;
                while (true) {
                    len -= 8;
                    if (len < 0)
                        break;

                    next = is.read();
                    if (next == -1)
                        return false;

                    c = next;
                    x |= c << len;
                    if (c != 0xff)
                        isUnknown = false;
                }

                out.x = isUnknown ? -1 : x;
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        
        /**
         * Reads one element header, an ID and then a size, leaving the stream at the start of the
         * body.
         */
        public boolean getElement(IntHolder id, IntHolder size) {
            if (!readVint(id) || !readVint(size))
                return false;

            return true;
        }

        /**
         * skip may move fewer bytes than asked, so it is repeated; where it moves none, a byte is
         * read to tell a slow stream from its end.
         */
        public boolean skipBody(int len) {
            try {
                while (len > 0) {
                    long n = is.skip(len);
                    if (n <= 0) {
                        if (is.read() == -1)
                            return false;
                        // The byte read to test for end still moves the stream one byte forward,
                        // so it counts toward len.
                        n = 1;
                    }
                    len -= n;
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        
        /**
         * Builds a big-endian unsigned value, so 0x1F 0x40 gives 8000; a length of 0 gives 0, and
         * lengths over 8 cannot fit in a long and are refused.
         */
        public boolean getIntBody(int len, LongHolder out) {
            try {
                if (len > 8)
                    return false;
    
                long res = 0;
                for (int i = 0; i < len; i++) {
                    int next = is.read();
                    if (next == -1)
                        return false;
                    res = (res << 8) | next;
                }
                out.x = res;
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Reinterprets a 4- or 8-byte big-endian integer body as an IEEE float or double.
         */
        public boolean getFloatBody(int len, DoubleHolder out) {
            if (len != 4 && len != 8)
                return false;

            LongHolder l = new LongHolder();
            if (!getIntBody(len, l))
                return false;
            
            if (len == 4) {
                out.x = Float.intBitsToFloat((int)l.x);
            } else {
                out.x = Double.longBitsToDouble(l.x);
            }
            return true;
        }

        public boolean getStringBody(int len, StringHolder out) {
            try {
                byte[] buf = readBody(len);
                if (buf == null)
                    return false;
                out.x = new String(buf, "UTF-8");
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * A negative length, such as the -1 of an unknown size, yields null. The initial capacity
         * is capped at 8192, so a large declared size does not allocate its whole length before
         * any data arrives.
         */
        private byte[] readBody(int len) throws IOException {
            if (len < 0)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
            byte[] chunk = new byte[8192];
            int remaining = len;
            while (remaining > 0) {
                int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
                if (n < 0)
                    return null;
                out.write(chunk, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        /**
         * Fills the whole buffer, looping over short reads; end of stream before it is full
         * returns false.
         */
        public boolean getDataBody(byte[] buf) {
            try {
                int read = 0;
                while (read < buf.length) {
                    int n = is.read(buf, read, buf.length - read);
                    if (n < 0)
                        return false;
                    read += n;
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
    
    /**
     * Picks up in the stream where create stopped, just after a Cluster or TrackEntry header. It
     * therefore enters Cluster children and skips every element that is not a SimpleBlock of this
     * track.
     */
    private static class TrackStream extends InputStream {
        private int track;
        private InputStream is;
        private EBMLReader reader;
        /**
         * Payload of the current block; the bytes from curOffset to the end are still to be
         * returned, and null means a new element must be read.
         */
        private byte[] curChunk;
        private int curOffset;
        private IntHolder id = new IntHolder();
        private IntHolder size = new IntHolder();
        
        public TrackStream(InputStream is, int track, EBMLReader reader) {
            this.is = is;
            this.track = track;
            this.reader = reader;
        }
        
        public void close() throws IOException {
            is.close();
        }
        
        public int read() throws IOException {
            try {
                byte[] b = new byte[1];
                int n = read(b);
                // A zero or negative count is mapped to -1, so that a single-byte read never
                // returns 0.
                return n <= 0 ? -1 : b[0] & 0xff;
            } catch (EOFException e) {
                return -1;
            }
        }
        
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }
        
        /**
         * Does not return until len bytes are copied, or no further element can be read: then it
         * returns the bytes copied so far, or -1 at the end of the stream.
         */
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            int curOff = off;
            int curLen = len;
            while (true) {
                if (curChunk != null) {
                    int curAvail = curChunk.length - curOffset;
                    // The block is smaller than what remains to fill, so all of it is copied and
                    // the loop fetches the next block.
                    if (curAvail < curLen) {
                        System.arraycopy(curChunk, curOffset, b, curOff, curAvail);
                        curOff += curAvail;
                        curLen -= curAvail;
                        curChunk = null;
                        continue;
                    }
    
                    System.arraycopy(curChunk, curOffset, b, curOff, curLen);
                    if (curAvail == curLen)
                        curChunk = null;
                    else
                        curOffset += curLen;
                    return len;
                }
    
                if (!reader.getElement(id, size))
                    return curOff > off ? curOff - off : -1;
    
                if (id.x == 0x23) { // SimpleBlock
                    // A block needs at least the four header bytes that are skipped below.
                    if (size.x < 4)
                        throw new IOException();
                    byte[] newChunk = reader.readBody(size.x);
                    if (newChunk == null)
                        throw new IOException();
    
                    // For simplicity, we ignore the fact that in principle, track numbers
                    // may be encoded in VINT form.  We assume they won't be given our
                    // smallish number of tracks.
                    if ((newChunk[0] & 0x7f) != track)
                        continue;
    
                    curChunk = newChunk;
                    // Skips the four-byte block header, whose first byte held the track number
                    // checked above.
                    curOffset = 4;
                    continue;
                }
    
                // Cluster
                if (id.x == 0xf43b675)
                    continue;
    
                if (!reader.skipBody(size.x))
                    throw new IOException();
            }
        }
    }

    private MatroskaAudioInputStream() {}
    
    /**
     * Reads headers until a TrackEntry or Cluster closes a suitable track, then builds the format
     * from that track's fields. Throws IOException on truncated or malformed input, or if a
     * Cluster comes before any suitable track.
     */
    public static AudioInputStream create(InputStream is) throws IOException {
        EBMLReader reader = new EBMLReader(is);

        int trackType = -1;
        String codec = null;
        int track = -1;
        // Defaults apply only to fields read before the first TrackEntry; each TrackEntry resets
        // them to -1.
        int channels = 1;
        int sampleRate = 8000;
        int bitDepth = 16;

        IntHolder id = new IntHolder();
        IntHolder size = new IntHolder();
        LongHolder n = new LongHolder();
        DoubleHolder f = new DoubleHolder();
        StringHolder s = new StringHolder();

        while (true) {
            if (!reader.getElement(id, size))
                throw new IOException();

            // Each TrackEntry or Cluster marks the end of the previous entry's fields, so the
            // collected values are checked here before they are reset.
            if (id.x == 0x2e || id.x == 0xf43b675) { // TrackEntry or Cluster
                if (trackType == 2
                 && track != -1
                 && ("A_PCM/INT/LIT".equals(codec) || "A_PCM/INT/BIG".equals(codec)))
                    break;

                // Clusters follow the track list, so reaching one without a match means no usable
                // track exists.
                if (id.x == 0xf43b675)
                    throw new IOException();

                trackType = -1;
                codec = null;
                channels = -1;
                sampleRate = -1;
                bitDepth = -1;
                track = -1;
            } else if (id.x == 0x03) { // TrackType
                if (!reader.getIntBody(size.x, n))
                    throw new IOException();
                trackType = (int)n.x;
            } else if (id.x == 0x06) { // CodecID
                if (!reader.getStringBody(size.x, s))
                    throw new IOException();
                codec = s.x;
            } else if (id.x == 0x57) { // TrackNumber
                if (!reader.getIntBody(size.x, n))
                    throw new IOException();
                track = (int)n.x;
            } else if (id.x == 0x1f) { // Channels
                if (!reader.getIntBody(size.x, n))
                    throw new IOException();
                channels = (int)n.x;
            } else if (id.x == 0x35) { // SamplingFrequency
                if (!reader.getFloatBody(size.x, f))
                    throw new IOException();
                // The float is truncated, so 44100.0 becomes 44100.
                sampleRate = (int)f.x;
            } else if (id.x == 0x2264) { // BitDepth
                if (!reader.getIntBody(size.x, n))
                    throw new IOException();
                bitDepth = (int)n.x;
            } else if (id.x == 0x8538067) { // Segment
            } else if (id.x == 0x654ae6b) { // Tracks
            } else if (id.x == 0x61) { // Audio
            } else {
                // Segment, Tracks and Audio fall through without skipping, so their children are
                // read as if they were top-level. Every other element body is skipped whole.
                if (!reader.skipBody(size.x))
                    throw new IOException();
            }
        }
        
        // ***** At this point, we have found our track of interest *****

        InputStream trackIs = new TrackStream(is, track, reader);
        // Samples are always treated as signed and are big-endian only for the BIG codec; codec
        // cannot be null here because the break requires one of the two codec strings.
        AudioFormat format = new AudioFormat(sampleRate, bitDepth, channels, true, codec.equals("A_PCM/INT/BIG"));
        // A length of -1 is AudioSystem.NOT_SPECIFIED, since the number of frames is not known up
        // front.
        return new AudioInputStream(trackIs, format, -1);
    }
}
