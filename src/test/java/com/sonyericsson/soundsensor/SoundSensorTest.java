package com.sonyericsson.soundsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * SoundSensor run in MicroEmulator's headless phone.
 */
public class SoundSensorTest {
    /**
     * Holds the last phone a test started so that the teardown can exit it.
     */
    private Phone phone;

    @After
    public void exit() throws Exception {
        // Clears the locale and flip properties here so that a value set by one test does not
        // carry into the next phone's start.
        MIDletSystemProperties.clearProperty("microedition.locale");
        System.clearProperty("com.sonyericsson.flipopen");
        // Exits only if this MIDlet is still the current one; tests that already pressed Exit
        // leave another MIDlet current, and this check skips them.
        if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.exit();
        }
    }

    @Test
    public void launchShowsSmallLayoutBelow240AndLargeAt240() throws Exception {
        phone = Phone.start(Phone.DEFAULT, null);
        assertSame(phone.canvas, phone.display.getCurrent());
        // The default device yields a 176-pixel-wide background, while the QVGA descriptor below
        // yields 240, so both layouts are reached.
        assertEquals(176, ((Image) phone.field("background")).getWidth());
        assertEquals("Exit", phone.exitCommand().getLabel());
        phone.exit();

        phone = Phone.start(Phone.QVGA, null);
        assertEquals(240, ((Image) phone.field("background")).getWidth());
        assertEquals(107, ((Image) phone.field("screen")).getWidth());
    }

    @Test
    public void toneOf1000HzLiftsBar2ToTheTopWhateverItsPhase() throws Exception {
        for (double phase : new double[] {0, Math.PI / 2}) {
            // A 20000 ms tone is 20000 × 16 = 320000 bytes, or 160000 samples at 8 kHz. Phase 0
            // gives a sine and π/2 a cosine, and both must lift bar 2 to 12.
            phone = Phone.start(Phone.DEFAULT, Phone.tone(1000, phase, 20000, 20000));
            Phone.await(() -> phone.levels()[2] == 12);
            assertArrayEquals(new int[] {0, 0, 12, 0, 0, 0, 0, 0, 0, 0}, phone.levels());
            phone.exit();
        }
    }

    @Test
    public void microphoneThatFailsToOpenLeavesTheCanvasRunning() throws Exception {
        phone = Phone.start(Phone.DEFAULT, new File("no-such-sound.raw"));
        Thread thread = (Thread) phone.field("thread");
        // Gives the failed microphone open 300 ms to end the canvas thread; it must still be
        // alive.
        Thread.sleep(300);
        assertTrue(thread.isAlive());
    }

    @Test
    public void firstRecordedBlockIsDiscarded() throws Exception {
        // 100 ms is 1600 bytes, exactly one CapturePlayer block, after which the file ends and
        // nothing more is written; if that first block is dropped, levels stay all zero.
        phone = Phone.start(Phone.DEFAULT, Phone.tone(1000, 0, 20000, 100));
        Thread.sleep(500);
        assertArrayEquals(new int[10], phone.levels());
    }

    @Test
    public void loudToneAloneInBar0IsCroppedToLevel3() throws Exception {
        phone = Phone.start(Phone.DEFAULT, Phone.tone(250, 0, 20000, 20000));
        Phone.await(() -> phone.levels()[0] != 0);
        assertArrayEquals(new int[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0}, phone.levels());
    }

    @Test
    public void recorderRestartsAfterASecondWithoutDataAndPlaysTheFileAgain() throws Exception {
        phone = Phone.start(Phone.DEFAULT, Phone.tone(1000, 0, 20000, 500));
        Phone.await(() -> phone.levels()[2] == 12);
        Object player = phone.field("player");
        Phone.await(() -> phone.field("player") != player);
        // levels() returns the canvas's own array, so zeroing it here means a later 12 can only
        // come from the replayed file.
        Arrays.fill(phone.levels(), 0);
        Phone.await(() -> phone.levels()[2] == 12);
    }

    @Test
    public void exitDestroysTheMidletAndClosesTheRecorder() throws Exception {
        phone = Phone.start(Phone.DEFAULT, null);
        Player player = (Player) phone.field("player");
        Thread thread = (Thread) phone.field("thread");
        phone.exit();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(Player.CLOSED, player.getState());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void anotherScreenOrThePlatformPausesAndShowingOrStartingResumes() throws Exception {
        phone = Phone.start(Phone.DEFAULT, Phone.tone(1000, 0, 20000, 20000));
        phone.display.setCurrent(new Form("Call"));
        Phone.await(() -> phone.field("player") == null);
        Arrays.fill(phone.levels(), 0);
        // The locale changes while the canvas is hidden; the following 300 ms sleep then checks
        // that no levels rise during the pause.
        MIDletSystemProperties.setProperty("microedition.locale", "de-DE");
        Thread.sleep(300);
        assertArrayEquals(new int[10], phone.levels());

        phone.display.setCurrent(phone.canvas);
        Phone.await(() -> phone.levels()[2] == 12);
        assertEquals("Beenden", phone.exitCommand().getLabel());

        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        Phone.await(() -> phone.field("player") == null);
        access.startApp();
        Phone.await(() -> phone.field("player") != null);
    }

    @Test
    public void exitLabelFollowsThePhonesLocale() throws Exception {
        // de-AT is expected to match German and fi-FI to fall back to English; c[0] is the
        // assertion message, naming the failing locale.
        String[][] cases = {{"zh-TW", "結束"}, {"de-AT", "Beenden"}, {"fi-FI", "Exit"}};
        for (String[] c : cases) {
            MIDletSystemProperties.setProperty("microedition.locale", c[0]);
            phone = Phone.start(Phone.DEFAULT, null);
            assertEquals(c[0], c[1], phone.exitCommand().getLabel());
            phone.exit();
        }
    }

    @Test
    public void closedFlipStopsRecordingUntilOpened() throws Exception {
        // The flip is open at start so recording begins, then closed; the 600 ms sleep checks the
        // player stays null while it is shut.
        System.setProperty("com.sonyericsson.flipopen", "1");
        phone = Phone.start(Phone.DEFAULT, Phone.tone(1000, 0, 20000, 20000));
        System.setProperty("com.sonyericsson.flipopen", "0");
        Phone.await(() -> phone.field("player") == null);
        Thread.sleep(600);
        assertNull(phone.field("player"));

        System.setProperty("com.sonyericsson.flipopen", "1");
        Phone.await(() -> phone.field("player") != null);
        Arrays.fill(phone.levels(), 0);
        Phone.await(() -> phone.levels()[2] == 12);
    }
}
