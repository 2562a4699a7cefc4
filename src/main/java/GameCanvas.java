import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's only screen: a wave scrolling under the text from the settings, steered with UP and
 * DOWN. The game loop runs on its own thread until running is cleared.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Static: the canvas built last replaces it, and commandAction exits through it.
     */
    public static Nom1 host;
    public static int canvasWidth;
    public static Graphics graphics;
    public static Image waveImage;
    public SpriteData waveSprite;
    public boolean running;
    ScrollWave wave;
    SoundPlayer music;
    BitmapFont font;
    String[] textLines;
    private static final int FRAME_MILLIS = 100;
    // How far one UP or DOWN press moves the wave; more than 5, so that the head follows it.
    private static final int STEP = 20;

    /**
     * Loads the wave, the settings and the text here, before startApp shows the canvas, so that
     * the first paint finds them.
     */
    public GameCanvas(Nom1 midlet) {
        host = midlet;
        // Read once; paint and the text wrap use this copy, so a later size change is not
        // followed.
        canvasWidth = getWidth();
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);

        // On an IOException the fields after the failing load stay null and only a line is
        // printed.
        try {
            waveImage = Image.createImage("/column.png");
            waveSprite = SpriteLoader.loadSprite("/wave.pzx");
            wave = new ScrollWave(this);
            // Current and target both start at mid-height, so the first UP or DOWN steps the
            // target from the middle.
            wave.setCurrent(getHeight() / 2);
            wave.setTargetImmediate(getHeight() / 2);

            IniReader settings = new IniReader("/settings.ini");
            music = new SoundPlayer();
            music.setSources(settings.getSection("sound"));

            // The [text] lines are joined with '|', which wrapLines takes as a line break.
            String[] lines = settings.getSection("text");
            // getSection gives null for a missing section; the NullPointerException that follows
            // here is not caught below.
            StringBuffer text = new StringBuffer(lines[0]);
            for (int i = 1; i < lines.length; i++) {
                text.append('|').append(lines[i]);
            }
            font = new BitmapFont();
            font.loadFont("/font.png", "/font.dat");
            // A page holds as many lines as fit in half the canvas height; only the first page is
            // kept.
            textLines = font.wrapLines(text.toString(), canvasWidth, getHeight() / 2)[0];
        } catch (IOException e) {
            System.out.println("fail to load e:" + e);
        }
    }

    /**
     * Starts the music and the game loop.
     */
    public final void start() {
        music.playOnce(0);
        // Set before the thread starts, or run could read false and end at once.
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            wave.update();
            repaint();
            try {
                // 100 ms a frame: ten updates a second, so 100 pixels of scroll at 10 a frame.
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
            }
        }

        // Reached only after running is cleared and the last sleep ends, so the music stops up to
        // 100 ms after exit.
        music.stopDefaultSlot();
    }

    protected final void paint(Graphics g) {
        graphics = g;
        SpriteLoader.setGraphics(g);
        GraphicsUtil.fillBackground(g, getWidth(), getHeight());
        // The head sits at the horizontal centre.
        wave.draw(canvasWidth / 2);
        for (int i = 0; i < textLines.length; i++) {
            // Lines stack from y 0, one line height apart, each centred on the canvas.
            font.drawText(g, textLines[i], canvasWidth / 2, i * font.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void drawWave(SpriteData sprite, int x, int y, int frame) {
        SpriteLoader.paintSprite(sprite, x, y, frame, Graphics.LEFT | Graphics.TOP);
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP) {
            // The target stays within 0 and getHeight(); both limits can be reached.
            wave.setTarget(Math.max(0, wave.target - STEP));
        } else if (action == DOWN) {
            wave.setTarget(Math.min(getHeight(), wave.target + STEP));
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Exit is the only command added, so any command exits.
        host.exitApp();
    }
}
