/*
 * Stand-in sound device: a Java Sound MixerProvider with one Mixer, for machines without a sound
 * card. It is not a device driver. Its speaker (SourceDataLine) takes signed 16-bit PCM at the
 * real-time rate and appends what it plays, after its MASTER_GAIN, to the file named by the
 * system property stubs.speaker. Its microphone (TargetDataLine) gives 16-bit mono signed
 * big-endian PCM at any rate, read at the real-time rate from the audio file named by
 * stubs.microphone, then silence. Registered through META-INF/services in the stand-ins' jar only.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInSoundDevice extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stand-in",
			"Speaker and microphone without a sound card", "1.0") {};

	private static final AudioFormat[] SPEAKER_FORMATS = {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true) };
	private static final AudioFormat[] MICROPHONE_FORMATS = {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
					AudioSystem.NOT_SPECIFIED, true) };
	private static final DataLine.Info SPEAKER = new DataLine.Info(SourceDataLine.class, SPEAKER_FORMATS,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	private static final DataLine.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, MICROPHONE_FORMATS,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/** Line events go out from this thread, so that a listener may close its line. */
	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stand-in sound device events");
		t.setDaemon(true);
		return t;
	});

	private static final Device device = new Device();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	/** null asks for the default device, which is this one. */
	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !info.equals(INFO)) throw new IllegalArgumentException("Not this provider's mixer: " + info);
		return device;
	}

	private static class Device implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SPEAKER }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] { MICROPHONE }; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(MICROPHONE) ? getTargetLineInfo() : new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(SPEAKER) || info.matches(MICROPHONE); }

		public Line getLine(Line.Info info) throws LineUnavailableException {
			AudioFormat format = null;
			if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
				format = ((DataLine.Info) info).getFormats()[0];
			}
			if (info.matches(SPEAKER)) {
				return new Speaker(format != null && format.getSampleRate() != AudioSystem.NOT_SPECIFIED
						? format : new AudioFormat(44100, 16, 2, true, false));
			} else if (info.matches(MICROPHONE)) {
				return new Microphone(format != null && format.getSampleRate() != AudioSystem.NOT_SPECIFIED
						? format : new AudioFormat(8000, 16, 1, true, true));
			}
			throw new IllegalArgumentException("Line not supported: " + info);
		}

		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
		public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronization"); }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/**
	 * What the two lines share: open, start and stop with their events, and the real-time clock
	 * that paces the data.
	 */
	private abstract static class StandInLine implements DataLine {
		private final DataLine.Info info;
		protected AudioFormat format;
		private final List<LineListener> listeners = new ArrayList<LineListener>();
		private boolean open, started;
		/** Frames moved since open, and the time at which the next frame is due. */
		protected long frames;
		private long dueNanos;

		StandInLine(DataLine.Info info, AudioFormat format) {
			this.info = info;
			this.format = format;
		}

		public Line.Info getLineInfo() { return info; }
		public AudioFormat getFormat() { return format; }

		public void open() throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			if (open) return;
			if (!info.isFormatSupported(format)) throw new IllegalArgumentException("Format not supported: " + format);
			this.format = format;
			open = true;
			frames = 0;
			opened();
			send(LineEvent.Type.OPEN);
		}

		protected void opened() throws LineUnavailableException { }
		protected void closed() { }

		public synchronized void close() {
			if (!open) return;
			if (started) {
				started = false;
				send(LineEvent.Type.STOP);
			}
			open = false;
			closed();
			notifyAll();
			send(LineEvent.Type.CLOSE);
		}

		public synchronized void start() {
			if (!open || started) return;
			started = true;
			dueNanos = System.nanoTime();
			notifyAll();
			send(LineEvent.Type.START);
		}

		public synchronized void stop() {
			if (!started) return;
			started = false;
			notifyAll();
			send(LineEvent.Type.STOP);
		}

		public synchronized boolean isOpen() { return open; }
		public synchronized boolean isRunning() { return started; }
		public synchronized boolean isActive() { return started; }
		public void drain() { }
		public void flush() { }
		public int getBufferSize() { return format.getFrameSize() * (int) (format.getFrameRate() / 10); }
		public int available() { return getBufferSize(); }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long) (frames * 1000000.0 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("Unsupported control type: " + control); }

		public void addLineListener(LineListener listener) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}

		public void removeLineListener(LineListener listener) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}

		private void send(LineEvent.Type type) {
			final LineEvent ev = new LineEvent(this, type, frames);
			final List<LineListener> to;
			synchronized (listeners) {
				to = new ArrayList<LineListener>(listeners);
			}
			events.execute(() -> {
				for (LineListener l : to) l.update(ev);
			});
		}

		/**
		 * Waits until the line runs and the next len bytes are due. Returns how many of them may
		 * move now, at most 20 ms of audio, or 0 once the line is closed.
		 */
		protected synchronized int due(int len) {
			while (open && !started) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
			}
			if (!open) return 0;
			int frameSize = format.getFrameSize();
			int n = Math.min(len, Math.max(frameSize, (int) (format.getFrameRate() / 50) * frameSize));
			dueNanos += (long) (n / frameSize * 1e9 / format.getFrameRate());
			frames += n / frameSize;
			return n;
		}

		/**
		 * Moves len bytes through transfer() at the real-time rate, a piece at a time. Returns
		 * fewer once the line is closed.
		 */
		protected int stream(byte[] b, int off, int len) {
			if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("Not a whole number of frames: " + len);
			int done = 0;
			while (done < len) {
				int n = due(len - done);
				if (n == 0) break;
				transfer(b, off + done, n);
				pace();
				done += n;
			}
			return done;
		}

		protected abstract void transfer(byte[] b, int off, int n);

		/** Sleeps until the audio handed out by due() has played. */
		protected void pace() {
			long wait;
			synchronized (this) {
				wait = dueNanos - System.nanoTime();
			}
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** The speaker. What it plays goes to the file that stubs.speaker names. */
	private static class Speaker extends StandInLine implements SourceDataLine {
		private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 0f, 0.1f, -1, 0f, "dB") {};
		private OutputStream played;

		Speaker(AudioFormat format) {
			super(SPEAKER, format);
		}

		protected void opened() throws LineUnavailableException {
			String file = System.getProperty("stubs.speaker");
			try {
				played = file == null ? null : new FileOutputStream(file, true);
			} catch (IOException e) {
				throw new LineUnavailableException("stubs.speaker: " + e.getMessage());
			}
		}

		protected void closed() {
			try {
				if (played != null) played.close();
			} catch (IOException e) {
			}
		}

		public Control[] getControls() { return new Control[] { gain }; }
		public boolean isControlSupported(Control.Type control) { return FloatControl.Type.MASTER_GAIN.equals(control); }
		public Control getControl(Control.Type control) {
			if (isControlSupported(control)) return gain;
			return super.getControl(control);
		}

		public int write(byte[] b, int off, int len) {
			return stream(b, off, len);
		}

		/** Plays n bytes: applies the gain and appends them to the speaker's file. */
		protected void transfer(byte[] b, int off, int n) {
			byte[] out = new byte[n];
			System.arraycopy(b, off, out, 0, n);
			double factor = Math.pow(10, gain.getValue() / 20);
			boolean big = format.isBigEndian();
			for (int i = 0; factor != 1 && i < n; i += 2) {
				int hi = big ? i : i + 1, lo = big ? i + 1 : i;
				int s = (int) Math.round(((out[hi] << 8) | (out[lo] & 0xff)) * factor);
				s = Math.max(-32768, Math.min(32767, s));
				out[hi] = (byte) (s >> 8);
				out[lo] = (byte) s;
			}
			synchronized (this) {
				try {
					if (played != null) played.write(out);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The microphone. It reads the file that stubs.microphone names, then gives silence. */
	private static class Microphone extends StandInLine implements TargetDataLine {
		private AudioInputStream source;

		Microphone(AudioFormat format) {
			super(MICROPHONE, format);
		}

		protected void opened() {
			String file = System.getProperty("stubs.microphone");
			if (file == null) return;
			try {
				source = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(file)));
			} catch (Exception e) {
				System.err.println("stubs.microphone: " + file + " can't be read as " + format + " (" + e + "); recording silence");
			}
		}

		protected void closed() {
			try {
				if (source != null) source.close();
			} catch (IOException e) {
			}
		}

		public int read(byte[] b, int off, int len) {
			return stream(b, off, len);
		}

		/** Records n bytes from the file, and silence once it has ended. */
		protected void transfer(byte[] b, int off, int n) {
			int got = 0;
			try {
				while (source != null && got < n) {
					int r = source.read(b, off + got, n - got);
					if (r == -1) source = null;
					else got += r;
				}
			} catch (IOException e) {
				source = null;
			}
			java.util.Arrays.fill(b, off + got, off + n, (byte) 0);
		}
	}
}
