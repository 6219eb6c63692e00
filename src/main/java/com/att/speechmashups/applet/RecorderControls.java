/*
 * A panel that draws a microphone icon beside a smoothed volume gauge, and lets the user pick the
 * recording input from a popup menu opened by clicking the icon. Inputs come from two sources: the
 * applet's "streamers" parameter, and system mixers that have a data target line, one entry for
 * each supported sample rate, named "Name @ rate Hz". init picks the starting input from
 * parameters, a cookie or the first listed input, and must run before getMixer or getSampleRate. A
 * menu choice resolves the name back to a Mixer or a streamer token, stores it in the cookie and
 * calls applet.updateMixerAndSampleRate.
 */
package com.att.speechmashups.applet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class RecorderControls extends JPanel implements MouseListener, ActionListener {
    private static final long serialVersionUID = 0l;

    private static Image micImage;
    static {
        URL micUrl = RecorderControls.class.getResource("mic.gif");
        micImage = new ImageIcon(micUrl).getImage();
    }

    private String cookieName;
    private RecorderApplet applet;
    /**
     * Either a javax.sound Mixer, a full streamer token string whose name ends at its first '|',
     * or null when nothing could be resolved.
     */
    private Object mixer;
    /**
     * Parsed from the "@ x Hz" suffix of the chosen name; 0 for streamers, whose names have no
     * '@'.
     */
    private int sampleRate;
    /**
     * Smoothed level; values outside 0..1 are clamped only when painting.
     */
    private float volume = 0;
    
    public RecorderControls(RecorderApplet applet) {
        // Turns off Swing double buffering; paintComponent already draws into its own off-screen
        // image.
        super(false);

        this.applet = applet;
        addMouseListener(this);
    }
    
    public void init() {
        mixer = null;

        // Get an appvar cookie indicating the mixer we were using last time.
        String cookieSuffix = applet.getParameter("cookieSuffix");
        cookieName = "smmAudioRecMixer";
        if (cookieSuffix != null && cookieSuffix.length() > 0)
            cookieName = cookieName + "." + cookieSuffix;

        // The cookie holds a menu name, such as "Mic @ 16000 Hz", so it is resolved the same way
        // as a menu choice.
        String selectedMixer = AppletUtil.getCookie(applet, cookieName);
        
        // Determine the default sample rate.
        int defaultSampleRate;
        try {
            // A missing parameter makes parseInt throw NumberFormatException, so an absent value
            // falls back to the default.
            defaultSampleRate = Integer.parseInt(applet.getParameter("defaultSampleRate"));
        } catch (NumberFormatException e) {
            defaultSampleRate = 0;
        }
        
        // Determine if user has forced a particular mixer to be selected.
        int forceInput;
        try {
            forceInput = Integer.parseInt(applet.getParameter("forceInput"));
        } catch (NumberFormatException e) {
            forceInput = -1;
        }
        
        // Use either the cookie mixer or the forced input, if either is available (forced takes priority)
        if (selectedMixer == null)
            selectedMixer = "";
        if (forceInput != -1) {
            String[] mixerNames = getInputMixers();
            // An out-of-range index is ignored, and the cookie value is kept.
            if (forceInput >= 0 && forceInput < mixerNames.length)
                selectedMixer = mixerNames[forceInput];
        }

        // Use selected mixer if there is one.
        if (!selectedMixer.equals("")) {
            // A name that no longer matches any streamer or mixer leaves mixer null, which leads
            // to the default choice below.
            mixer = getMixerByName(selectedMixer);
            sampleRate = getMixerSampleRate(selectedMixer);
        }

        // If no mixer selected yet, take the first input mixer, preferring the variant of it that matches
        // defaultSampleRate exactly, and otherwise the "@ x Hz" variant that comes closest to it.
        if (mixer == null) {
            System.err.println("default mixer scenario...");

            String[] mixerNames = getInputMixers();
            selectedMixer = (mixerNames.length > 0) ? mixerNames[0] : "";
            if (!selectedMixer.equals("")) {
                System.err.println("selected default mixer " + selectedMixer);
                // Only variants of the first listed mixer are compared. With a default of 16000
                // and variants at 8000 and 22050, the errors are 8000 and 6050, so 22050 wins; an
                // exact match ends the search at once.
                int bestSampleError = Integer.MAX_VALUE;
                int bestSampleRate = 0;
                // Streamer names and a zero default skip the rate search, and the first entry is
                // used as it is.
                if (defaultSampleRate != 0 && selectedMixer.contains("@")) {
                    System.err.println("mixer name contains @ sign; default sample rate = " + defaultSampleRate);
                    String name = selectedMixer.substring(0, selectedMixer.indexOf("@")).trim();
                    for (String n : mixerNames) {
                        if (n.startsWith(name + " @")) {
                            int rate = getMixerSampleRate(n);
                            if (rate == defaultSampleRate) {
                                bestSampleRate = rate;
                                break;
                            }
                            int error = rate - defaultSampleRate;
                            if (error < 0)
                                error = -error;
                            if (error < bestSampleError) {
                                bestSampleRate = rate;
                                bestSampleError = error;
                            }
                        }
                    }
                    if (bestSampleRate != 0) {
                        System.err.println("picked best sample rate: " + bestSampleRate);
                        // Rebuilt in the same "name @ rate Hz" form as getInputMixers, so
                        // getMixerSampleRate can parse it.
                        selectedMixer = name + " @ " + bestSampleRate + " Hz";
                    }
                }
                mixer = getMixerByName(selectedMixer);
                sampleRate = getMixerSampleRate(selectedMixer);
            }
        }

        // Clears the name so that the cookie does not record an input that could not be resolved.
        if (mixer == null)
            selectedMixer = "";

        // Cookie lifetime of about 100 years.
        AppletUtil.setCookie(applet, cookieName, selectedMixer, 3155760000000L, null, null, false);
    }
    
    public Object getMixer() {
        return mixer;
    }
    
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Draws into a BufferedImage first and copies it to the screen in one call.
     */
    public void paintComponent(Graphics screen) {
        int w = getWidth();
        int h = getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.getGraphics();
        
        // Draw background and microphone.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(micImage, 0, 0, null);
        
        // Draw border with space for volume gauge, in this panel's own coordinates
        Rectangle r = new Rectangle(w, h);
        Insets i = getInsets();
        r.x += i.left;
        r.y += i.top;
        r.width -= i.left + i.right + 1;
        r.height -= i.top + i.bottom + 1;
        // Reserves 11 pixels on the left for the microphone, then a 2-pixel margin on every side
        // for the double border drawn at the end.
        r.x += 11;
        r.width -= 11;
        r.x += 2;
        r.y += 2;
        r.width -= 4;
        r.height -= 4;
        float v = volume < 0 ? 0 : (volume > 1) ? 1 : volume;
        
        // Green fills up to 75% of the width and red fills the rest of the level. For a width of
        // 100 and v = 0.9, green is 75, red is 15 and 10 stays background.
        int gw = (int)(r.width * v);
        int rw;
        int maxgw = (int)(r.width * 0.75);
        if (gw <= maxgw) {
            rw = 0;
        } else {
            rw = gw - maxgw;
            gw = maxgw;
        }
        
        // Draw gauge
        g.setColor(Color.GREEN);
        g.fillRect(r.x, r.y, gw, r.height);
        g.setColor(Color.RED);
        g.fillRect(r.x + gw, r.y, rw, r.height);
        g.setColor(this.getBackground());
        g.fillRect(r.x + gw + rw, r.y, r.width - rw - gw, r.height);
        // Two nested outlines, in the background colour and then in black, surround the gauge
        // inside the margin reserved above.
        g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
        g.setColor(Color.BLACK);
        g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);

        screen.drawImage(bi, 0, 0, null);
    }

    public void displayVolume(float v) {
        if (volume == v)
            return;

        // Keeps 90% of the old level and adds 10% of the new one, so a jump from 0 to 1 shows
        // first as 0.1. Repeated calls then approach the target over several repaints.
        volume = (9 * volume + v) / 10;
        // The repaint is queued on the Swing event thread, because the level may be reported from
        // another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                RecorderControls.this.repaint();
            }
        });
    }

    public void mouseClicked(MouseEvent e) {
        // Display a menu if the microphone is clicked
        int x = e.getX();
        int y = e.getY();
        // Only clicks within the image's area at the top-left corner open the menu.
        if (x < micImage.getWidth(null) && y < micImage.getHeight(null)) {
            selectInput(x, y);
        }
    }

    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    
    private void selectInput(int x, int y) {
        String[] mixerNames = getInputMixers();

        // Get the current mixer
		String mixerName;
		if (mixer == null) {
			mixerName = "";
		} else if (mixer instanceof Mixer) {
			mixerName = ((Mixer)mixer).getMixerInfo().getName().trim() + " @ " + sampleRate + " Hz";
		} else {
			String m = (String)mixer;
			int pipe = m.indexOf('|');
			mixerName = m.substring(0, pipe);
		}

		// Build a menu with all the available mixers.  Check the current default mixer and sample rate.
        JPopupMenu menu = new JPopupMenu("Input Source");
        for (String name : mixerNames) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);
            item.addActionListener(this);
            if (name.equals(mixerName)) {
                item.setState(true);
            }
            menu.add(item);
        }
        menu.addSeparator();
        // Cancel has no listener, so choosing it just closes the menu.
        menu.add(new JMenuItem("Cancel"));
        
        menu.show(this, x, y);
    }

    public void actionPerformed(ActionEvent e) {
        JMenuItem item = (JMenuItem)e.getSource();
        String newMixerName = item.getText();
        if (newMixerName == null)
            return;

        // Here a Mixer's name is compared without its rate suffix, so any system-mixer item, which
        // carries "@ x Hz", is handled as a switch, even the current one; only picking the current
        // streamer does nothing.
        String mixerName;
        if (mixer == null) {
            mixerName = "";
        } else if (mixer instanceof Mixer) {
            mixerName = ((Mixer)mixer).getMixerInfo().getName().trim();
        } else {
            String m = (String)mixer;
            int pipe = m.indexOf('|');
            mixerName = m.substring(0, pipe);
        }

        if (!newMixerName.equals(mixerName)) {
			// User selected something different, so switch to it.
			Object newMixer = getMixerByName(newMixerName);
			System.err.println("Selecting a new mixer/sampleRate; newMixerName = \""+newMixerName+"\"; newMixer = "
			        + (newMixer instanceof Mixer ? ((Mixer)newMixer).getMixerInfo().toString() : String.valueOf(newMixer)));
			// A name that no longer resolves leaves the mixer, rate and cookie unchanged.
			if (newMixer != null) {
			    mixer = newMixer;
			    sampleRate = getMixerSampleRate(newMixerName);
				AppletUtil.setCookie(applet, cookieName, newMixerName, 3155760000000L, null, null, false);
				
				// Called only after mixer and sampleRate are updated, so the applet reads the new
				// values.
				applet.updateMixerAndSampleRate();
			}
        }
    }
    
    /**
     * Streamer entries come first, in parameter order, followed by the system mixers in
     * AudioSystem order; init's forceInput indexes into this list.
     */
    private String[] getInputMixers()
    {
        String sampleRates = applet.getParameter("sampleRates");
        List<Integer> desiredSampleRates = new ArrayList<Integer>();
        if (sampleRates != null) {
            // Commas and spaces both separate rates, and tokens that are not numbers are dropped.
            StringTokenizer tok = new StringTokenizer(sampleRates, ", ");
            while (tok.hasMoreTokens()) {
                try {
                    desiredSampleRates.add(Integer.parseInt(tok.nextToken()));
                } catch (NumberFormatException e) {
                }
            }
        } else {
            desiredSampleRates.add(8000);
            desiredSampleRates.add(11025);
            desiredSampleRates.add(16000);
            desiredSampleRates.add(22050);
            desiredSampleRates.add(44100);
            desiredSampleRates.add(48000);
        }

        List<String> mixerNameList = new ArrayList<String>();

        // For each streamer defined in the "streamers" parameter, add an entry named after that streamer.
        String streamers = applet.getParameter("streamers");
        if (streamers != null) {
            StringTokenizer tok = new StringTokenizer(streamers, ",");
            while (tok.hasMoreTokens()) {
                String t = tok.nextToken();
                int pipe = t.indexOf('|');
                mixerNameList.add(t.substring(0, pipe));
            }
        }

        // For each Mixer on this system that has a target data line, add an entry
        // for every desired sample rate that line supports.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            for (Line.Info lineInfo : mixer.getTargetLineInfo()) {
                // Each rate is tested as 16-bit mono signed big-endian audio against the mixer's
                // first data line.
                if (lineInfo instanceof DataLine.Info) {
                    String mixerName = info.getName().trim();
                    for (int sr : desiredSampleRates) {
                        AudioFormat format = new AudioFormat(sr, 16, 1, true, true);
                        if (((DataLine.Info)lineInfo).isFormatSupported(format)) {
                            mixerNameList.add(mixerName + " @ " + sr + " Hz");
                        }
                    }
                    // Only the first data-line target of each mixer is used, so a mixer never
                    // lists the same rate twice.
                    break;
                }
            }
        }

        return mixerNameList.toArray(new String[0]);
    }
    
    /**
     * Streamers are searched before system mixers, so a streamer wins over a mixer with the same
     * name; for a streamer the whole token is returned.
     */
    private Object getMixerByName(String name)
    {
        // Strip any "@ x Hz" sample rate suffix from the name.
        if (name.contains("@")) {
            name = name.substring(0, name.indexOf("@")).trim();
        }

        // Look through defined streamers for this mixer name.
        String streamers = applet.getParameter("streamers");
        if (streamers != null) {
            StringTokenizer tok = new StringTokenizer(streamers, ",");
            while (tok.hasMoreTokens()) {
                String t = tok.nextToken();
                int pipe = t.indexOf('|');
                if (t.substring(0, pipe).equals(name)) {
					return t;
                }
            }
        }

        // Look through the available Mixers on the system for this mixer name.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (name.equals(info.getName().trim())) {
                return AudioSystem.getMixer(info);
            }
        }

        // Not found.
        return null;
    }

    /**
     * Parses the text after '@', without a trailing "Hz", so "Mic @ 16000 Hz" gives 16000; a
     * missing '@' or text that is not a number gives 0.
     */
    private int getMixerSampleRate(String name)
    {
        if (!name.contains("@"))
            return 0;
        name = name.substring(name.indexOf("@") + 1);
        if (name.endsWith("Hz"))
            name = name.substring(0, name.length()-2);
        name = name.trim();
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
