/*
 * Stand-in for the class that a browser's Java Plug-in supplied to applets: the window of the
 * page that holds the applet, and that page's document. Not the plug-in's code; it is written from
 * what the applets call. Run with --limit-modules java.se so that this class, and not the JDK's
 * jdk.jsobject, is the one loaded.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSObject {
	/** The page's cookies, name to value, in the order they were first set. */
	private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

	private final Applet applet;
	private final boolean document;

	private JSObject(Applet applet, boolean document) {
		this.applet = applet;
		this.document = document;
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject(applet, false);
	}

	/** Calls a function of the page: prints one line with its name and arguments. */
	public Object call(String name, Object[] args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		System.out.println(sb.append(')'));
		System.out.flush();
		return null;
	}

	public Object eval(String expr) {
		if ("location.href".equals(expr)) {
			return applet.getDocumentBase().toString();
		} else if ("navigator.userAgent".equals(expr)) {
			return "Mozilla/5.0 (stand-in page) Java/" + System.getProperty("java.version");
		}
		return null;
	}

	public Object getMember(String name) {
		if (!document && "document".equals(name)) {
			return new JSObject(applet, true);
		} else if (document && "cookie".equals(name)) {
			StringBuilder sb = new StringBuilder();
			synchronized (cookies) {
				for (Map.Entry<String, String> c : cookies.entrySet()) {
					sb.append(sb.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
				}
			}
			return sb.toString();
		}
		return null;
	}

	/** document.cookie = "name=value;expires=...;path=..." stores that one cookie; attributes are ignored. */
	public void setMember(String name, Object value) {
		if (document && "cookie".equals(name)) {
			String cookie = value.toString();
			int semi = cookie.indexOf(';');
			if (semi != -1) cookie = cookie.substring(0, semi);
			int eq = cookie.indexOf('=');
			if (eq == -1) return;
			synchronized (cookies) {
				cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
			}
		}
	}
}
