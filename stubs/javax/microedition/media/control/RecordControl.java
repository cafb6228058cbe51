/*
 * Stand-in for JSR-135's RecordControl, which MicroEmulator 2.0.4 lacks.
 * Only the members that SoundSensor calls.
 */
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Records what a player captures into a stream.
 */
public interface RecordControl extends Control {
    /**
     * Sets the stream that the recorded data is written to.
     *
     * @param stream the output stream.
     */
    void setRecordStream(OutputStream stream);

    /**
     * Starts recording.
     */
    void startRecord();
}
