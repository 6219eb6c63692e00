/*
 * Stand-in for the browser page and Java Plug-in that host the applets: not a browser, only its
 * part for one applet. It creates the applet with its parameters, shows it in a window, calls
 * init() and start(), then calls the applet's public methods as page script would, one line of
 * standard input each: the method's name and its arguments, separated by spaces, with an argument
 * that holds spaces in double quotes. It prints each call's return value. At the end of input it
 * calls stop() and destroy(). Callbacks into the page come through the JSObject stand-in. Run it
 * with --limit-modules java.se,jdk.httpserver so that that JSObject is the one loaded:
 *
 *   java standin.AppletPage <applet class> [name=value ...] [page address]
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AppletPage implements AppletStub, AppletContext {
	private final Map<String, String> parameters = new HashMap<String, String>();
	private URL page;
	private Applet applet;
	private boolean active;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: java standin.AppletPage <applet class> [name=value ...] [page address]");
			System.exit(1);
		}
		AppletPage host = new AppletPage();
		host.page = new File(".").getCanonicalFile().toURI().toURL();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (args[i].matches("[a-zA-Z]+:.*")) {
				host.page = new URL(args[i]);
			} else if (eq != -1) {
				host.parameters.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
			}
		}
		host.run(args[0], new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
		System.exit(0);
	}

	private void run(final String className, BufferedReader input) throws Exception {
		// What a dialog says is printed too, since nobody may be looking at the window.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
				JDialog d = (JDialog) e.getSource();
				Component c = d.getContentPane().getComponentCount() > 0 ? d.getContentPane().getComponent(0) : null;
				System.out.println("dialog: " + d.getTitle() + ": " + (c instanceof JOptionPane ? ((JOptionPane) c).getMessage() : ""));
				System.out.flush();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		SwingUtilities.invokeAndWait(() -> {
			try {
				applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			applet.setStub(this);
			JFrame frame = new JFrame(className);
			frame.add(applet);
			frame.setSize(size("width", 300), size("height", 60));
			frame.setVisible(true);
		});
		applet.init();
		applet.start();
		active = true;

		String line;
		while ((line = input.readLine()) != null) {
			List<String> words = split(line);
			if (!words.isEmpty()) call(words.get(0), words.subList(1, words.size()));
		}
		active = false;
		applet.stop();
		applet.destroy();
	}

	private int size(String name, int def) {
		try {
			return Integer.parseInt(getParameter(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Calls the public method of that name that takes that many arguments, converted to its types. */
	private void call(String name, List<String> args) {
		for (Method m : applet.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != args.size()
					|| !Modifier.isPublic(m.getDeclaringClass().getModifiers())) continue;
			Object[] values = new Object[args.size()];
			Class<?>[] types = m.getParameterTypes();
			try {
				for (int i = 0; i < values.length; i++) {
					String a = args.get(i);
					values[i] = types[i] == int.class ? (Object) Integer.valueOf(a)
							: types[i] == float.class ? (Object) Float.valueOf(a)
							: types[i] == boolean.class ? (Object) Boolean.valueOf(a)
							: "null".equals(a) ? null : a;
				}
				Object result = m.invoke(applet, values);
				System.out.println(m.getReturnType() == void.class ? name + ": done" : name + " = " + result);
			} catch (InvocationTargetException e) {
				System.out.println(name + ": " + e.getCause());
			} catch (Exception e) {
				System.out.println(name + ": " + e);
			}
			System.out.flush();
			return;
		}
		System.out.println(name + ": no public method with " + args.size() + " arguments");
		System.out.flush();
	}

	/** Words separated by spaces; "double quotes" hold a word with spaces. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (word == null) word = new StringBuilder();
			} else if (c == ' ' && !quoted) {
				if (word != null) words.add(word.toString());
				word = null;
			} else {
				if (word == null) word = new StringBuilder();
				word.append(c);
			}
		}
		if (word != null) words.add(word.toString());
		return words;
	}

	// AppletStub

	public boolean isActive() { return active; }
	public URL getDocumentBase() { return page; }
	public URL getCodeBase() { return page; }
	public String getParameter(String name) { return parameters.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext

	/**
	 * Applet.newAudioClip would play through a SourceDataLine, but on this JDK its pushing thread
	 * is never created (a null thread name), so the page plays its clips itself, the same way.
	 */
	public AudioClip getAudioClip(final URL url) {
		return new AudioClip() {
			private SourceDataLine line;
			private boolean looping;

			public void play() { start(false); }
			public void loop() { start(true); }

			private synchronized void start(boolean loop) {
				stop();
				looping = loop;
				new Thread(this::run, "AudioClip " + url).start();
			}

			public synchronized void stop() {
				looping = false;
				if (line != null) line.close();
				line = null;
			}

			private void run() {
				SourceDataLine l = null;
				try {
					do {
						AudioInputStream in = AudioSystem.getAudioInputStream(url);
						AudioFormat f = in.getFormat();
						in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
						synchronized (this) {
							if (l != line) return;
							if (l == null) {
								l = line = AudioSystem.getSourceDataLine(in.getFormat());
								l.open();
								l.start();
							}
						}
						byte[] buf = new byte[in.getFormat().getFrameSize() * 1024];
						int n;
						while (l.isOpen() && (n = in.read(buf)) > 0) l.write(buf, 0, n);
						in.close();
					} while (looping && l.isOpen());
					l.drain();
				} catch (Exception e) {
					e.printStackTrace();
				}
				synchronized (this) {
					if (l != null) l.close();
					if (line == l) line = null;
				}
			}
		};
	}
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) { System.out.println("showDocument(" + url + ")"); }
	public void showDocument(URL url, String target) { System.out.println("showDocument(" + url + ", " + target + ")"); }
	public void showStatus(String status) { System.out.println("status: " + status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
