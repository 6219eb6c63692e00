package com.att.speechmashups.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-alone recorder/player shell.  The main() method listens on a
 * TCP port.  Upon accepting a connection, a ResultSendThread is started
 * which takes results from a queue and sends them on the socket
 * connection in a background thread, so we don't block while writing.
 * The main thread handles requests from the socket connection received
 * by handleConnection().
 *
 * The socket consists of an input stream, from which requests are
 * received, and an output stream, to which results are lazily written
 * (by the ResultSendThread).  Debugging output goes to standard error.
 *
 * The protocol used is the following:
 *
 * Messages in either direction are JSON objects, encoded in the text
 * encoding given on the command line (UTF-8 by default), with a "type"
 * key giving the type of the message and an optional "id" key.  Each
 * encoded message is preceded by a 32-bit on-the-wire representation of
 * the length of the message object, in big-endian byte order.
 *
 * The types of messages we handle are the following:
 *
 * Control:
 *   (request) type: playStart {url: <url>, text: <text>}
 *   (request) type: playStop
 *   (request) type: playPause
 *   (request) type: playResume
 *   (request) type: setVolume {volume: <0..1>}
 *   (request) type: asrStart {url: <url>}
 *   (request) type: asrStop
 *   (response) type: bookmark {text: <text>, closure: <closure>}
 *   (response) type: asrResult {result: <result>}
 *   (response) type: playbackBegan {closure: <closure>}
 *   (response) type: playbackEnded {closure: <closure>}
 *     (also sent when playback fails)
 *
 * Status:
 *   (response) type: status {requestType: <playStart|playStop|...>, message: <error>}
 *
 * Miscellaneous:
 *   (request) type: ping
 *   (request) type: bye {exit: yes}
 *   (response) type: status {requestType: <playStart|playStop|...>, message: ""}
 */
public class StandAloneShell {
  private static SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private static synchronized String now() {
    return dateFormat.format(new Date());
  }

  private static String encoding = "UTF-8";
  private static Socket sock;
  private static InputStream in;
  private static OutputStream out;
  // Read by the player's and recognizer's threads; null between connections.
  private static volatile ResultSendThread resultSendThread;

  private static boolean logEnabled = false;

  private static AudioPlayer2Impl audioPlayer2 = null;
  private static String audioPlayer2ID = null;

  private static WatsonAppletImpl watsonApplet = null;
  private static String watsonAppletID = null;

  private static float audioVolume = 1;

  private static void log(String text) {
    if (logEnabled) {
      System.err.println(now() + " " + text);
      System.err.flush();
    }
  }

  private static void log(Throwable th) {
    if (logEnabled) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      th.printStackTrace(pw);
      pw.flush();
      System.err.println(now() + " " + sw.toString());
      System.err.flush();
    }
  }

  public static void main(String args[]) {
    System.setProperty("java.awt.headless", "true");
    if (args.length == 0 || (args.length == 1 && args[0].equals("-v"))) {
      System.out.println("Usage: java -jar SignedApplets [-v] <portNum> [<encoding>]");
      System.out.println("    The -v option turns on debug logging.");
      System.out.println("    The <portNum> parameter specifies the TCP port that StandAloneShell");
      System.out.println("    listens on; <encoding> specifies the text encoding used. The default");
      System.out.println("    text encoding is UTF-8.");
      System.exit(0);
    }

    if (args[0].equals("-v")) {
      logEnabled = true;
      String[] newArgs = new String[args.length - 1];
      System.arraycopy(args, 1, newArgs, 0, args.length - 1);
      args = newArgs;
    }

    int port = 0;
    try {
      port = Integer.parseInt(args[0]);
    } catch (NumberFormatException e) {
      System.err.println("Bad port number: " + args[0]);
      System.exit(1);
    }
    if (args.length >= 2) {
      encoding = args[1];
      try {
        byte[] b = "abc".getBytes(encoding);
        new String(b, encoding);
      } catch (UnsupportedEncodingException e) {
        System.err.println("Unsupported encoding: " + args[1]);
        System.exit(1);
      }
    }

    ServerSocket ssock = null;
    try {
      // Only clients on this machine may connect.
      ssock = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      System.err.println("Could not open server socket on port " + args[0] + ":");
      e.printStackTrace();
      System.exit(1);
    }

    watsonApplet = new WatsonAppletImpl(watsonAppletOwner, logEnabled);

    while (true) {
      try {
        sock = null;
        sock = ssock.accept();
        try {
          in = sock.getInputStream();
          out = sock.getOutputStream();
          resultSendThread = new ResultSendThread(sock, out);
          resultSendThread.start();
          try {
            boolean exit = handleConnection();
            if (exit)
              System.exit(0);
          } catch (RuntimeException e) {
            log("RuntimeException in handleConnection");
            log(e);
          }
        } finally {
          if (sock != null) {
            try {
              sock.close();
            } catch (IOException e) {
            }
            sock = null;
          }
          if (resultSendThread != null) {
            resultSendThread.interrupt();
            resultSendThread = null;
          }
        }
      } catch (IOException e) {
        log("IOException in main loop; exiting");
        log(e);
      }
    }
  }

  // Return true if the process should exit: on EOF or a read error, or on
  // a bye request whose exit is missing or "yes".  Return false on a bye
  // request with any other exit value.
  private static boolean handleConnection() {
    while (true) {
      log("Waiting for request from client...");
      JSONObject request;
      try {
        byte[] buf = new byte[4];
        int n = 4, r;
        while (n > 0) {
          r = in.read(buf, buf.length - n, n);
          if (r == -1) {
            log("EOF on input stream; exiting.");
            return true;
          }
          n -= r;
        }
        n = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) |
            ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        if (n < 0) {
          log("Invalid message length (" + n + ") on input stream; exiting.");
          return true;
        }
        // Read the message in chunks so memory grows only with the data
        // actually received.
        ByteArrayOutputStream msg = new ByteArrayOutputStream(Math.min(n, 8192));
        buf = new byte[Math.min(n, 8192)];
        while (n > 0) {
          r = in.read(buf, 0, Math.min(n, buf.length));
          if (r == -1) {
            log("EOF on input stream; exiting.");
            return true;
          }
          msg.write(buf, 0, r);
          n -= r;
        }
        String s = new String(msg.toByteArray(), encoding);
        request = new JSONObject(s);
      } catch (IOException e) {
        log("IOException while reading from input stream; exiting.");
        e.printStackTrace();
        return true;
      } catch (JSONException e) {
        log("JSONException while reading from input stream; exiting.");
        e.printStackTrace();
        return true;
      }
      String type = request.optString("type", null);
      if (type == null) {
        sendStatus("<none>", null, "Invalid request (no type specified).");
      } else {
        log("Received request from client; type = " + type);
        String id = request.optString("id", null);
        if (type.equals("playStart")) {
          String url = request.optString("url", null);
          if (url == null)
            sendStatus("playStart", id, "Invalid playStart request (no url specified).");
          else {
            String text = request.optString("text", null);
            synchronized (StandAloneShell.class) {
              if (audioPlayer2 != null)
                audioPlayer2.dispose();
              audioPlayer2 = new AudioPlayer2Impl(url, text, playerOwner, null, logEnabled);
              audioPlayer2.setVolume(audioVolume);
              audioPlayer2ID = id;
              audioPlayer2.playStart();
            }
            sendStatus("playStart", id, "");
          }
        } else if (type.equals("playStop")) {
          String responseID = null;
          boolean playing = false;
          synchronized (StandAloneShell.class) {
            if (audioPlayer2 != null) {
              playing = true;
              audioPlayer2.dispose();
              audioPlayer2 = null;
              responseID = audioPlayer2ID;
            }
          }
          if (!playing)
            sendStatus("playStop", null, "No audio playback in progress");
          else
            sendStatus("playStop", responseID, null);
        } else if (type.equals("playPause")) {
          String responseID = null;
          boolean playing = false;
          synchronized (StandAloneShell.class) {
            if (audioPlayer2 != null) {
              playing = true;
              audioPlayer2.playPause();
              responseID = audioPlayer2ID;
            }
          }
          if (!playing)
            sendStatus("playPause", null, "No audio playback in progress");
          else
            sendStatus("playPause", responseID, null);
        } else if (type.equals("playResume")) {
          String responseID = null;
          boolean playing = false;
          synchronized (StandAloneShell.class) {
            if (audioPlayer2 != null) {
              playing = true;
              audioPlayer2.playResume();
              responseID = audioPlayer2ID;
            }
          }
          if (!playing)
            sendStatus("playResume", null, "No audio playback in progress");
          else
            sendStatus("playResume", responseID, null);
        } else if (type.equals("setVolume")) {
          String volumeStr = request.optString("volume", null);
          if (volumeStr == null)
            sendStatus("setVolume", id, "Invalid setVolume request (no volume specified).");
          else {
            float volume;
            try {
              volume = Float.parseFloat(volumeStr);
              if (volume < 0 || volume > 1)
                throw new NumberFormatException();
            } catch (NumberFormatException e) {
              sendStatus("setVolume", id, "Invalid volume in setVolume request.");
              continue;
            }
            audioVolume = volume;
            synchronized (StandAloneShell.class) {
              if (audioPlayer2 != null)
                audioPlayer2.setVolume(volume);
            }
            sendStatus("setVolume", id, null);
          }
        } else if (type.equals("asrStart")) {
          String url = request.optString("url", null);
          if (url == null)
            sendStatus("asrStart", id, "Invalid asrStart request (no url specified).");
          else {
            synchronized (StandAloneShell.class) {
              watsonAppletID = id;
            }
            watsonApplet.setUrl(url);
            watsonApplet.startRecordingSAS();
            sendStatus("asrStart", id, "");
          }
        } else if (type.equals("asrStop")) {
          String responseID = null;
          synchronized (StandAloneShell.class) {
            if (watsonApplet != null) {
              watsonApplet.stopRecordingSAS();
              responseID = watsonAppletID;
            }
          }
          if (responseID == null)
            sendStatus("asrStop", null, "No ASR in progress");
          else
            sendStatus("asrStop", responseID, null);
        } else if (type.equals("ping")) {
          sendStatus("ping", id, "");
        } else if (type.equals("bye")) {
          String exit = request.optString("exit", null);
          if (exit != null && !exit.equals("yes"))
            return false;
          else
            return true;
        } else {
          sendStatus(type, id, "Invalid request type (" + type + "); ignoring.");
        }
      }
    }
  }

  private static void sendStatus(String requestType, String id, String message) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "status");
      if (id != null)
        obj.put("id", id);
      obj.put("requestType", requestType);
      obj.put("message", message);
    } catch (JSONException e) {
    }
    sendToClient(obj);
  }

  // Hands the message to the connection's sender. A callback that comes
  // between connections has no one to tell.
  private static void sendToClient(JSONObject obj) {
    ResultSendThread thread = resultSendThread;
    if (thread != null)
      thread.sendMessage(obj);
  }

  private static void sendBookmark(String id, String text, String closure) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "bookmark");
      if (id != null)
        obj.put("id", id);
      obj.put("text", text);
      if (closure != null)
        obj.put("closure", closure);
    } catch (JSONException e) {
    }
    sendToClient(obj);
  }

  private static void sendPlaybackWhat(String what, String id, String closure) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "playback" + what);
      if (id != null)
        obj.put("id", id);
      if (closure != null)
        obj.put("closure", closure);
    } catch (JSONException e) {
    }
    sendToClient(obj);
  }

  private static void sendAsrResult(String id, String result) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "asrResult");
      if (id != null)
        obj.put("id", id);
      if (result.startsWith("{")) {
        try {
          JSONObject r = new JSONObject(result);
          obj.put("result", r);
        } catch (JSONException e) {
          obj.put("result", result);
        }
      } else {
        obj.put("result", result);
      }
    } catch (JSONException e) {
    }
    sendToClient(obj);
  }

  private static class ResultSendThread extends Thread {
    private Socket sock;
    private OutputStream out;
    private List<JSONObject> queue;
    public ResultSendThread(Socket sock, OutputStream out) {
      queue = new ArrayList<JSONObject>();
      this.sock = sock;
      this.out = out;
    }
    public void run() {
      while (true) {
        JSONObject obj = null;
        synchronized (queue) {
          while (queue.size() == 0) {
            try {
              queue.wait();
            } catch (InterruptedException e) {
              return;
            }
          }
          obj = queue.remove(0);
        }
        String s = obj.toString();
        try {
          byte[] b = s.getBytes(encoding);
          int len = b.length;
          byte[] lenbuf = new byte[4];
          lenbuf[0] = (byte) (len >> 24);
          lenbuf[1] = (byte) (len >> 16);
          lenbuf[2] = (byte) (len >> 8);
          lenbuf[3] = (byte) len;
          out.write(lenbuf);
          out.write(b);
          out.flush();
        } catch (IOException e) {
          try {
            sock.close();
          } catch (IOException e1) {
          }
          return;
        }
      }
    }
    public void sendMessage(JSONObject obj) {
      synchronized (queue) {
        queue.add(obj);
        queue.notify();
      }
    }
  }

  public static void asrResult(String result, WatsonAppletImpl applet) {
    synchronized (StandAloneShell.class) {
      if (watsonApplet == applet)
        sendAsrResult(watsonAppletID, result);
    }
  }

  private static AudioPlayerOwner playerOwner = new AudioPlayerOwner();

  private static class AudioPlayerOwner implements AudioPlayer2Impl.PlayerOwner {
    // Callback from audio playback to indicate playback failure.
    public void playbackFailed(AudioPlayer2Impl player, String closure) {
      synchronized (StandAloneShell.class) {
        if (audioPlayer2 == player)
          sendPlaybackWhat("Ended", audioPlayer2ID, closure);
      }
    }
    // Callback from audio playback to indicate audio playback has started.
    public void playbackBegan(AudioPlayer2Impl player, String closure) {
      synchronized (StandAloneShell.class) {
        if (audioPlayer2 == player)
          sendPlaybackWhat("Began", audioPlayer2ID, closure);
      }
    }
    // Callback from audio playback to indicate audio playback has ended.
    public void playbackEnded(AudioPlayer2Impl player, String closure) {
      synchronized (StandAloneShell.class) {
        if (audioPlayer2 == player)
          sendPlaybackWhat("Ended", audioPlayer2ID, closure);
      }
    }
    // Called from AudioPlayer2Impl to report a bookmark it encountered
    // during playback.
    public void bookmark(AudioPlayer2Impl player, final String text, final String closure) {
      synchronized (StandAloneShell.class) {
        if (audioPlayer2 == player)
          sendBookmark(audioPlayer2ID, text, closure);
      }
    }

    // The following are required by the interface, but we don't
    // need them.
    public String getBaseURL() {
      return null;
    }
    public String getJSESSIONID() {
      return null;
    }
  }

  private static WatsonAppletOwner watsonAppletOwner = new WatsonAppletOwner();

  private static class WatsonAppletOwner implements WatsonAppletImpl.ImplOwner {
    // These are required by the interface. The null mixer makes SharedAudioCapture record
    // from the default input device, at the rate WatsonAppletImpl asks for.
    public String userAgent() {return null;}
    public void displayVolume(float volume) {}
    public boolean sendRawMatroska() {return false;}
    public Object getMixer() {return null;}
    public int getSampleRate() {return 0;}

    public void asrResult(WatsonAppletImpl impl, String result, String session, boolean async) {
      StandAloneShell.asrResult(result, impl);
    }
  }
}
