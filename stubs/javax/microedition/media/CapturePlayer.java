/*
 * Stand-in for a phone's microphone, which MicroEmulator lacks. It records what a
 * microphone would: 16-bit little-endian mono PCM at 8 kHz, 1600 bytes every 100 ms,
 * taken as they are from the file that the system property capture.file names,
 * or silence when none is named. At the file's end it writes no more. A named file
 * that can't be read is a microphone that can't be opened.
 */
package javax.microedition.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

/**
 * Audio capture player and its record control.
 */
final class CapturePlayer implements Player, RecordControl, Runnable {
    private static final int BLOCK_BYTES = 1600;
    private static final long BLOCK_MILLIS = 100;

    private int state = UNREALIZED;
    private OutputStream stream;
    private Thread thread;

    /**
     * Opens the microphone.
     *
     * @throws MediaException if the file named by capture.file can't be read.
     */
    public void realize() throws MediaException {
        String file = System.getProperty("capture.file");
        if (file != null && file.length() > 0 && !new File(file).canRead()) {
            throw new MediaException("Cannot open the microphone: " + file);
        }
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
    }

    /**
     * Stops the recording thread.
     */
    public synchronized void close() {
        // Calls on a closed player don't throw IllegalStateException here, unlike JSR-135.
        state = CLOSED;
        thread = null;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are ignored, so no PlayerListener events are ever sent, unlike JSR-135.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("RecordControl") ? this : null;
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    /**
     * Starts the thread that writes the captured sound into the record stream.
     */
    public synchronized void startRecord() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Writes a block of sound every 100 ms until closed or the file ends.
     */
    public void run() {
        String file = System.getProperty("capture.file");
        byte[] block = new byte[BLOCK_BYTES];
        InputStream in = null;
        try {
            if (file != null && file.length() > 0) {
                in = new FileInputStream(file);
            }
            while (isRecording()) {
                int length = BLOCK_BYTES;
                if (in != null) {
                    length = in.read(block);
                    if (length <= 0) {
                        break;
                    }
                }
                stream.write(block, 0, length);
                Thread.sleep(BLOCK_MILLIS);
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized boolean isRecording() {
        return thread == Thread.currentThread();
    }
}
