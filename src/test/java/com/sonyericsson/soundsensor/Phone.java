package com.sonyericsson.soundsensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts SoundSensor in MicroEmulator's headless phone, as the desktop runs it,
 * and reads its canvas.
 */
final class Phone {
    static final String DEFAULT = "org/microemu/device/default/device.xml";
    static final String QVGA = "qvga/device.xml";

    final MIDlet midlet;
    final DisplayAccess display;
    final Displayable canvas;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        this.canvas = display.getCurrent();
    }

    /**
     * Starts the MIDlet with the stand-in microphone playing a file.
     *
     * @param device MicroEmulator's device descriptor, a class-path resource.
     * @param sound the file the microphone records, or null for silence.
     * @return the started phone.
     */
    static Phone start(String device, File sound) throws Exception {
        System.setProperty("capture.file", sound == null ? "" : sound.getPath());
        Headless.main(new String[] {"--device", device, "--appclasspath", "target/classes",
                SoundSensor.class.getName()});
        // Compares class names rather than classes, because the MIDlet is loaded from
        // target/classes through the app class path.
        await(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals(SoundSensor.class.getName())
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // The canvas sets thread only once it has begun recording; tests read it right after
        // start.
        await(() -> phone.field("thread") != null);
        return phone;
    }

    /**
     * Writes a sine tone, starting at the given phase, as the microphone's PCM.
     */
    static File tone(int hertz, double phase, int amplitude, int millis) throws IOException {
        File file = File.createTempFile("tone", ".raw");
        file.deleteOnExit();
        byte[] pcm = new byte[millis * 16];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Amplitude must stay within 32767 to fit 16 bits; the low byte is written first, as
            // little-endian PCM requires.
            int sample = (int) Math.round(amplitude * Math.sin(2 * Math.PI * hertz * i / 8000 + phase));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file;
    }

    /**
     * Waits up to five seconds for a condition, and fails if it never holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries at 10 ms each is about five seconds, plus the time the condition takes.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in 5 s");
    }

    /**
     * Reads a field of the canvas.
     */
    Object field(String name) {
        try {
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of needing a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The levels of the ten bars.
     */
    int[] levels() {
        // This is the canvas's own array, so writing to it, as tests do with Arrays.fill, changes
        // the live levels.
        return (int[]) field("levels");
    }

    /**
     * The command of type EXIT that the phone shows for the current screen.
     */
    Command exitCommand() {
        for (Enumeration<?> e = display.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command command = ((CommandUI) e.nextElement()).getCommand();
            if (command.getCommandType() == Command.EXIT) {
                return command;
            }
        }
        // With no EXIT command this gives null, and exit() then passes null on.
        return null;
    }

    /**
     * Presses Exit, as the soft key does.
     */
    void exit() {
        display.commandAction(exitCommand(), canvas);
    }
}
