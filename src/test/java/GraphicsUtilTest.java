/*
 * Checks GraphicsUtil's helpers on an off-screen image: each must paint the expected pixels and
 * leave the caller's colour set on the Graphics, and drawClipImage must show only a window of its
 * source, placed by the anchor, while leaving the clip as it found it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsUtilTest {

    @BeforeClass
    public static void installPhone() throws Exception {
        Phone.install();
    }

    @Test
    public void helpersPaintAndGiveTheCallersColourBack() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // The caller's colour, which every helper below must leave set when it returns.
        g.setColor(0x123456);

        GraphicsUtil.fillRectColor(g, 0, 0, 20, 20, 0x000000);
        assertEquals(0x000000, Phone.pixel(image, 19, 19));
        assertEquals(0x123456, g.getColor());

        // exactly 5 x 4
        GraphicsUtil.drawFrame(g, 2, 2, 5, 4, 0xFF0000);
        // The far corner is at 2 + 5 - 1 and 2 + 4 - 1, that is 6, 5; one pixel further right or
        // down stays black.
        assertEquals(0xFF0000, Phone.pixel(image, 2, 2));
        assertEquals(0xFF0000, Phone.pixel(image, 6, 5));
        assertEquals(0x000000, Phone.pixel(image, 7, 5));
        assertEquals(0x000000, Phone.pixel(image, 6, 6));
        assertEquals(0x123456, g.getColor());

        // -1 and -2 draw white
        GraphicsUtil.drawLineColor(g, 10, 10, 15, 10, -1);
        assertEquals(0xFFFFFF, Phone.pixel(image, 12, 10));
        GraphicsUtil.fillRectColor(g, 0, 15, 3, 3, -2);
        assertEquals(0xFFFFFF, Phone.pixel(image, 1, 16));
        assertEquals(0x123456, g.getColor());

        GraphicsUtil.fillBackground(g, 20, 20);
        assertEquals(0xFFFFFF, Phone.pixel(image, 4, 4));
        assertEquals(0x123456, g.getColor());
    }

    @Test
    public void drawClipImageShowsOnlyTheWindowForEachAnchor() {
        // each source pixel's colour is its position
        int[] rgb = new int[64];
        for (int i = 0; i < 64; i++) {
            // Red holds the column and green the row, with blue at 0x80, so a drawn pixel names
            // its source pixel and never equals the white background.
            rgb[i] = 0xFF000000 | (i % 8) << 16 | (i / 8) << 8 | 0x80;
        }
        Image source = Image.createRGBImage(rgb, 8, 8, false);
        // anchor, and how far it moves a 4 x 3 window left and up
        int[][] anchors = {{0, 0, 0}, {3, 2, 1}, {17, 2, 0}, {24, 4, 0}, {33, 2, 3}, {6, 0, 1}};
        for (int a = 0; a < anchors.length; a++) {
            Image image = Image.createImage(20, 20);
            Graphics g = image.getGraphics();
            // A clip smaller than the image, which drawClipImage must put back exactly.
            g.setClip(1, 2, 17, 16);
            GraphicsUtil.drawClipImage(g, source, 10, 10, 4, 3, 2, 5, anchors[a][0]);
            assertEquals(1, g.getClipX());
            assertEquals(2, g.getClipY());
            assertEquals(17, g.getClipWidth());
            assertEquals(16, g.getClipHeight());

            int left = 10 - anchors[a][1];
            int top = 10 - anchors[a][2];
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    boolean inside = x >= left && x < left + 4 && y >= top && y < top + 3;
                    // Inside the window a pixel shows source pixel (2 + x - left, 5 + y - top):
                    // for anchor 24, left is 6, so pixel 7, 10 expects source 3, 5.
                    int expected = inside ? (2 + x - left) << 16 | (5 + y - top) << 8 | 0x80 : 0xFFFFFF;
                    assertEquals("anchor " + anchors[a][0] + " at " + x + "," + y, expected, Phone.pixel(image, x, y));
                }
            }
        }
    }
}
