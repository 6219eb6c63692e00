/*
 * Captures 16-bit mono audio from one input that every instance shares, either a capture line on a
 * sound mixer or an HTTP stream in Matroska. It copies that audio into a single shared output
 * stream and reports a loudness level to every registered owner. Each instance is its own thread
 * running the same loop. The input, output, buffer and level counters are static, and readLock
 * lets only one thread read a chunk at a time. Owners choose the source through
 * updateMixerAndSampleRate or setOutputStream, which set needNewLine and wake a waiting thread to
 * reopen the input. setOutputStream installs the output and writes a WAV or .snd header first, and
 * closeOutputStream or dispose close it only if the caller installed it.
 */
package com.att.speechmashups.applet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class SharedAudioCapture extends Thread {
    /**
     * inLock guards the input fields (mixer, sampleRate, needNewLine, inLine, inCon, ais) and is
     * the monitor threads wait on while there is no input; readLock serializes reads and the use
     * of buf and the level counters; outLock guards os.
     */
    private static Object inLock = new Object();
    private static Object readLock = new Object();
    private static Object outLock = new Object();

    public interface Owner {
        public Object getMixer();

        public int getSampleRate();        // in Hz

        public void displayVolume(float volume);

        public boolean sendRawMatroska();
    }

    private Owner owner;

    /**
     * Either a javax.sound Mixer or a String whose text after the first '|' is a URL; run picks
     * the opening branch by this type.
     */
    private static Object mixer;
    private static int sampleRate;
    /**
     * Byte order of the samples in ais: false for mixer lines, taken from the decoded format for
     * HTTP streams, and left unchanged in raw Matroska mode.
     */
    private static boolean littleEndian;

    /**
     * Set to ask run to close the current input and open one from mixer and sampleRate; run clears
     * it once the attempt is done, whether or not the attempt succeeded.
     */
    private static boolean needNewLine;

    private static TargetDataLine inLine;
    private static HttpURLConnection inCon;
    private static InputStream ais;
    private static OutputStream os;

    /**
     * The stream this instance last installed; compared with os so an instance closes only an
     * output it owns, not one another instance installed later.
     */
    private OutputStream myOS;

    private static List<Owner> owners = new ArrayList<Owner>();


    /**
     * One chunk of about 20 ms; total and count accumulate squared samples for the level meter,
     * and twentyMillisCount is the number of samples in 20 ms; all are reset whenever an input
     * opens.
     */
    private static byte[] buf = null;
    private static float total = 0f;
    private static float count = 0;
    private static int twentyMillisCount = 0;
    /**
     * Chooses WAV output (little-endian) over .snd (big-endian); being static, one instance's
     * setting applies to all.
     */
    private static boolean sendWav = false;

    /**
     * Registers the owner for level updates and, if no input is open or pending, adopts the
     * owner's mixer and rate and wakes a capture thread to open it; a null mixer leaves the input
     * closed until a later request. The thread is started in every case.
     */
    public SharedAudioCapture(Owner owner) {
        this.owner = owner;
        synchronized (owners) {
            owners.add(owner);
        }
        synchronized (inLock) {
            if (null == inLine && null == inCon && !needNewLine) {
                mixer = owner.getMixer();
                sampleRate = owner.getSampleRate();
                littleEndian = false;
                if (null != mixer) {
                    needNewLine = true;
                    inLock.notify();
                }
            }
        }
        start();
    }

    public void run() {
        // Thread.interrupted clears the flag, so an interrupt from dispose ends the loop at the
        // next pass.
        while (!Thread.interrupted()) {
            // Synchronize while creating the new input line
            synchronized (inLock) {
                // Reopen the input if the mixer or sample rate changed
                if (needNewLine) {
                    // First, close the current line
                    if (null != inLine) {
                        inLine.stop();
                        inLine.flush();
                        inLine.close();
                        try {
                            ais.close();
                        } catch (IOException ignore) {
                        }
                        inLine = null;
                        ais = null;
                    } else {
                        if (null != inCon) {
                            try {
                                ais.close();
                            } catch (IOException ignore) {
                            }
                            inCon.disconnect();
                            inCon = null;
                            ais = null;
                        }
                    }

                    // A Mixer gets a signed, big-endian, 16-bit mono capture line at sampleRate;
                    // any other value is cast to String and opened as a URL.
                    if (mixer instanceof Mixer) {
                        // Create a new input line (TargetDataLine)
                        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, true /* signed, big endian */);
                        int audioTimeout = 1;                           // Time in seconds to wait for audio to become available
                        long endTime = new Date().getTime() + audioTimeout * 1000;
                        // Retries the open every 100 ms until about one second has passed; then an
                        // IllegalArgumentException is rethrown and ends this thread, while a
                        // LineUnavailableException leaves ais null so the thread waits.
                        for (; ; ) {
                            Exception savedException = null;
                            try {
                                System.err.println("Opening new input line: " + ((Mixer) mixer).getMixerInfo().getName() + " sr=" + sampleRate);
                                inLine = AudioSystem.getTargetDataLine(format, ((Mixer) mixer).getMixerInfo());
                                inLine.open();
                                ais = new AudioInputStream(inLine);
                                inLine.start();
                                // 20 ms of 16-bit mono is sampleRate/25 bytes; adding 1 and
                                // clearing the low bit rounds an odd count up to even, so every
                                // chunk holds whole samples, e.g. 16000 Hz gives 640 bytes and
                                // 11025 Hz gives 441, rounded to 442.
                                buf = new byte[(((sampleRate / 25) + 1) & ~1)];     // buffer size is 20 msec
                                total = 0;
                                count = 0;
                                // Samples per 20 ms, e.g. 320 at 16000 Hz, so each full chunk
                                // yields one level update.
                                twentyMillisCount = sampleRate / 50;
                                break;
                            } catch (IllegalArgumentException e) {
                                savedException = e;
                                e.printStackTrace();
                            } catch (LineUnavailableException e) {
                                savedException = e;
                                e.printStackTrace();
                            }
                            if (new Date().getTime() >= endTime) {
                                if (savedException instanceof IllegalArgumentException) {
                                    throw (IllegalArgumentException) savedException;
                                }
                                savedException.printStackTrace();
                                // A line that never opened is not kept as the current one.
                                inLine = null;
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        try {
                            String mixerString = (String) mixer;
                            // Without a '|' indexOf returns -1 and the whole string is used as the
                            // URL.
                            int barPos = mixerString.indexOf('|');
                            String urlString = mixerString.substring(barPos + 1);
                            URL url = new URL(urlString);
                            inCon = (HttpURLConnection) url.openConnection();

                            InputStream is = inCon.getInputStream();

                            // In raw Matroska mode the bytes pass through undecoded and sampleRate
                            // and littleEndian keep their earlier values; otherwise both come from
                            // the decoded format and can replace the rate the owner asked for.
                            if (owner.sendRawMatroska()) {
                                ais = is;
                            } else {
                                AudioInputStream tempAis = MatroskaAudioInputStream.create(is);
                                AudioFormat format = tempAis.getFormat();
                                ais = tempAis;
                                sampleRate = (int) format.getSampleRate();
                                littleEndian = !format.isBigEndian();
                            }

                            buf = new byte[(((sampleRate / 25) + 1) & ~1)];     // buffer size is 20 msec
                            total = 0;
                            count = 0;
                            twentyMillisCount = sampleRate / 50;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A connection whose stream failed to open is not kept as the input.
                            if (null != inCon) {
                                inCon.disconnect();
                                inCon = null;
                            }
                        }
                    }
                    // Cleared even after a failed open, so the failure is not retried until
                    // another request.
                    needNewLine = false;
                }

                // Waiting releases inLock; a notify from a request wakes the thread, an interrupt
                // ends it, and continue re-checks needNewLine.
                if (null == ais) {
                    // Wait until a new line is ready to process
                    try {
                        inLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }

            // Other instances block here, so only one thread at a time touches buf and the
            // counters.
            synchronized (readLock) {
                // Make local copy of the audio input stream we're about to read
                // because it might get set to null by another thread.
                InputStream stream;
                TargetDataLine line;
                HttpURLConnection con;
                // Snapshot under inLock, because another thread can reopen the input between the
                // two locks; a null ais means the input was just closed, so the loop starts over.
                synchronized (inLock) {
                    if (null == ais) {
                        continue;
                    }
                    stream = ais;
                    line = inLine;
                    con = inCon;
                }

                int n;
                try {
                    n = stream.read(buf);
                    // End of stream is handled like a read error.
                    if (n == -1) {
                        throw new EOFException();
                    }
                } catch (InterruptedIOException e) {
                    return;
                } catch (IOException e) {
                    if (line != null) {
                        line.stop();
                        line.flush();
                        line.close();
                    }
                    try {
                        stream.close();
                    } catch (IOException ignore) {
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                    synchronized (inLock) {
                        if (ais == stream) {
                            ais = null;
                            inLine = null;
                            inCon = null;
                        }
                    }
                    continue;
                }

                // If necessary, swap the byte order of the 16-bit samples: WAV output is
                // little-endian, .snd output big-endian.
                if (littleEndian != sendWav) {
                    // Mixer lines are big-endian, so WAV output swaps each pair (0x12 0x34 becomes
                    // 0x34 0x12); a decoded little-endian stream is swapped for .snd output.
                    for (int i = 0; i < n; i += 2) {
                        byte t = buf[i];
                        buf[i] = buf[i + 1];
                        buf[i + 1] = t;
                    }
                }

                synchronized (outLock) {
                    // With no output installed, audio is still read and metered but dropped.
                    if (null != os) {
                        try {
                            os.write(buf, 0, n);
                        } catch (IOException e) {
                            try {
                                os.close();
                            } catch (IOException ignore) {
                            }
                            os = null;
                        }
                    }
                }

                // buf is now in output byte order, so the high byte is at i+1 for WAV and at i for
                // .snd; shifting the signed high byte keeps the sign, and dividing by 32768 maps
                // to [-1, 1).
                for (int i = 0; i < n; i += 2) {
                    float sample;
                    if (sendWav) {
                        sample = ((buf[i + 1] << 8) | (buf[i] & 0xff)) / 32768.0f;
                    } else {
                        sample = ((buf[i] << 8) | (buf[i + 1] & 0xff)) / 32768.0f;
                    }
                    total += sample * sample;
                    count++;
                    // Counters persist across reads, so a window can span two chunks; samples all
                    // at ±0.5 give RMS 0.5, sent as 5.
                    if (count == twentyMillisCount) {
                        final float volume = (float) Math.sqrt(total / count);
                        synchronized (owners) {
                            for (Owner owner : owners) {
                                owner.displayVolume(volume * 10);
                            }
                        }
                        total = 0;
                        count = 0;
                    }
                }
            }
        }
    }

    /**
     * Interrupts only this thread and stops this owner's level updates; the shared input stays
     * open, and the output is closed only if this instance installed it.
     */
    public void dispose() {
        interrupt();
        synchronized (owners) {
            owners.remove(this.owner);
        }

        synchronized (outLock) {
            if (null != os) {
                if (os == myOS) {
                    try {
                        os.close();
                    } catch (IOException ignore) {
                    }
                    os = null;
                }
            }
        }
    }

    /**
     * Forces a reopen even when neither value changed; notify wakes one waiting thread, and a
     * thread that is already reading sees the request on its next pass.
     */
    public void updateMixerAndSampleRate() {
        synchronized (inLock) {
            mixer = owner.getMixer();
            sampleRate = owner.getSampleRate();
            needNewLine = true;
            inLock.notify();
        }
    }

    /**
     * Set this before setOutputStream, which picks the header from it.
     */
    public void setSendWav(boolean sw) {
        sendWav = sw;
    }

    /**
     * Keeps the open input when the mixer and rate match and otherwise requests a reopen, then
     * closes any previous output, even one another instance installed, and writes the header.
     */
    public void setOutputStream(Object newMixer, int rate, OutputStream out) {
        // An owner without a mixer of its own (StandAloneShell) records from the default input.
        if (newMixer == null) newMixer = AudioSystem.getMixer(null);
        synchronized (inLock) {
            // equals compares a String source by content; for a matching mixer line, flush drops
            // audio captured before this recording, and when java.vendor begins with "apple" the
            // call then pauses 200 ms.
            if (newMixer.equals(mixer) && rate == sampleRate) {
                if (inLine != null) {
                    inLine.flush();
                    if (System.getProperty("java.vendor").toLowerCase().startsWith("apple")) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            } else {
                mixer = newMixer;
                sampleRate = rate;
                needNewLine = true;
                inLock.notify();
            }
        }

        synchronized (outLock) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
            os = out;
            myOS = out;

            // In raw Matroska mode no header is written and the received bytes are passed on as
            // they are.
            if (!owner.sendRawMatroska()) {
                if (sendWav) {
                    byte[] header = {
                            /* RIFF          */ 0x52, 0x49, 0x46, 0x46,                        // "RIFF"
                            /* chunk size    */ -1, -1, -1, -1,                                // -1 means unknown size
                            /* format        */ 0x57, 0x41, 0x56, 0x45,
                            /* subchunk1id   */ 0x66, 0x6d, 0x74, 0x20,                        // "fmt "
                            /* subchunk1size */ 16, 0, 0, 0,
                            /* audio format  */ 1, 0,                                           // 1 is PCM
                            /* # channels    */ 1, 0,
                            /* sample rate   */ 0, 0, 0, 0,
                            /* byte rate     */ 0, 0, 0, 0,
                            /* block align   */ 2, 0,
                            /* bits/sample   */ 16, 0,
                            /* subchunk2id   */ 0x64, 0x61, 0x74, 0x61,                        // "data"
                            /* subchunk2size */ -1, -1, -1, -1                                //          -1 means unknown size
                    };
                    // Sample rate goes at bytes 24-27 little-endian; byte rate, twice the rate,
                    // goes at 28-31, where shifts one less than 0, 8, 16, 24 double it, e.g. 16000
                    // Hz gives 80 3E 00 00 and 00 7D 00 00.
                    header[24] = (byte) sampleRate;
                    header[25] = (byte) (sampleRate >> 8);
                    header[26] = (byte) (sampleRate >> 16);
                    header[27] = (byte) (sampleRate >> 24);
                    header[28] = (byte) (sampleRate << 1);
                    header[29] = (byte) (sampleRate >> 7);
                    header[30] = (byte) (sampleRate >> 15);
                    header[31] = (byte) (sampleRate >> 23);

                    // A failed header write is ignored; the next failed chunk write in run drops
                    // the stream.
                    try {
                        os.write(header);
                    } catch (IOException ignore) {
                    }
                } else {
                    byte header[] = {
                            /* .snd          */ 0x2e, 0x73, 0x6e, 0x64,
                            /* data offset   */ 0, 0, 0, 24,
                            /* size          */ -1, -1, -1, -1,                                // -1 means unknown size
                            /* format - 16bs */ 0, 0, 0, 3,                                    // 00000003 means 16-bit linear PCM
                            /* sample rate   */ 0, 0, 0, 0,
                            /* channels      */ 0, 0, 0, 1,                                    // 00000001 means monaural
                    };
                    // Big-endian rate, e.g. 16000 Hz gives 00 00 3E 80.
                    header[16] = (byte) (sampleRate >> 24);
                    header[17] = (byte) (sampleRate >> 16);
                    header[18] = (byte) (sampleRate >> 8);
                    header[19] = (byte) sampleRate;

                    try {
                        os.write(header);
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    public void closeOutputStream() {
        closeOutputStream(null);
    }

    /**
     * Acts only when the current output is the one this instance installed; finalData, if given,
     * is written first, errors are ignored, and clearing os stops run from writing.
     */
    public void closeOutputStream(byte[] finalData) {
        synchronized (outLock) {
            if (os == myOS) {
                if (null != os) {
                    if (null != finalData) {
                        try {
                            os.write(finalData);
                        } catch (IOException ignore) {
                        }
                    }
                    try {
                        os.close();
                    } catch (IOException ignore) {
                    }
                    os = null;
                }
            }
        }
    }
}
