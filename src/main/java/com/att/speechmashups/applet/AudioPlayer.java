/*
 * Plays an audio clip from a URL string. play and stop return at once, handing each request to one
 * of two IndirectCaller threads started in the constructor, and those threads run play2 or stop2
 * under the applet's lock. Starting a clip first stops and drops any previous one, and destroy
 * interrupts both threads so their loops end.
 */
package com.att.speechmashups.applet;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plays an audio clip from a URL. Play and stop requests are handed to
 * background threads.
 */
public class AudioPlayer extends Applet {
	private static final long serialVersionUID = 0L;

	private AudioClip clip = null;

	private IndirectCaller playCaller;

	private IndirectCaller stopCaller;

	public AudioPlayer() {
		System.err.println("AudioPlayer.<init>()");
		playCaller = new IndirectCaller() {
			public void call(Object[] args) {
				play2(args);
			}
		};
		playCaller.start();
		stopCaller = new IndirectCaller() {
			public void call(Object[] args) {
				stop2(args);
			}
		};
		stopCaller.start();
	}

	public synchronized void destroy() {
		System.err.println("AudioPlayer.destroy()");
		playCaller.interrupt();
		stopCaller.interrupt();
	}

	private synchronized void play2(Object args[]) {
		String url = (String) args[0];
		if (clip != null) {
			clip.stop();
			clip = null;
		}
		try {
			System.out.println(url);
			URL u = new URL(url);
			clip = getAudioClip(u);
			// A malformed URL is ignored, which leaves clip null and plays nothing.
			clip.play();
		} catch (MalformedURLException e) {
		}
	}

	private synchronized void stop2(Object args[]) {
		if (clip != null) {
			clip.stop();
			clip = null;
		}
	}

	public void play(String url) {
		playCaller.call1(new Object[] { url });
	}

	public void stop() {
		stopCaller.call1(null);
	}

	private abstract static class IndirectCaller extends Thread {
		private boolean doCall;

		private Object[] args;

		public abstract void call(Object[] args);

		/**
		 * run keeps this thread's lock and releases it only inside wait, so call1 blocks while
		 * call is running. Only the latest args are kept, so two call1 calls before the thread
		 * wakes run once, with the second args.
		 */
		public synchronized void run() {
			System.err.println("IndirectCaller.run()");
			while (!Thread.interrupted()) {
				try {
					// A call made before this thread first waited is still pending.
					if (!doCall) wait();
				} catch (InterruptedException e) {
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
}
