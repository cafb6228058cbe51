/*
 * Creates the spectrum canvas on the first startApp and passes later lifecycle calls to it:
 * restarts and resumes call its resume, pauses call its pause once until resumed, and destroy
 * calls its shutdown.
 */
package com.sonyericsson.soundsensor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet.
 */
public class SoundSensor extends MIDlet {
    private SpectrumCanvas canvas = null;
    private Display display;

    private boolean started = false;
    private boolean paused = false;

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.shutdown();
        }
    }

    protected void pauseApp() {
        if (!paused) {
            paused = true;
            if (canvas != null) {
                canvas.pause();
            }
        }
    }

    protected final void resumeApp() {
        paused = false;
        if (canvas != null) {
            canvas.resume();
        }
    }

    protected void startApp() {
        // startApp runs again after each pause, so the canvas is built only once and later calls
        // go through resumeApp.
        if (!started) {
            canvas = new SpectrumCanvas(this);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            started = true;
        } else {
            resumeApp();
        }
    }
}
