import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that owns the single game canvas; the canvas is built in the constructor,
 * before any startApp call, and is reachable statically through canvas.
 */
public class Nom1 extends MIDlet {

    public static GameCanvas canvas;
    private Display display;
    public boolean firstStart;

    public Nom1() {
        firstStart = true;
        canvas = new GameCanvas(this);
    }

    public final void startApp() {
        System.out.println(" start app ===========");

        // The platform calls startApp again on every resume from pause; the firstStart flag keeps
        // the display setup and canvas.start() to the first call only.
        if (firstStart) {
            firstStart = false;
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            canvas.start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Clearing canvas.running before notifyDestroyed lets the game loop end on its own; any
     * exception from the platform call is swallowed.
     */
    public final void exitApp() {
        try {
            canvas.running = false;
            notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
