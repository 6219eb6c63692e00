package com.att.speechmashups.applet;

import javax.swing.JApplet;

/**
 * Host for RecorderControls, which calls back when the input changes.
 */
public abstract class RecorderApplet extends JApplet {
    private static final long serialVersionUID = 0;

    /**
     * Called from RecorderControls after it has changed the Mixer or the SampleRate.
     */
    public abstract void updateMixerAndSampleRate();
}
