package com.att.speechmashups.applet;

import java.applet.Applet;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import netscape.javascript.JSObject;

/**
 * Various useful utility functions for use in java applets. 
 */
public class AppletUtil {
	/**
	 * The class has static methods only and is never instantiated.
	 */
	private AppletUtil() {
	}

	/**
	 * Set a cookie in the browser. The cookie value is always sent using the
	 * URLEncoder.encode() encoding.
	 */
	public static void setCookie(Applet applet, String name, String value,
			long expires, String path, String domain, boolean secure) {
		StringBuffer buf = new StringBuffer();
		// The name is written as given. Only the value is encoded, so a ';' or '=' in the value
		// cannot break the cookie string.
		buf.append(name);
		buf.append("=");
		try {
			buf.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			/* should never happen */
		}
		// expires is milliseconds from now, not an absolute time. Zero or less leaves out the
		// attribute. For example, 86400000 gives a date one day ahead, formatted in GMT.
		if (expires > 0) {
			buf.append(";expires=");
			Date expDate = new Date(new Date().getTime() + expires);
			// English day and month names, whatever the default locale, as browsers expect.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			buf.append(sdf.format(expDate));
		}
		if (path != null) {
			buf.append(";path=");
			buf.append(path);
		}
		if (domain != null) {
			buf.append(";domain=");
			buf.append(domain);
		}
		if (secure) {
			buf.append(";secure");
		}
		String cookie = buf.toString();

		JSObject win = JSObject.getWindow(applet);
		JSObject doc = (JSObject) win.getMember("document");
		doc.setMember("cookie", cookie);
	}

	/**
	 * Retrieve a cookie from the browser. 
	 */
	public static String getCookie(Applet applet, String name) {
		JSObject win = JSObject.getWindow(applet);
		JSObject doc = (JSObject) win.getMember("document");
		String cookie = (String) doc.getMember("cookie");
		if (cookie == null) {
			return null;
		}
		// document.cookie holds all visible cookies as "a=1; b=2". Names are trimmed and the first
		// match wins. Entries without '=' are skipped.
		StringTokenizer tok = new StringTokenizer(cookie, ";");
		while (tok.hasMoreTokens()) {
			String c = tok.nextToken();
			int eq = c.indexOf('=');
			if (eq == -1) {
				continue;
			}
			String n = c.substring(0, eq).trim();
			String v = c.substring(eq + 1).trim();
			if (n.equals(name)) {
				try {
					return URLDecoder.decode(v, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					/* should never happen */
				}
			}
		}
		// Null when no cookie has that name.
		return null;
	}
}
