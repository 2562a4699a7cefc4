/*
 * Runs the game on the headless phone and checks it through pixels and fields: a started MIDlet
 * must run its loop and music and paint the wave, the head and the text; exit must stop both; key
 * presses move the wave's target, which the head then follows; and the columns must scroll and
 * wrap as one chain. Each test builds a Nom1 and reads its canvas from the static Nom1.canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    @BeforeClass
    public static void installPhone() throws Exception {
        Phone.install();
    }

    /**
     * Calls the protected paint straight into an off-screen image of the canvas's size, so one
     * frame can be read back with Phone.pixel without a display.
     */
    static Image paint(GameCanvas canvas) {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        return screen;
    }

    @Test
    public void startsAndPaintsTheWaveTheHeadAndTheText() throws Exception {
        Nom1 midlet = new Nom1();
        midlet.startApp();
        GameCanvas canvas = Nom1.canvas;
        assertTrue(canvas.running);
        assertEquals(Player.STARTED, canvas.music.getDefaultState());

        Image screen = paint(canvas);
        // The constructor puts the wave's surface at half the canvas height, so the samples below
        // are taken relative to it; 20 pixels above it only the white background remains.
        int middle = canvas.getHeight() / 2;
        // the wave column 20 pixels under its surface, and the head sitting on it
        assertEquals(0x1E6EC8, Phone.pixel(screen, 3, middle + 20));
        assertEquals(0xFF8C00, Phone.pixel(screen, GameCanvas.canvasWidth / 2, middle - 10));
        assertEquals(0xFFFFFF, Phone.pixel(screen, 3, middle - 20));
        boolean textDrawn = false;
        for (int x = 0; x < GameCanvas.canvasWidth; x++) {
            // Text lines are drawn from y 0, one line height apart, so a row halfway down the
            // first line crosses its glyphs if any text was drawn.
            textDrawn |= Phone.pixel(screen, x, canvas.font.getLineHeight() / 2) == 0x14143C;
        }
        assertTrue(textDrawn);

        // the loop updates the wave
        int frame = canvas.wave.frame;
        // The loop updates once per 100 ms frame, so 500 ms leaves room for several updates.
        Thread.sleep(500);
        assertTrue(canvas.wave.frame > frame);

        // a resumed startApp does not start the canvas again
        canvas.running = false;
        midlet.startApp();
        assertFalse(canvas.running);
    }

    @Test
    public void exitEndsTheLoopAndTheMusic() throws Exception {
        Nom1 midlet = new Nom1();
        midlet.startApp();
        GameCanvas canvas = Nom1.canvas;
        midlet.exitApp();
        assertFalse(canvas.running);
        // The loop thread stops the music only after it leaves its loop, so this waits up to 50
        // times 20 ms; once the state is 0 the loop is over, and the frame count must then stay
        // still.
        for (int i = 0; i < 50 && canvas.music.getDefaultState() != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, canvas.music.getDefaultState());
        int frame = canvas.wave.frame;
        Thread.sleep(300);
        assertEquals(frame, canvas.wave.frame);
    }

    @Test
    public void downMovesTheWaveAndTheHeadFollows() {
        // Built without startApp, so no loop thread runs and each update below happens only when
        // the test calls it.
        new Nom1();
        GameCanvas canvas = Nom1.canvas;
        int target = canvas.getHeight() / 2 + 20;
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(target, canvas.wave.target);

        canvas.wave.update();
        // the head moves a quarter of the way a frame and shows its moving frame, 11
        assertEquals(target - 15, canvas.wave.head.top);
        assertEquals(0xC80000, Phone.pixel(paint(canvas), GameCanvas.canvasWidth / 2, canvas.wave.head.top - 11));
        for (int i = 0; i < 3; i++) {
            canvas.wave.update();
        }
        assertEquals(target, canvas.wave.head.top);
        assertEquals(target, canvas.wave.columns[0].top);

        // the target stays on the canvas
        for (int i = 0; i < 20; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }
        // Twenty more presses would pass the bottom, but keyPressed clamps the target to the
        // canvas height.
        assertEquals(canvas.getHeight(), canvas.wave.target);
    }

    @Test
    public void columnsScrollTenPixelsAFrameAndWrapBehindTheirNeighbour() {
        GameCanvas.canvasWidth = 176;
        ScrollWave wave = new ScrollWave(null);
        wave.update();
        assertEquals(166, wave.columns[0].left);
        assertEquals(166 - 26, wave.columns[1].left);
        // the leftmost column went behind column 0
        assertEquals(166 + 26, wave.columns[wave.columnCount - 1].left);

        for (int frame = 0; frame < 40; frame++) {
            wave.update();
            for (int i = 0; i < wave.columnCount; i++) {
                int left = wave.columns[i].left;
                int neighbour = wave.columns[(i + 1) % wave.columnCount].left;
                // Either column i sits 26 pixels right of column i + 1, or it is the leftmost and
                // its neighbour, the one that wrapped last, is the rightmost; so the columns form
                // one chain 26 apart with a single break, all right of wrapX.
                assertTrue(left == neighbour + 26 || left == neighbour - 26 * (wave.columnCount - 1));
                assertTrue(left > wave.wrapX);
            }
        }
    }
}
