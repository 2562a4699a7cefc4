import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * tiny.png and tiny.dat hold a font of two glyphs: 'a', a red block 3 wide, and 'b', 4 wide; both
 * 4 high, with a space of 2 and a spacing of 1.
 */
public class BitmapFontTest {

    @BeforeClass
    public static void installPhone() throws Exception {
        Phone.install();
    }

    /**
     * With null pages the glyphs keep the red of tiny.png.
     */
    static BitmapFont tinyFont(byte[][] pages) {
        BitmapFont font = new BitmapFont(pages);
        font.loadFont("/tiny.png", "/tiny.dat");
        return font;
    }

    // Row 1 of the text drawn on 20 white pixels: '#' where it is drawn in colour, '.' elsewhere.
    static String row(BitmapFont font, String text, int x, int anchor, int colour) {
        // A new mutable image is all white, so only glyph pixels match a non-white colour.
        Image image = Image.createImage(20, 4);
        font.drawText(image.getGraphics(), text, x, 0, anchor | Graphics.TOP);
        StringBuffer row = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            // Row 1 lies inside both 4-high glyphs.
            row.append(Phone.pixel(image, i, 1) == colour ? '#' : '.');
        }
        return row.toString();
    }

    @Test
    public void loadsTheFontThenMeasuresAndDrawsText() {
        BitmapFont font = tinyFont(null);
        assertEquals(4, font.getLineHeight());
        // 3 + 1 spacing + 4 = 8: spacing comes between glyphs, not after the last.
        assertEquals(8, font.getStringWidth("ab"));
        // 3 + 1 + 2 for the space + 1 + 4 = 11.
        assertEquals(11, font.getStringWidth("a b"));
        // 'x' is outside the charset: it counts 0, and only its spacing is added
        assertEquals(0, font.getCharWidth('x'));
        assertEquals(9, font.getStringWidth("axb"));

        assertEquals("..###.####..........", row(font, "ab", 2, Graphics.LEFT, 0xFF0000));
        // HCENTER at 10 with a width of 8 starts the text at 6.
        assertEquals("......###.####......", row(font, "ab", 10, Graphics.HCENTER, 0xFF0000));
        // RIGHT at 18 ends the text at 17, so it starts at 10.
        assertEquals("..........###.####..", row(font, "ab", 18, Graphics.RIGHT, 0xFF0000));
    }

    @Test
    public void colourPagesRecolourTheGlyphs() {
        // page 1: the palette bytes, transparent black and blue, and the PLTE CRC
        byte[] blue = {0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 0};
        CRC32 crc = new CRC32();
        crc.update(new byte[] {'P', 'L', 'T', 'E'});
        // The CRC covers the type and the six colour bytes; its four bytes follow them big-endian.
        crc.update(blue, 0, 6);
        for (int i = 0; i < 4; i++) {
            blue[6 + i] = (byte) (crc.getValue() >> (24 - 8 * i));
        }
        // Page 0 is null, so mode 0 keeps the glyphs' own red.
        BitmapFont font = tinyFont(new byte[][] {null, blue});

        font.setColorMode(1);
        assertEquals("..###.####..........", row(font, "ab", 2, Graphics.LEFT, 0x0000FF));
        // a mode past the page count falls back to page 0
        font.setColorMode(2);
        assertEquals("..###.####..........", row(font, "ab", 2, Graphics.LEFT, 0xFF0000));
    }

    @Test
    public void withoutLoadFontTheSystemFontDrawsInTheModesColour() {
        // Three pages and no loadFont: the system font draws, in one colour per mode.
        BitmapFont font = new BitmapFont(new byte[3][]);
        int[] colours = {0xFFFFFF, 0x000000, 0x777777};
        for (int mode = 0; mode < 3; mode++) {
            font.setColorMode(mode);
            Image image = Image.createImage(40, 20);
            Graphics g = image.getGraphics();
            // The background matches none of the mode colours, so any match is text.
            g.setColor(0x123456);
            g.fillRect(0, 0, 40, 20);
            font.drawText(g, "WM", 0, 0, Graphics.LEFT | Graphics.TOP);
            boolean drawn = false;
            for (int i = 0; i < 40 * 20; i++) {
                drawn |= Phone.pixel(image, i % 40, i / 40) == colours[mode];
            }
            assertTrue("mode " + mode, drawn);
        }
    }

    @Test
    public void wrapLinesBreaksAtSpacesAndBarsAndFillsPages() {
        BitmapFont font = tinyFont(null);
        // "ab ab" is 20 wide: the next word does not fit
        assertArrayEquals(new String[][] {{"ab ab", "ab"}}, font.wrapLines("ab ab ab", 20, 100));
        // pages of 8 / 4 = 2 lines; '\266' closes a page, the rest forms the last
        assertArrayEquals(new String[][] {{"ab", "ab"}, {"ab"}, {"ab"}}, font.wrapLines("ab|ab|ab\266ab", 100, 8));
    }
}
