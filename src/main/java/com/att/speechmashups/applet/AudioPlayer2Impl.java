/*
 * Streams audio from a URL and plays it on a Java Sound output line, passing timed bookmarks to
 * the owner. The constructor resolves a relative URL against the owner's base URL, sends optional
 * POST data with a session cookie and opens the response. For three content types it wraps the
 * response so a BookmarkPump thread queues control records into a BookmarkPlayer. playStart must
 * follow the constructor: it opens the line, adds a listener and starts this thread, whose run
 * copies whole frames to the line. The listener turns line START and STOP events into bookmark
 * timing, pauses and owner callbacks, and dispose tears everything down on a separate thread.
 */
package com.att.speechmashups.applet;

import com.att.container.ContainerInputStream;
import com.att.container.MimeMultipartInputStream;
import com.att.container.OggInputStream;
import com.att.container.SimpleContainerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer2Impl
extends Thread
{
	/**
	 * SimpleDateFormat is not thread-safe, and several threads log, so now() is synchronized on
	 * the class to serialize formatting.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static synchronized String now() {
		return dateFormat.format(new Date());
	}

	/**
	 * Shared by all instances and incremented under the class lock, so each player gets a distinct
	 * number for its log lines.
	 */
	private static int instanceCount = 0;
	private int instanceNo;
	
	private URLConnection con;
	private InputStream is;
	private AudioInputStream ais;
	private SourceDataLine line;
	private FloatControl masterGainControl;
	private Float initialVolume;
	private float audioTimeout;
	private int framesize;
	private BookmarkPlayer bookmarkPlayer;
	private BookmarkPump bookmarkPump;
	private String closure;
	private boolean stopIsPause;
	private PlayerOwner owner;
	private boolean logEnabled;
	private boolean disposed;
	
	private void log(String msg) {
		if (logEnabled) {
			System.err.println(now() + " " + msg);
			System.err.flush();
		}
	}

	private void log(Throwable e) {
		if (logEnabled) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			System.err.println(now() + " " + sw.toString());
			System.err.flush();
		}
	}

	public interface PlayerOwner {
		String getBaseURL();
		String getJSESSIONID();
		void bookmark(AudioPlayer2Impl player, String bookmark, String closure);
		void playbackBegan(AudioPlayer2Impl player, String closure);
		void playbackEnded(AudioPlayer2Impl player, String closure);
		void playbackFailed(AudioPlayer2Impl player, String closure);
	}
	


	public AudioPlayer2Impl(String url, String data, PlayerOwner owner, String closure, boolean logEnabled)
	{
		synchronized (AudioPlayer2Impl.class) {
			instanceNo = ++instanceCount;
		}
		log("Player#" + instanceNo + ".<init>()");
		
		this.owner = owner;
		this.closure = closure;
		this.logEnabled = logEnabled;
		
		OutputStream os = null;
		try {
			log("Player#" + instanceNo + ".<init>(): opening connection to server");
			if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:")) {
				String baseUrl = owner.getBaseURL();
				log("Player#" + instanceNo + ": baseUrl = " + baseUrl);
				if (baseUrl != null) {
					if (url.startsWith("/")) {
						int i1 = baseUrl.indexOf('/');
						if (i1 != -1) {
							int i2 = baseUrl.indexOf('/', i1 + 1);
							if (i2 != -1) {
								int i3 = baseUrl.indexOf('/', i2 + 1);
								if (i3 != -1) {
									url = baseUrl.substring(0, i3) + url;
								}
							}
						}
					} else {
						int i = baseUrl.lastIndexOf('/');
						if (i != -1) {
							url = baseUrl.substring(0, i + 1) + url;
						}
					}
				}
			}
			log("Player#" + instanceNo + ": opening url = " + url);
			con = new URL(url).openConnection();
			String jsessionid = owner.getJSESSIONID();
			if (jsessionid != null) {
				con.addRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
			}

			// POST data needs an http or https URL, because the connection is cast to
			// HttpURLConnection.
			if (data != null) {
				log("Player#" + instanceNo + ".<init>(): writing POST data");
				((HttpURLConnection) con).setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				os = con.getOutputStream();
				os.write(data.getBytes("UTF-8"));
				os.close();
			}

			log("Player#" + instanceNo + ".<init>(): opening response from server");
			is = con.getInputStream();

			ContainerInputStream cis = null;
			String contentType = con.getContentType();
			// Matching is exact string equality, so a content type carrying parameters matches
			// none and plays without bookmark extraction.
			if ("application/x-bookmarked-audio".equals(contentType)) {
				cis = new SimpleContainerInputStream(is);
			} else if ("audio/ogg".equals(contentType)) {
				cis = new OggInputStream(is);
			} else if ("multipart/mixed".equals(contentType)) {
				cis = new MimeMultipartInputStream(is);
			}
			// The audio is then read through the container stream while the pump thread reads
			// control records from it. bookmarkPump is set exactly when bookmarkPlayer is, which
			// dispose2 relies on.
			if (cis != null) {
				is = cis;
				bookmarkPlayer = new BookmarkPlayer();
				bookmarkPump = new BookmarkPump(cis, bookmarkPlayer);
				bookmarkPump.start();
			}
			is = new MarkableInputStream(is);

			log("Player#" + instanceNo + ".<init>(): done");
 		} catch (IOException ex) {
			log(ex);
			if (is != null) try { is.close(); } catch (IOException ex2) {}
			if (con != null && con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
		}
 	}


	public void playStart()
	{
		log("Player#" + instanceNo + ".playStart()");
		
		try {
			log("Player#" + instanceNo + ".playStart(): getting audio input stream");
			// If the decoded format cannot be played directly, it is converted to 16-bit signed
			// little-endian PCM with the same rate and channel count.
			ais = AudioSystem.getAudioInputStream(is);
			AudioFormat format = ais.getFormat();
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			if (!AudioSystem.isLineSupported(info)) {
				format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
				ais = AudioSystem.getAudioInputStream(format, ais);
				format = ais.getFormat();
				info = new DataLine.Info(SourceDataLine.class, format);
			}
			// run uses this to pass the line only whole frames.
			framesize = format.getFrameSize();
			
			log("Player#" + instanceNo + ".playStart(): getting line");
			line = (SourceDataLine) AudioSystem.getLine(info);
			log("Player#" + instanceNo + ".playStart(): opening line");
			// Opening is retried every 100 ms until audioTimeout seconds have passed. For example,
			// 2.5 gives a 2500 ms window. With 0, the value if setAudioTimeout was not called
			// earlier, the first failure is rethrown.
			long endTime = new Date().getTime() + (long)(1000 * audioTimeout);
			while (true) {
				try {
					line.open(format);
					break;
				} catch (LineUnavailableException ex) {
					if (new Date().getTime() < endTime) {
						try { Thread.sleep(100); } catch (InterruptedException ex2) {}
					} else {
						throw ex;
					}
				}
			}
			log("Player#" + instanceNo + ".playStart(): getting volume control for line");
			masterGainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			if (masterGainControl == null) {
				log("Player#" + instanceNo + ".playStart(): unable to get volume control");
			} else {
				log("Player#" + instanceNo + ".playStart(): master gain control has range " +
									masterGainControl.getMinimum() + " to " + masterGainControl.getMaximum());
				// A volume set before the line existed is applied now.
				if (initialVolume != null) {
					setVolume(initialVolume);
				}
			}
			
			log("Player#" + instanceNo + ".playStart(): done1");
			
   		} catch (Exception ex) {
			// Any setup failure disposes the player and notifies the owner, then returns before
			// the listener or feeding thread exist.
			log(ex);
			dispose();
			owner.playbackFailed(this, closure);
			return;
		}
		
		log("Player#" + instanceNo + ".playStart(): adding line listener");
		// The first START starts the bookmark thread, which starts its clock, and later STARTs
		// unpause it. The flag is needed because a Thread can be started only once. A STOP caused
		// by playPause only pauses bookmarks. Any other STOP is treated as the end: bookmarks
		// stop, the owner is told, and the line is closed and disposed.
		line.addLineListener(new LineListener() {
			private boolean bookmarkPlayerStarted = false;
			public void update(LineEvent ev) {
				log("Player#" + instanceNo + ": " + ev.toString());
				if (ev.getType() == LineEvent.Type.START) {
					if (bookmarkPlayer != null) {
						if (bookmarkPlayerStarted) {
							bookmarkPlayer.unpause();
						} else {
							bookmarkPlayer.start();
							bookmarkPlayerStarted = true;
						}
					}
					owner.playbackBegan(AudioPlayer2Impl.this, closure);
				} else if (ev.getType() == LineEvent.Type.STOP) {
					if (stopIsPause) {
						if (bookmarkPlayer != null) bookmarkPlayer.pause();
						stopIsPause = false;
					} else {
						if (bookmarkPlayer != null) bookmarkPlayer.interrupt();
						owner.playbackEnded(AudioPlayer2Impl.this, closure);
						ev.getLine().close();
						dispose();
					}
				}
			}
		});

		log("Player#" + instanceNo + ".playStart(): starting " + this + " from " + Thread.currentThread());
		// Thread.start can run only once, so playStart can be called at most once per instance.
		start();
		
		log("Player#" + instanceNo + ".playStart(): starting line");
		line.start();
		
		log("Player#" + instanceNo + ".playStart(): done2");
	}


	/**
	 * r counts leftover bytes of a partial frame, which are moved to the front of buf. Example
	 * with framesize 4: a 1023-byte read gives n=1020 and r=3. If the line accepts only w=512,
	 * then r becomes 3+508=511, and the 511 bytes from index 512 are copied forward after a 20 ms
	 * sleep. The loop ends at end of stream, when the line is closed, on interrupt, or silently on
	 * any exception.
	 */
	public void run()
	{
		log("Player#" + instanceNo + ".run()");
		
		try {
			byte[] buf = new byte[1024];
			int w, n, r = 0;
			while (line.isOpen() && (n = ais.read(buf, r, buf.length - r)) != -1) {
				n += r;
				r = n % framesize;
				n -= r;
				if ((w = line.write(buf, 0, n)) != n) {
					r += n - w;
					n = w;
					try { Thread.sleep(20); } catch (InterruptedException ex) {}
				}
				if (Thread.interrupted()) break;  // line.write() does not check this :-<
				if (r != 0) System.arraycopy(buf, n, buf, 0, r);
			}
		} catch (Exception ex) {
		}
		
		// Draining lets queued audio finish playing before the line is closed.
		if (line.isOpen()) {
			log("Player#" + instanceNo + ".run(): draining line");
			line.drain();
			
			log("Player#" + instanceNo + ".run(): closing line");
			line.close();
		}
		
		log("Player#" + instanceNo + ".run(): done");
	}


	public synchronized void playPause()
	{
		log("Player#" + instanceNo + ".playPause()");
		
		// Set before stopping, so the listener treats the resulting STOP event as a pause rather
		// than the end of playback.
		stopIsPause = true;
		
		log("Player#" + instanceNo + ".playPause(): stopping line");
		line.stop();
		
		log("Player#" + instanceNo + ".playPause(): done");
	}


	public synchronized void playResume()
	{
		log("Player#" + instanceNo + ".playResume()");
		
		log("Player#" + instanceNo + ".playResume(): starting line");
		// The START event this causes makes the listener unpause the bookmark clock.
		line.start();
		
		log("Player#" + instanceNo + ".playResume(): done");
	}


	/**
	 * volume is a linear factor mapped to gain as max + 25*log10(volume). Example: 1 gives max,
	 * 0.1 gives max-25, and 0.01 gives max-50, clamped to min if lower. Values above 1 clamp to
	 * max, and values up to 0 give min. Before playStart the value is only stored, and with no
	 * gain control it is ignored.
	 */
	public synchronized void setVolume(float volume)
	{
		if (line == null) {
			initialVolume = new Float(volume);
		} else if (masterGainControl != null) {
			float max = masterGainControl.getMaximum();
			float min = masterGainControl.getMinimum();
			if (volume <= 0.0f) {
				volume = min;
			} else {
				volume = max + 25.0f * (float) Math.log10(volume);
				if (volume < min) {
					volume = min;
				} else if (volume > max) {
					volume = max;
				}
			}
			masterGainControl.setValue(volume);
		}
	}

	/**
	 * This only affects playStart, so it must be called earlier.
	 */
	public void setAudioTimeout(float audioTimeout)
	{
		log("Player#" + instanceNo + ".setAudioTimeout(" + audioTimeout + ")");
		this.audioTimeout = audioTimeout;
	}

	/**
	 * Repeated calls do nothing. Teardown runs on a new thread, so the caller, which may be the
	 * line listener, returns without waiting for the line and streams to close.
	 */
	public synchronized void dispose()
	{
		log("Player#" + instanceNo + ".dispose()");
		if (!disposed) {
			disposed = true;
			new Thread() {
				public void run() {
					dispose2();
				}
			}.start();
		}
	}

	
	/**
	 * Closing the line first makes run's loop end through isOpen. The streams and connection are
	 * closed next, and then both bookmark threads are interrupted.
	 */
	private synchronized void dispose2()
	{
		log("Player#" + instanceNo + ".dispose2()");
		if (line != null && line.isOpen()) {
			log("Player#" + instanceNo + ".dispose2(): stopping line");
			line.stop();
			
			log("Player#" + instanceNo + ".dispose2(): closing line");
			line.close();
		}
		
		log("Player#" + instanceNo + ".dispose2(): done1");
		
		try {
			if (is != null) try { is.close(); } catch (IOException ex) {}

			log("Player#" + instanceNo + ".dispose2(): done1-2");

			if (ais != null) try { ais.close(); } catch (IOException ex) {}
			
			log("Player#" + instanceNo + ".dispose2(): done1-3");

			if (con != null && con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
			
			log("Player#" + instanceNo + ".dispose2(): done1-4");

			if (bookmarkPlayer != null) {
				bookmarkPlayer.interrupt();
				
				log("Player#" + instanceNo + ".dispose2(): done1-5");
				
				bookmarkPump.interrupt();
			}
			
			log("Player#" + instanceNo + ".dispose2(): done1-6");
			
		} finally {
			log("Player#" + instanceNo + ".dispose2(): done2");
		}
	}
	
	
	/**
	 * Queues each control record as a bookmark until readControl returns null or throws. The
	 * timestamp is cast to int and used as milliseconds after playback start.
	 */
	private static class BookmarkPump
	extends Thread
	{
		private ContainerInputStream cis;
		private BookmarkPlayer bookmarkPlayer;
		
		public BookmarkPump(ContainerInputStream cis, BookmarkPlayer bookmarkPlayer)
		{
			this.cis = cis;
			this.bookmarkPlayer = bookmarkPlayer;
		}

		public void run()
		{
			ContainerInputStream.Control ctrl;
			try {
				while ((ctrl = cis.readControl()) != null) {
					bookmarkPlayer.add(new Bookmark((int) ctrl.getTimestamp(), ctrl.getMessage()));
				}
			} catch (IOException ex) {
			}
		}
	}

	
	private static class Bookmark
	{
		public int time;
		public String message;
		
		public Bookmark(int time, String message)
		{
			this.time = time;
			this.message = message;
		}
	}
	
	
	/**
	 * Delivers queued bookmarks in arrival order at startTime plus their offset in wall-clock
	 * time. Pauses shift both times by the pause length. Example: a bookmark at 3000 ms with a
	 * 2000 ms pause starting at 1000 ms fires at 5000 ms. A bookmark whose time has already passed
	 * fires at once.
	 */
	private class BookmarkPlayer
	extends Thread
	{
		private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		private long startTime;
		private volatile long bookmarkTime;
		private long pauseTime;
		
		public BookmarkPlayer()
		{
		}

		public void run()
		{
			log("Player#" + instanceNo + ".BookmarkPlayer.run() started");
			startTime = new Date().getTime();
			try {
				while (true) {
					Bookmark bm;
					synchronized (bookmarks) {
						while (bookmarks.isEmpty()) {
							try {
								bookmarks.wait();
							} catch (InterruptedException ex) {
								return;
							}
						}
						bm = bookmarks.remove(0);
					}
					if (bm == null) break;
					// unpause moves both times under this lock.
					synchronized (this) {
						bookmarkTime = startTime + bm.time;
					}
					// A pause that begins during a sleep is noticed only when the sleep ends.
					// After unpause has moved bookmarkTime forward, the loop sleeps for the
					// remainder.
					for (long now = new Date().getTime(); bookmarkTime > now; now = new Date().getTime()) {
						try {
							Thread.sleep(bookmarkTime - now);
						} catch (InterruptedException ex) {
							return;
						}
						synchronized (this) {
							while (pauseTime != 0) {
								try {
									this.wait();
								} catch (InterruptedException ex) {
									return;
								}
							}
						}
					}
					// This catches an interrupt that arrived while no sleep or wait was in
					// progress, so no bookmark is delivered after it.
					if (Thread.interrupted()) break;
					owner.bookmark(AudioPlayer2Impl.this, bm.message, closure);
				}
			} finally {
				log("Player#" + instanceNo + ".BookmarkPlayer.run() ended");
			}
		}
		
		public synchronized void pause()
		{
			// Only the first pause is recorded, so a repeated pause does not lose time.
			if (pauseTime == 0) {
				pauseTime = new Date().getTime();
			}
		}
		
		public synchronized void unpause()
		{
			if (pauseTime != 0) {
				long lengthOfPause = new Date().getTime() - pauseTime;
				startTime += lengthOfPause;
				bookmarkTime += lengthOfPause;
				pauseTime = 0;
				// This wakes run if it is waiting out a pause.
				this.notify();
			}
		}
		
		public void add(Bookmark bm)
		{
			synchronized (bookmarks) {
				bookmarks.add(bm);
				bookmarks.notify();
			}
		}
	}
}
