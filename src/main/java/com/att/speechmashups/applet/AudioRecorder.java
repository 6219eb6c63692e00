/*
 * Applet that records audio through a SharedAudioCapture into memory and POSTs it to a URL given
 * by the page. recordBegin and recordEnd only post their arguments to one of two IndirectCaller
 * threads, which do the capture and upload. Both work methods synchronize on the applet, so they
 * never overlap. Starting a recording while another is open discards the open one. Ending a
 * recording uploads it as audio/basic with the session cookie and reads a score header. The score
 * goes to the page's setScoreCallback, or a failed response's message is shown in a dialog. The
 * mixer and sample rate come from the RecorderControls panel.
 */
package com.att.speechmashups.applet;

import java.awt.Container;
import java.awt.GridLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class AudioRecorder extends RecorderApplet implements SharedAudioCapture.Owner {
	private static final long serialVersionUID = 0L;

	private IndirectCaller recordBeginCaller;
	private IndirectCaller recordEndCaller;

	private String url;
	private SharedAudioCapture audioCapture;
	private ByteArrayOutputStream bos;
	private Float score;

	RecorderControls controls;

	public AudioRecorder() {
		recordBeginCaller = new IndirectCaller() {
			public void call(Object[] args) {
				recordBegin2(args);
			}
		};
		recordBeginCaller.start();

		recordEndCaller = new IndirectCaller() {
			public void call(Object[] args) {
				recordEnd2(true);
			}
		};
		recordEndCaller.start();

		Container c = getContentPane();
		c.setLayout(new GridLayout(1, 1));
		controls = new RecorderControls(this);
		c.add(controls);
	}

	public void init()
	{
		controls.init();
		audioCapture = new SharedAudioCapture(this);
	}

	/**
	 * Interrupting the callers ends their loops, and any pending call is dropped.
	 */
	public void destroy() {
		recordBeginCaller.interrupt();
		recordEndCaller.interrupt();
		audioCapture.dispose();
	}

	public Object getMixer()
	{
		return controls.getMixer();
	}

	public int getSampleRate()
	{
		return controls.getSampleRate();
	}

	public void displayVolume(float volume)
	{
		controls.displayVolume(volume);
	}

	public boolean sendRawMatroska()
	{
		return false;
	}

	/**
	 * Returns the last score once and then clears it, so a second call gives null until another
	 * upload succeeds.
	 */
	public Float getScore() {
		Float s = score;
		score = null;
		return s;
	}

	private synchronized void recordBegin2(Object[] args) {
		// The open recording is closed without being sent.
		if (bos != null) recordEnd2(false);
		url = args[0].toString();
		bos = new ByteArrayOutputStream();
		// recordBegin(url, sampleRate) asks for its own rate; recordBegin(url) takes the menu's.
		audioCapture.setOutputStream(controls.getMixer(), args.length > 1 ? (Integer) args[1] : controls.getSampleRate(), bos);
	}

	private synchronized void recordEnd2(boolean send) {
		// A second end with no recording open does nothing.
		if (bos == null) return;
		audioCapture.closeOutputStream();
		if (!send) return; // a new recording is starting; the previous one is discarded

		HttpURLConnection con = null;
		try {
			URL u = new URL(url);
			con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "audio/basic");
	      	String jsessionid = getParameter("JSESSIONID");
        	if (jsessionid != null) {
				con.addRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
        	}
			con.getOutputStream().write(bos.toByteArray());
      		int res = con.getResponseCode();
      		System.err.println("AudioRecorder.recordEnd2(): response = " + res);
      		if (res == HttpURLConnection.HTTP_OK) {
      			String s = con.getHeaderField("X-accscore");
      			// A missing or non-numeric X-accscore header gives a score of 0.0, since
      			// parseFloat on null or on bad text throws.
      			try {
      				score = Float.parseFloat(s);
      			} catch (Exception ex) {
      				score = 0.0f;
      			}
				try {
					// Errors calling the page are ignored, and the score stays available through
					// getScore.
					JSObject win = JSObject.getWindow(this);
					win.call("setScoreCallback", new Float[] { score });
				} catch (Exception ex) {}
			} else {
				// report error to user...
				String msg = con.getResponseMessage();
				JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
			// This recording is sent; another recordEnd has nothing to send.
			bos = null;
		}
	}

	public void recordBegin(String url) {
		recordBeginCaller.call1(new Object[] { url });
	}

	public void recordBegin(String url, int sampleRate) {
		recordBeginCaller.call1(new Object[] { url, sampleRate });
	}

	public void recordEnd() {
		recordEndCaller.call1(null);
	}

	/**
	 * A one-slot mailbox. A newer call1 overwrites args that have not been taken yet, so only the
	 * latest pending call runs. run holds the lock except while waiting, so call1 blocks while a
	 * previous call is still running.
	 */
	private abstract static class IndirectCaller extends Thread {
		private boolean doCall;
		private Object[] args;

		public abstract void call(Object[] args);

		public synchronized void run() {
			System.err.println("IndirectCaller.run()");
			while (true) {
				// This catches an interrupt that arrived while call was running rather than during
				// wait.
				if (Thread.interrupted()) break;
				try {
					// A call made before this thread first waited is still pending.
					if (!doCall) wait();
				} catch (InterruptedException ex) {
					break;
				}
				if (doCall) {
					doCall = false;
					call(args);
				}
			}
		}
		public synchronized void call1(Object[] args) {
			System.err.println("IndirectCaller.call()");
			this.args = args;
			doCall = true;
			notify();
		}
	}

	public void updateMixerAndSampleRate() {
		audioCapture.updateMixerAndSampleRate();
	}
}
