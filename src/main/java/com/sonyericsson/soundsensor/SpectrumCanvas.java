/*
 * Records PCM audio from capture, turns each 512-sample block into ten spectrum levels with an
 * in-place radix-2 FFT, and draws them as masked bars between background images. The constructor
 * picks a small or large layout by screen width, loads images and draws the first frame. resume
 * starts the worker thread, whose run loop pulls bytes from the RecordControl stream, calls
 * processSamples and drawBars, and paces frames. pause, unpause and shutdown share the paused and
 * quit flags with run under the canvas monitor, and notify wakes the waiting worker. The FFT keeps
 * its working values in fields, so processSamples must not run on two threads at once.
 */
package com.sonyericsson.soundsensor;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Canvas that records audio and shows its spectrum as bars.
 */
public final class SpectrumCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Layout values for placing content on the canvas.
     */
    private static int graphLeft = 83, graphTop = 84;
    /**
     * The first pair is the origin of the screen area and padX, padY offset the graph image and
     * bars inside it. All four are static and the constructor lowers them on screens narrower than
     * 240 pixels, so the change holds for the whole class.
     */
    private static int padX = 9, padY = 6;
    /**
     * Each row is {x offset from the graph image's left edge, width} for one of the ten bars.
     */
    private static int[][] barSpans = {{0, 10}, {10, 10}, {19, 10}, {28, 10},
            {37, 9}, {46, 9}, {55, 8}, {63, 9}, {72, 8}, {80, 9}};
    /**
     * One row per bar with 13 heights, indexed by 12 minus the bar's level. A black rectangle of
     * that height is drawn from the top of the graph image to hide what lies above the level, so
     * level 12 gives height 0 and the whole bar shows, while level 0 gives the tallest mask, 75
     * for the first bar here.
     */
    private static int[][] barHeights = {{0, 8, 15, 21, 27, 33, 39, 45, 51, 57, 63, 69, 75},
            {0, 8, 14, 20, 26, 32, 38, 44, 50, 56, 63, 68, 74},
            {0, 8, 14, 20, 26, 32, 38, 44, 50, 56, 62, 67, 73},
            {0, 7, 13, 19, 25, 31, 37, 43, 49, 55, 61, 66, 72},
            {0, 7, 13, 19, 25, 31, 36, 42, 48, 54, 60, 65, 71},
            {0, 7, 13, 18, 24, 30, 36, 41, 47, 53, 59, 64, 70},
            {0, 6, 12, 18, 23, 29, 35, 41, 46, 52, 58, 64, 69},
            {0, 6, 12, 17, 23, 28, 35, 40, 46, 52, 57, 63, 68},
            {0, 5, 11, 17, 23, 28, 34, 39, 45, 51, 56, 62, 67},
            {0, 5, 11, 16, 22, 28, 33, 39, 44, 50, 56, 61, 66}};

    private SoundSensor midlet;

    /**
     * Parallel to exitLabels: detectLocale sets localeIndex to an entry here and the same index
     * picks the Exit label, so both arrays must keep the same length and order.
     */
    private static String[] locales = {"en-UK", "de-DE", "es-ES", "fr-FR", "it-IT", "zh-ZS", "zh-ZH", "zh-ZT", "zh-CN", "zh-HK",
            "zh-TW"};
    private static String[] exitLabels = {"Exit", "Beenden", "Salir", "Quitter", "Esci", "退出", "結束", "結束", "退出", "結束", "結束"};
    private int localeIndex = 0;
    private String locale = locales[localeIndex];

    private boolean quit = false;
    private boolean paused = false;
    private boolean hasFlip = false;
    /**
     * First character of the flip property; run treats '0' as closed and stops recording until it
     * changes.
     */
    private char flipState = '1';
    private Thread thread;
    private Graphics graphics;
    private int width;
    private long frameInterval = 80; // 12.5 fps
    private long sleepTime;

    private Command exitCommand;
    private Command blankCommand;

    private long frameStart;


    /**
     * pcmLength and readPos track the last batch copied from recordBuffer; each processSamples
     * call consumes 1024 bytes from readPos, and run calls it only when more than 1024 bytes
     * remain.
     */
    private int pcmLength = 0;
    private int readPos = 0;    // current index into pcmData
    private byte[] pcmData = null;
    /**
     * Column 0 holds the real part and column 1 the imaginary part; after the transform, column 1
     * of bins 0 to 229 is overwritten with the magnitude.
     */
    private float[][] fftBuffer; // [fftSize][2]

    /**
     * maxLevel / levelDivisor caps a band at 259999 / 20000 = 12 in integer division, the last
     * index of a barHeights row.
     */
    private int maxLevel = 259999;
    private int levelDivisor = 20000;
    private int sample;


    private Image background;
    private Image screen;
    private Image graph;

    // Audio capture.
    private Player player = null;
    private RecordControl recordControl;
    private ByteArrayOutputStream recordBuffer;
    /**
     * Set on each recorder start so that run drops the first buffered block once.
     */
    private boolean discardFirstBlock = false;

    /**
     * Level of each of the ten bars, 0 to 12, written by processSamples and read by drawBars.
     */
    private int levels[] = new int[10];
    private boolean needsRedraw = false;
    /**
     * Time the last block was analysed; -1 right after a recorder start, so the stall check in run
     * waits for the first data.
     */
    private long lastDataTime = -1;
    private boolean processing = true;

    // Working variables of the FFT, kept as fields.
    private int pairIndex;
    private int base;
    private int maskShift;
    private int step;
    private int index;
    private int reversed;
    private int reversedBits;
    private int mask;
    private int bit;
    private int limit;
    private int half;
    private int groups;
    private int masked;

    private float swapTmp[] = {0, 0};
    private float twiddle[] = {0, 0};
    private float product[] = {0, 0};
    private double angle;
    private float scratch;

    /**
     * Constructor that performs initialisation.
     *
     * @param midlet reference to the main midlet class.
     */
    public SpectrumCanvas(final SoundSensor midlet) {
        super(false);
        this.midlet = midlet;

        // Check flip property.
        if (System.getProperty("com.sonyericsson.flipopen") != null
                && !System.getProperty("com.sonyericsson.flipopen").equalsIgnoreCase("-1")) {
            hasFlip = true;
        }

        // Set low-res properties.
        width = getWidth();
        // Narrow screens overwrite the static layout tables entry by entry with small-layout
        // values; every bar's span and all 13 heights of each row are replaced, so the rows keep
        // 13 entries.
        if (width < 240) {
            graphLeft = 60;
            graphTop = 60;
            padX = 7;
            padY = 6;

            barSpans[0][0] = 0;
            barSpans[0][1] = 8;
            barSpans[1][0] = 8;
            barSpans[1][1] = 7;
            barSpans[2][0] = 15;
            barSpans[2][1] = 7;
            barSpans[3][0] = 22;
            barSpans[3][1] = 6;
            barSpans[4][0] = 28;
            barSpans[4][1] = 7;
            barSpans[5][0] = 35;
            barSpans[5][1] = 6;
            barSpans[6][0] = 41;
            barSpans[6][1] = 6;
            barSpans[7][0] = 47;
            barSpans[7][1] = 6;
            barSpans[8][0] = 53;
            barSpans[8][1] = 6;
            barSpans[9][0] = 59;
            barSpans[9][1] = 7;

            barHeights[0][0] = 0;
            barHeights[0][1] = 6;
            barHeights[0][2] = 11;
            barHeights[0][3] = 15;

            barHeights[0][4] = 20;
            barHeights[0][5] = 24;
            barHeights[0][6] = 29;
            barHeights[0][7] = 33;

            barHeights[0][8] = 38;
            barHeights[0][9] = 42;
            barHeights[0][10] = 47;
            barHeights[0][11] = 51;

            barHeights[0][12] = 55;

            barHeights[1][0] = 0;
            barHeights[1][1] = 6;
            barHeights[1][2] = 11;
            barHeights[1][3] = 15;

            barHeights[1][4] = 19;
            barHeights[1][5] = 24;
            barHeights[1][6] = 28;
            barHeights[1][7] = 33;

            barHeights[1][8] = 37;
            barHeights[1][9] = 42;
            barHeights[1][10] = 46;
            barHeights[1][11] = 50;

            barHeights[1][12] = 54;

            barHeights[2][0] = 0;
            barHeights[2][1] = 6;
            barHeights[2][2] = 10;
            barHeights[2][3] = 15;

            barHeights[2][4] = 19;
            barHeights[2][5] = 23;
            barHeights[2][6] = 28;
            barHeights[2][7] = 32;

            barHeights[2][8] = 36;
            barHeights[2][9] = 41;
            barHeights[2][10] = 45;
            barHeights[2][11] = 49;

            barHeights[2][12] = 54;

            barHeights[3][0] = 0;
            barHeights[3][1] = 6;
            barHeights[3][2] = 10;
            barHeights[3][3] = 14;

            barHeights[3][4] = 19;
            barHeights[3][5] = 23;
            barHeights[3][6] = 27;
            barHeights[3][7] = 32;

            barHeights[3][8] = 36;
            barHeights[3][9] = 40;
            barHeights[3][10] = 44;
            barHeights[3][11] = 49;

            barHeights[3][12] = 53;

            barHeights[4][0] = 0;
            barHeights[4][1] = 5;
            barHeights[4][2] = 10;
            barHeights[4][3] = 14;

            barHeights[4][4] = 18;
            barHeights[4][5] = 22;
            barHeights[4][6] = 27;
            barHeights[4][7] = 31;

            barHeights[4][8] = 35;
            barHeights[4][9] = 40;
            barHeights[4][10] = 44;
            barHeights[4][11] = 48;

            barHeights[4][12] = 52;

            barHeights[5][0] = 0;
            barHeights[5][1] = 5;
            barHeights[5][2] = 9;
            barHeights[5][3] = 14;

            barHeights[5][4] = 18;
            barHeights[5][5] = 22;
            barHeights[5][6] = 26;
            barHeights[5][7] = 30;

            barHeights[5][8] = 35;
            barHeights[5][9] = 39;
            barHeights[5][10] = 43;
            barHeights[5][11] = 47;

            barHeights[5][12] = 51;

            barHeights[6][0] = 0;
            barHeights[6][1] = 5;
            barHeights[6][2] = 9;
            barHeights[6][3] = 13;

            barHeights[6][4] = 17;
            barHeights[6][5] = 21;
            barHeights[6][6] = 26;
            barHeights[6][7] = 30;

            barHeights[6][8] = 34;
            barHeights[6][9] = 38;
            barHeights[6][10] = 43;
            barHeights[6][11] = 47;

            barHeights[6][12] = 51;

            barHeights[7][0] = 0;
            barHeights[7][1] = 4;
            barHeights[7][2] = 8;
            barHeights[7][3] = 13;

            barHeights[7][4] = 17;
            barHeights[7][5] = 21;
            barHeights[7][6] = 25;
            barHeights[7][7] = 29;

            barHeights[7][8] = 33;
            barHeights[7][9] = 38;
            barHeights[7][10] = 42;
            barHeights[7][11] = 46;

            barHeights[7][12] = 50;

            barHeights[8][0] = 0;
            barHeights[8][1] = 4;
            barHeights[8][2] = 8;
            barHeights[8][3] = 12;

            barHeights[8][4] = 17;
            barHeights[8][5] = 21;
            barHeights[8][6] = 25;
            barHeights[8][7] = 29;

            barHeights[8][8] = 33;
            barHeights[8][9] = 37;
            barHeights[8][10] = 41;
            barHeights[8][11] = 45;

            barHeights[8][12] = 49;

            barHeights[9][0] = 0;
            barHeights[9][1] = 4;
            barHeights[9][2] = 8;
            barHeights[9][3] = 12;

            barHeights[9][4] = 16;
            barHeights[9][5] = 20;
            barHeights[9][6] = 24;
            barHeights[9][7] = 28;

            barHeights[9][8] = 32;
            barHeights[9][9] = 37;
            barHeights[9][10] = 41;
            barHeights[9][11] = 45;

            barHeights[9][12] = 49;
        }
        // The colour stays black: drawBars relies on it both to clear the screen area and to draw
        // the bar masks.
        graphics = this.getGraphics();
        graphics.setColor(0x000000);

        // Detect device locale.
        detectLocale();

        // Draw command menu.
        exitCommand = new Command(exitLabels[localeIndex], Command.EXIT, 3);
        // commandAction reacts only to exitCommand, so choosing this empty command does nothing.
        blankCommand = new Command("", Command.ITEM, 1);

        this.addCommand(blankCommand);
        this.addCommand(exitCommand);
        this.setCommandListener(this);

        fftBuffer = null;
        fftBuffer = new float[512][2];

        try {
            // Small images go with the small layout tables; a load error is printed and
            // construction continues.
            if (width < 240) {
                background = Image.createImage("/bg_s.jpg");
                screen = Image.createImage("/screen_s.png");
                graph = Image.createImage("/graph_s.png");
            } else {
                background = Image.createImage("/bg.jpg");
                screen = Image.createImage("/screen.png");
                graph = Image.createImage("/graph.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.drawImage(background, 0, 0, 0);

        // Start recording, then stop it again.
        updateRecording(true, false);
        // This start and stop leave player null, so the first updateRecording(true, false) in run
        // creates a fresh recorder.
        updateRecording(false, false);

        // Draw initial screen.
        drawBars();
    }

    /**
     * Redraws the screen area into the off-screen buffer: clear it to black, draw the graph image,
     * mask each bar from the top with a black rectangle barHeights[i][12 - levels[i]] tall,
     * overlay the screen image and flush. Example: level 7 on bar 0 of the large layout masks
     * barHeights[0][5] = 33 pixels.
     */
    private void drawBars() {
        graphics.fillRect(graphLeft, graphTop, screen.getWidth(), screen.getHeight());

        graphics.drawImage(graph, graphLeft + padX, graphTop + padY, 0);

        // Paint the dynamically updated visualisation bars.
        for (int i = 0; i < 10; i++) {
            graphics.fillRect(graphLeft + padX + barSpans[i][0], graphTop + padY, barSpans[i][1],
                    barHeights[i][12 - levels[i]]);
        }

        // Draw screen image over visualisation bars.
        graphics.drawImage(screen, graphLeft, graphTop, 0);

        // Draw the buffer onto the canvas.
        this.flushGraphics();
    }


    /**
     * Turns the next 1024 bytes of pcmData from readPos into 512 samples, transforms them and
     * fills levels, setting needsRedraw for run. Callers must make sure more than 1024 bytes
     * remain after readPos.
     */
    private void processSamples() {
        needsRedraw = true;
        for (index = 0; index < 512; index++) {
            // Samples are little-endian signed 16-bit: the low byte is taken unsigned, then the
            // high byte adds its low seven bits shifted by 8 and subtracts 32768 when its sign bit
            // is set. Example: bytes 0x34, 0xFF give 52 + 32512 - 32768 = -204.
            fftBuffer[index][0] = pcmData[readPos++] & 0xFF;

            // Assemble 16-bit sample.
            sample = pcmData[readPos++];
            fftBuffer[index][0] += (sample & 0x7F) << 8;
            fftBuffer[index][0] -= ((sample & 0x80) == 0 ? 0 : 32768);

            // The input is real, so the imaginary part starts at zero.
            fftBuffer[index][1] = 0;
        }

        while (index < 512) {
            // Pad FFT buffer with zeros.
            fftBuffer[index][0] = 0f;
            fftBuffer[index][1] = 0f;
            index++;
        }

        // Prepare in-place iterative FFT.
        // The shift puts the top reversal mask on bit 8 of a 512-entry index.
        maskShift = 1;
        reversedBits = 1;
        // The loop halves 0x40000000 down to 512 in 21 steps, so reversedBits ends at 22 and
        // maskShift at 23.
        for (mask = 0x40000000; mask > 512; mask >>>= 1) {
            reversedBits++;
        }
        maskShift += reversedBits;
        for (index = 0; index < 512; index++) {
            reversed = index;
            reversedBits = 0;
            // mask starts at 0x80000000 >>> 23 = 256 and limit is 512, so bit runs 1, 2, ... 256
            // while mask runs from 256 down to 1, mirroring the nine index bits. Example: index 1
            // becomes 256 and index 6 becomes 192.
            for (mask = 0x80000000, mask >>>= maskShift, limit = (mask << 1), bit = 0x1; bit < limit; mask >>>= 1, bit <<= 1) {
                masked = reversed;
                masked &= mask;
                if (masked != 0) {
                    reversedBits |= bit;
                }
            }

            // Swap elements into bit-reversed order.
            reversed = reversedBits;
            // Swapping only when reversed > index exchanges each pair once; swapping again at the
            // partner index would undo it.
            if (reversed > index) {
                swapTmp[0] = fftBuffer[reversed][0];
                swapTmp[1] = fftBuffer[reversed][1];
                fftBuffer[reversed][0] = fftBuffer[index][0];
                fftBuffer[reversed][1] = fftBuffer[index][1];
                fftBuffer[index][0] = swapTmp[0];
                fftBuffer[index][1] = swapTmp[1];
            }
        }

        // Do FFT butterflies, i.e. perform the following computation:
        // X(k) = X(k) + E^(-j * ((2 * pi) / N) ) * X(k + t)
        for (step = 2; step <= 512; step += step) {
            half = step;
            half >>= 1;
            for (index = 0; index < half; index++) {
                // construct E^(-j * ((2 * pi) / N))
                // N = step
                angle = -2 * index;
                angle *= Math.PI;
                angle /= step;
                twiddle[0] = (float) Math.cos(angle);
                twiddle[1] = (float) Math.sin(angle);

                // There are 512 / step blocks; base takes the same offset in each block and
                // pairIndex lies half a step after it.
                groups = 512 / step;
                for (int j = 0; j < groups; ++j) {
                    base = ((j * step) + index);
                    pairIndex = step;
                    pairIndex >>= 1;
                    pairIndex += base;
                    // product = twiddle times x[pairIndex] as complex numbers: real = tr*pr -
                    // ti*pi, imaginary = tr*pi + ti*pr.
                    scratch = twiddle[1];
                    scratch *= fftBuffer[pairIndex][1];
                    product[0] = twiddle[0];
                    product[0] *= fftBuffer[pairIndex][0];
                    product[0] -= scratch;
                    scratch = twiddle[1];
                    scratch *= fftBuffer[pairIndex][0];
                    product[1] = twiddle[0];
                    product[1] *= fftBuffer[pairIndex][1];
                    product[1] += scratch;

                    // x[pairIndex] must take the old x[base] before x[base] is updated below,
                    // giving x[base] - product and x[base] + product.
                    fftBuffer[pairIndex][0] = fftBuffer[base][0];
                    fftBuffer[pairIndex][0] -= product[0];
                    fftBuffer[pairIndex][1] = fftBuffer[base][1];
                    fftBuffer[pairIndex][1] -= product[1];

                    fftBuffer[base][0] += product[0];
                    fftBuffer[base][1] += product[1];
                }
            }
        }

        // Set-up bars.
        int bandIndex = 0;
        for (int i = 0; i < 10; i++) {
            levels[i] = 0;
        }
        for (int i = 0; i < 256; ++i) {
            // At the first bin of each new band, before bandIndex moves on, the band just finished
            // is capped at maxLevel and divided down to 0..12; at bin 0 this only divides the
            // zeroed levels[0]. Band 9 is finished at bin 230, where the loop stops. Example: a
            // peak magnitude of 150000 becomes 7.
            if (i % 23 == 0) {
                levels[bandIndex] = Math.min(maxLevel, levels[bandIndex]);
                levels[bandIndex] /= levelDivisor;
                if (bandIndex == 9) {
                    break;
                }
            }
            bandIndex = i / 23;
            // The bin's magnitude goes into the imaginary slot, and each band keeps its largest
            // magnitude.
            fftBuffer[i][1] = (float) Math.sqrt(fftBuffer[i][0] * fftBuffer[i][0] + fftBuffer[i][1] * fftBuffer[i][1]);
            if (fftBuffer[i][1] > levels[bandIndex]) {
                levels[bandIndex] = (int) fftBuffer[i][1];
            }
        }

        // Do final cropping to remove stray bars.
        int highest = 0;
        // Loudest of bands 1 to 9, leaving out band 0, which is then capped by it. Example:
        // highest 1 and levels[0] 9 leave levels[0] at 3.
        for (int i = 1; i < 10; i++) {
            if (levels[i] > highest) {
                highest = levels[i];
            }
        }
        if (highest < 2) {
            levels[0] = Math.min(levels[0], 3);
        } else if (highest == 2) {
            levels[0] = Math.min(levels[0], 6);
        }
    }

    /**
     * Called when the user presses key commands.
     */
    public final void commandAction(final Command c, final Displayable d) {
        // Only exit is handled: destroyApp stops the worker, then notifyDestroyed ends the MIDlet.
        if (c == exitCommand) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Starts, stops or restarts audio recording.
     *
     * @param wantRecording determines if recording is desired.
     * @param forcedChange if true, method restarts the recorder if it is running.
     */
    private synchronized void updateRecording(boolean wantRecording, boolean forcedChange) {
        // Synchronized on the canvas, like pause and unpause. A forced change restarts only a
        // player that already exists; otherwise wantRecording alone picks start or stop.
        if (forcedChange) {
            if (player != null) {
                stopRecording();
                startRecording();
            }
        } else if (wantRecording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Creates and starts the audio recording player.
     */
    private void startRecording() {
        // Does nothing while a player exists. Resets lastDataTime to -1 and sets discardFirstBlock
        // for run; errors are printed, not thrown.
        try {
            lastDataTime = -1;
            if (player == null) {
                player = Manager.createPlayer("capture://audio?encoding=pcm");
                player.realize();
                recordControl = (RecordControl) player.getControl("RecordControl");
                player.start();
                recordBuffer = new ByteArrayOutputStream(16000);
                recordControl.setRecordStream(recordBuffer);
                recordControl.startRecord();
                discardFirstBlock = true;
                System.out.println("started");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops recording audio.
     */
    private void stopRecording() {
        // Nulling recordBuffer makes run skip data intake, and nulling player lets startRecording
        // build a new one.
        try {
            if (player != null) {
                player.close();
                player = null;
                recordControl = null;
                recordBuffer = null;
                System.out.println("stopped");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Capture, analysis and drawing loop.
     */
    public final void run() {
        // Starts recording, then runs one frame per pass until quit: pause and flip checks happen
        // under the monitor, then data intake, analysis and drawing outside it.
        updateRecording(true, false);
        while (!quit) {
            synchronized (this) {

                // Check if paused.
                if (paused) {
                    // Ensure recorder is paused.
                    updateRecording(false, false);
                    // wait releases the monitor so unpause can clear paused and notify; the loop
                    // checks paused again after any wakeup.
                    do {
                        try {
                            wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (paused);

                    // shutdown sets quit before unpausing, so a worker woken here leaves the loop
                    // without restarting the recorder.
                    if (quit) {
                        break;
                    }

                    // Restore recording if not quitting.
                    updateRecording(true, false);
                }

                // Check flip open property.
                if (hasFlip) {
                    flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
                    // A closed flip stops the recorder and reads the property every 500 ms until
                    // it changes, then restarts recording.
                    if (flipState == '0') {
                        updateRecording(false, false);
                        do {
                            try {
                                wait(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
                        } while (flipState == '0');
                        updateRecording(true, false);
                    }
                }
            }

            frameStart = System.currentTimeMillis();
            if (processing && recordBuffer != null) {
                // Discard the first recorded block.
                if (discardFirstBlock && recordBuffer.size() > 844) {
                    recordBuffer.reset();
                    discardFirstBlock = false;
                }
                // Take all buffered data once more than 1024 bytes are available.
                if (recordBuffer.size() > 1024) {
                    lastDataTime = System.currentTimeMillis();
                    pcmData = null;
                    pcmData = recordBuffer.toByteArray();
                    recordBuffer.reset();
                    pcmLength = pcmData.length;
                    readPos = 0;
                    processSamples();
                    System.gc();
                } else if (pcmLength - readPos > 1024) {
                    lastDataTime = System.currentTimeMillis();
                    processSamples();
                } else if (lastDataTime != -1 && player != null) {
                    if (System.currentTimeMillis() - lastDataTime > 1000) {
                        updateRecording(false, true);
                        lastDataTime = System.currentTimeMillis() + 1000;
                    }
                }

                // Redraw if has processed fresh data.
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBars();
                }
            }

            // Keep to the frame interval.
            sleepTime = (frameInterval + frameStart - System.currentTimeMillis());
            if (sleepTime > 0) {
                try {
                    if (sleepTime > 10 && (pcmLength - readPos < 1024)) {
                        Thread.sleep(10);
                    } else {
                        Thread.sleep(sleepTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A frame that overran the interval still sleeps 10 ms.
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Stop recorder.
        updateRecording(false, false);

        // Clear-up.
        thread = null;
        fftBuffer = null;
        return;
    }

    /**
     * Called through SoundSensor.resumeApp: the first call starts the worker at highest priority,
     * and later calls unpause it.
     */
    public final void resume() {
        // Create update thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            unpause();
        }
    }

    /**
     * Visibility changes go through the MIDlet so that its paused flag and the canvas stay in
     * step.
     */
    protected final void showNotify() {
        System.out.println("showNotify");
        midlet.resumeApp();
    }

    protected final void hideNotify() {
        System.out.println("hideNotify");
        midlet.pauseApp();
    }

    /**
     * Only sets the flag; run stops the recorder and waits at the start of its next pass.
     */
    public final synchronized void pause() {
        paused = true;
    }

    /**
     * Acts only when paused: re-reads the locale and replaces the exit command so its label
     * follows a language change, redraws the last levels and wakes run.
     */
    private synchronized void unpause() {
        if (paused) {
            detectLocale();
            removeCommand(exitCommand);
            exitCommand = null;
            exitCommand = new Command(exitLabels[localeIndex], Command.EXIT, 3);
            this.addCommand(exitCommand);

            paused = false;
            drawBars();
            notify();
        }
    }

    public final void shutdown() {
        quit = true;
        // Without unpause, a paused worker would stay in wait and never see quit.
        if (paused) {
            unpause();
        }
    }

    /**
     * First pass: an exact match, or a bare language code equal to an entry's first two letters,
     * so de picks de-DE. Second pass: the same first two letters, so fr-CA picks fr-FR and an
     * unlisted zh locale picks the first zh entry, index 5. Otherwise English, index 0.
     */
    private void detectLocale() {
        locale = System.getProperty("microedition.locale");
        for (int i = 0; i < locales.length; i++) {
            if (locale.equals(locales[i]) || locale.equals(locales[i].substring(0, 2))) {
                localeIndex = i;
                return;
            }
        }
        for (int i = 0; i < locales.length; i++) {
            if (locale.substring(0, 2).equals(locales[i].substring(0, 2))) {
                localeIndex = i;
                return;
            }
        }
        System.out.println("Platform locale " + locale
                + " not found in application defined locale list, will use English for labels");
        localeIndex = 0;
    }
}
