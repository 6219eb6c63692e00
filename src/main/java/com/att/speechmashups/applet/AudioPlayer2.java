/*
 * Controls at most one AudioPlayer2Impl at a time. The public methods only record a method name
 * and its arguments in a single IndirectCaller thread, which then runs the matching synchronized
 * method ending in 2. play2 disposes of the current player before creating a new one and applies
 * the stored volume and timeout to it. AudioPlayer2Impl reports back through the PlayerOwner
 * callbacks, which pass the closure string to fixed-name JavaScript functions on the page window.
 */
package com.att.speechmashups.applet;

import java.applet.Applet;
import java.text.SimpleDateFormat;
import java.util.Date;

import netscape.javascript.JSObject;

public class AudioPlayer2 extends Applet implements AudioPlayer2Impl.PlayerOwner {
	private static final long serialVersionUID = 0L;

	/**
	 * SimpleDateFormat is not thread-safe, so the shared instance is used only through the
	 * class-synchronized now().
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private synchronized static String now() {
		return dateFormat.format(new Date());
	}

	private IndirectCaller indirectCaller;

	/**
	 * Null means no volume has been set, so new players keep their own default. audioTimeout has
	 * no such marker and is always passed on, as 0 until it is set.
	 */
	private Float volume = null;

	private float audioTimeout = 0;

	private AudioPlayer2Impl currentPlayer;

	public AudioPlayer2() {
		System.err.println(now() + " AudioPlayer2.<init>()");
		indirectCaller = new IndirectCaller();
		indirectCaller.start();
	}

	public synchronized void destroy() {
		System.err.println(now() + " AudioPlayer2.destroy()");
		indirectCaller.interrupt();
	}

	private synchronized void play2(Object args[]) {
		// Missing trailing arguments become null: play(url) leaves both text and closure null,
		// while play(url, closure) passes a null text explicitly.
		String url = (args.length < 1) ? null : (String) args[0];
		String text = (args.length < 2) ? null : (String) args[1];
		String closure = (args.length < 3) ? null : (String) args[2];
		System.err.println(now() + " AudioPlayer.play(" + url + ", " + closure
				+ ")");

		// The old player is disposed of before the new one is created, so this applet holds at
		// most one player.
		if (currentPlayer != null) {
			currentPlayer.dispose();
			currentPlayer = null;
		}
		currentPlayer = new AudioPlayer2Impl(url, text, this, closure, true);

		if (volume != null) {
			currentPlayer.setVolume(volume);
		}
		currentPlayer.setAudioTimeout(audioTimeout);
		currentPlayer.playStart();
	}

	private synchronized void stop2(Object args[]) {
		if (currentPlayer != null) {
			currentPlayer.dispose();
			currentPlayer = null;
		}
	}

	private synchronized void pause2(Object args[]) {
		if (currentPlayer != null) {
			currentPlayer.playPause();
		}
	}

	private synchronized void resume2(Object args[]) {
		if (currentPlayer != null) {
			currentPlayer.playResume();
		}
	}

	private synchronized void setVolume2(Object args[]) {
		volume = (Float) args[0];
		if (currentPlayer != null) {
			currentPlayer.setVolume(volume);
		}
	}

	private synchronized void setAudioTimeout2(Object args[]) {
		// The boxed Float from setAudioTimeout is unboxed into the primitive field.
		audioTimeout = (Float) args[0];
		if (currentPlayer != null) {
			currentPlayer.setAudioTimeout(audioTimeout);
		}
	}

	public void play(String url) {
		indirectCaller.call("play2", new Object[] { url });
	}

	public void play(String url, String closure) {
		indirectCaller.call("play2", new Object[] { url, null, closure });
	}

	public void playWithPOST(String url, String text) {
		indirectCaller.call("play2", new Object[] { url, text });
	}

	public void playWithPOST(String url, String text, String closure) {
		indirectCaller.call("play2", new Object[] { url, text, closure });
	}

	public void stop() {
		indirectCaller.call("stop2", null);
	}

	public void pause() {
		indirectCaller.call("pause2", null);
	}

	public void resume() {
		indirectCaller.call("resume2", null);
	}

	public void setVolume(float volume) {
		indirectCaller.call("setVolume2", new Object[] { new Float(volume) });
	}

	public void setAudioTimeout(float timeout) {
		indirectCaller.call("setAudioTimeout2",
				new Object[] { new Float(timeout) });
	}

	/** Called by AudioPlayer2Impl. */
	public void playbackFailed(AudioPlayer2Impl player, String closure) {
		// Any exception from reaching the page is swallowed so that the player calling this method
		// is not affected.
		try {
			JSObject win = JSObject.getWindow(this);
			win.call("playbackFailedCallback", new String[] { closure });
		} catch (Exception e) {
			/* what we can do? */
		}
	}

	/** Called by AudioPlayer2Impl. */
	public void playbackBegan(AudioPlayer2Impl player, String closure) {
		try {
			JSObject win = JSObject.getWindow(this);
			win.call("playbackBeganCallback", new String[] { closure });
		} catch (Exception e) {
			/* what we can do? */
		}
	}

	/** Called by AudioPlayer2Impl. */
	public void playbackEnded(AudioPlayer2Impl player, String closure) {
		try {
			JSObject win = JSObject.getWindow(this);
			win.call("playbackEndedCallback", new String[] { closure });
		} catch (Exception e) {
			/* what we can do? */
		}
	}

	/** Called by AudioPlayer2Impl. */
	public void bookmark(AudioPlayer2Impl player, String text, String closure) {
		try {
			JSObject win = JSObject.getWindow(this);
			// The bookmark text and the closure are passed in that order as two arguments.
			win.call("bookmarkCallback", new String[] { text, closure });
		} catch (Exception e) {
			/* what we can do? */
		}
	}

	public String getBaseURL() {
		String locationHref;
		try {
			JSObject win = JSObject.getWindow(this);
			// Any failure to evaluate the location makes this method return null.
			locationHref = (String) win.eval("location.href");
		} catch (ClassCastException e) {
			return null;
		} catch (Exception e) {
			return null;
		}

		if (locationHref != null && locationHref.startsWith("chrome:")) {
			/*
			 * The location is in 'chrome' protocol instead of 'file', so
			 * convert it to a file URL under the chrome directory.
			 */
			String chromeBase = null;
			try {
				JSObject win = JSObject.getWindow(this);
				chromeBase = (String) win
						.eval("Components.classes[\"@mozilla.org/file/directory_service;1\"].getService(Components.interfaces.nsIProperties).get(\"AChrom\", Components.interfaces.nsIFile).path");
			} catch (Exception e) {
				/* ignore */
			}

			// If the directory lookup fails, the chrome URL is returned unchanged.
			if (chromeBase == null) {
				return locationHref;
			}

			/* keep the path from the third '/' on */
			int slash = locationHref.indexOf('/');
			// If there are fewer than three slashes, the whole href is appended after the base.
			if (slash != -1) {
				slash = locationHref.indexOf('/', slash + 1);
				if (slash != -1) {
					slash = locationHref.indexOf('/', slash + 1);
					if (slash != -1) {
						locationHref = locationHref.substring(slash);
					}
				}
			}

			return "file://" + chromeBase + locationHref;
		} else {
			return locationHref;
		}
	}

	public String getJSESSIONID() {
		// Comes from the applet parameter of that name, and is null if the parameter is absent.
		return getParameter("JSESSIONID");
	}

	private class IndirectCaller extends Thread {
		private boolean doCall;

		private String methodName;

		private Object[] args;

		/**
		 * One pending call is stored. A second call before the thread wakes overwrites the method
		 * name and args, so the earlier request is lost. Because run holds this lock except while
		 * in wait, call blocks until the running method returns.
		 */
		public synchronized void run() {
			while (!Thread.interrupted()) {
				try {
					// A call made before this thread first waited is still pending.
					if (!doCall) wait();
				} catch (InterruptedException e) {
					break;
				}
				if (doCall) {
					doCall = false;
					try {
						if (methodName.equals("play2")) {
							play2(args);
						} else if (methodName.equals("stop2")) {
							stop2(args);
						} else if (methodName.equals("pause2")) {
							pause2(args);
						} else if (methodName.equals("resume2")) {
							resume2(args);
						} else if (methodName.equals("setVolume2")) {
							setVolume2(args);
						} else if (methodName.equals("setAudioTimeout2")) {
							setAudioTimeout2(args);
						}
					} catch (Exception e) {
						System.err.print(now() + " ");
						e.printStackTrace();
					}
				}
			}
		}

		public synchronized void call(String methodName, Object[] args) {
			this.methodName = methodName;
			this.args = args;
			doCall = true;
			notify();
		}
	}
}
