/*
 * Stand-in for MicroEmulator 2.0.4's JSR-135 Manager, whose createPlayer(String)
 * returns null: this one hands out the stand-in microphone, CapturePlayer.
 * It must come before MicroEmulator's jar on the class path.
 */
package javax.microedition.media;

import java.io.IOException;

/**
 * Creates players for media locators.
 */
public final class Manager {
    /**
     * Creates a player for a locator; only audio capture is served.
     *
     * @param locator the locator, such as "capture://audio?encoding=pcm".
     * @return the capture player.
     * @throws IOException never here.
     * @throws MediaException if the locator is not audio capture.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator gives MediaException here; JSR-135 throws IllegalArgumentException.
        if (locator != null && locator.startsWith("capture://audio")) {
            return new CapturePlayer();
        }
        throw new MediaException("Cannot create a player for " + locator);
    }
}
