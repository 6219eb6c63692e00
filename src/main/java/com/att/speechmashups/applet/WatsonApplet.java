/*
 * Exposes WatsonAppletImpl as an applet, with this class as the impl's owner. The constructor
 * places RecorderControls in a one-cell grid. init() creates the impl and starts two
 * IndirectCaller threads, so startRecording and stopRecording return at once while the impl's
 * recording methods run on those threads. Owner callbacks go back to the page: results through its
 * watsonCallback function and the user agent from navigator, while mixer, sample rate and volume
 * display come from the controls. init() must run before any setter or recording call, since impl
 * and both callers are null until then.
 */
package com.att.speechmashups.applet;

import java.awt.Container;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import netscape.javascript.JSObject;

// WatsonApplet is a wrapper around WatsonAppletImpl so we can run it
// within an applet.

public class WatsonApplet extends RecorderApplet implements WatsonAppletImpl.ImplOwner {
  private static final long serialVersionUID = 0;

  private static SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private static synchronized String now() {
    return dateFormat.format(new Date());
  }

  private RecorderControls controls;
  private IndirectCaller startRecordingCaller, stopRecordingCaller;
  private WatsonAppletImpl impl;

  public WatsonApplet() {
    super();
    Container c = getContentPane();
    c.setLayout(new GridLayout(1, 1));
    controls = new RecorderControls(this);
    c.add(controls);
  }

  public void init() {
    controls.init();
    impl = new WatsonAppletImpl(this, true);
    startRecordingCaller = new IndirectCaller() {
        public void call(Object[] args) {
          impl.startRecording2(args);
        }
      };
    startRecordingCaller.start();
    stopRecordingCaller = new IndirectCaller() {
        public void call(Object[] args) {
          impl.stopRecording2(args);
        }
      };
    stopRecordingCaller.start();
  }

  public void destroy() {
    // Interrupting ends each caller's loop, either through the InterruptedException from wait() or
    // through the interrupted() check.
    startRecordingCaller.interrupt();
    stopRecordingCaller.interrupt();
    impl.destroy();
  }

  public void asrResult(WatsonAppletImpl impl, String result, String session, boolean async) {
    try {
      JSObject win = JSObject.getWindow(this);
      // Errors, such as no reachable page window, are printed and not thrown, so the impl's caller
      // carries on.
      win.call("watsonCallback", new String[] {result, session});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String userAgent() {
    try {
      JSObject win = JSObject.getWindow(this);
      return (String) win.eval("navigator.userAgent");
    } catch (ClassCastException e) {
      return null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void displayVolume(float volume) {
    controls.displayVolume(volume);
  }

  public boolean sendRawMatroska() {
    // A missing parameter gives null, and equalsIgnoreCase(null) is false, so raw Matroska is off
    // unless the parameter is "true" in any case.
    return "true".equalsIgnoreCase(getParameter("sendRawMatroska"));
  }

  public Object getMixer() {
    return controls.getMixer();
  }

  public int getSampleRate() {
    return controls.getSampleRate();
  }

  public void setUrl(String url) {
    impl.setUrl(url);
  }
  public void addHeader(String name, String value) {
    impl.addHeader(name, value);
  }
  public void setGrammarUrl(String url) {
    impl.setGrammarUrl(url);
  }
  public void setProxy(String proxy) {
    // The literal text "null" or a blank value such as "  " both mean no proxy.
    if (proxy != null)
      if (proxy.equals("null") || proxy.trim().length() == 0)
        proxy = null;
    impl.setProxy(proxy);
  }
  public void startRecording() {
    System.err.println(now() + " WatsonApplet.startRecording()");
    // The no-argument form passes async = true.
    startRecordingCaller.call1(new Object[] { Boolean.TRUE });
  }
  public void startRecording(boolean async) {
    System.err.println(now() + " WatsonApplet.startRecording(" + async + ")");
    startRecordingCaller.call1(new Object[] { new Boolean(async) });
  }
  public void stopRecording() {
    System.err.println(now() + " WatsonApplet.stopRecording()");
    stopRecordingCaller.call1(null);
  }
  public String getResult() {
    return impl.getResult();
  }
  public String getSession() {
    return impl.getSession();
  }
  public void invalidateSession() {
    impl.invalidateSession();
  }
  // Runs calls on its own thread; call1() hands over the arguments and
  // wakes the thread up.
  private static abstract class IndirectCaller extends Thread {
    private boolean doCall;
    private Object[] args;
    public abstract void call(Object[] args);
    /**
     * run() holds this monitor except inside wait(), so call() runs with the lock held and call1()
     * blocks until the current call has finished.
     */
    public synchronized void run() {
      System.err.println(now() + " WatsonApplet.IndirectCaller.run()");
      while (!interrupted()) {
        try {
          // A call made before this thread first waited is still pending.
          if (!doCall) wait();
        } catch (InterruptedException e) {
          return;
        }
        // After a wakeup without a pending call, the loop simply waits again.
        if (doCall) {
          doCall = false;
          try {
            call(args);
          } catch (Exception e) {
            System.err.print(now() + " ");
            e.printStackTrace();
          }
        }
      }
    }
    public synchronized void call1(Object[] args) {
      System.err.println(now() + " WatsonApplet.IndirectCaller.call()");
      // Only one argument set is kept; a second call1() before the thread takes the first replaces
      // its arguments.
      this.args = args;
      doCall = true;
      notify();
    }
  }
  public void updateMixerAndSampleRate() {
    impl.updateMixerAndSampleRate();
  }
}
