import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and runs the game loop on its own thread.
 */
public class GMIDlet extends MIDlet implements Runnable {

    /** Milliseconds a frame should take. */
    private static final int FRAME_TIME = 50;

    public static GMIDlet instance;
    public static final Runtime runtime = Runtime.getRuntime();

    /** Set while the phone hides the game. */
    public static boolean paused;

    /** Milliseconds the last frame took. */
    public static int frameDelay;

    private MainCanvas canvas;
    private volatile boolean running;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        } else {
            // back from the background
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();

            try {
                canvas.resumeIfNeeded();
                canvas.tick(now);
            } catch (Exception e) {
                e.printStackTrace();
            }

            frameDelay = (int) (System.currentTimeMillis() - now);

            try {
                Thread.sleep(Math.max(1, FRAME_TIME - frameDelay));
            } catch (InterruptedException e) {
                // go on
            }
        }
    }

    /**
     * Reads a short count, then that many strings.
     */
    public static String[] readStrings(DataInputStream in) {
        String[] strings = new String[0];

        try {
            strings = new String[in.readShort()];

            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
        } catch (IOException e) {
            // a short file: what was read stays
        }

        return strings;
    }
}
