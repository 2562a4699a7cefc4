/*
 * Writes sprite resources with SpriteBuilder, loads them through SpriteLoader and checks what
 * comes back: counts, animation parts, hit boxes and frame offsets, images decoded through
 * Phone.rows, and pixels painted into white off-screen images. The cases cover a packed .pzx with
 * mirrored cells, split files of shared-palette images loaded fully and lazily, sheet cells cut
 * from one image, palette variants from a .mpl file, and a flag mix that yields no images.
 * SpriteLoader keeps static state, so each test sets what it needs right before loading or
 * painting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteLoaderTest {

    // 2 x 2 indexed images: magenta (transparent) and red; green and blue, opaque
    static final byte[] IMAGE0 = SpriteBuilder.indexed(new int[] {0, 1}, new int[] {0}, 2, 2, 0, 1, 1, 1);
    /**
     * The single alpha makes entry 0, green, opaque, and entry 1 has none, so pixels 0 1 1 0 read
     * gb/bg.
     */
    static final byte[] IMAGE1 = SpriteBuilder.indexed(new int[] {2, 3}, new int[] {255}, 2, 2, 0, 1, 1, 0);
    static final byte[][] NO_ANIMATIONS = new byte[0][];
    /**
     * The least a frame-format-1 sprite needs: one frame, no boxes, one cell of image 0 at 0, 0.
     */
    static final byte[][] ONE_FRAME = {SpriteBuilder.frame(SpriteBuilder.boxes(), SpriteBuilder.cell(0, 0, 0))};

    @BeforeClass
    public static void installPhone() throws Exception {
        Phone.install();
        // ResourceUtil reads through GameCanvas.host, which the MIDlet sets
        new Nom1();
    }

    static Image white(int width, int height) {
        // A new mutable image starts white; setGraphics points the painting methods that take no
        // Graphics, such as paintSprite, at it.
        Image image = Image.createImage(width, height);
        SpriteLoader.setGraphics(image.getGraphics());
        return image;
    }

    @Test
    public void loadsAPackedIndexedSpriteAndPaintsIt() throws Exception {
        SpriteBuilder.packed("/packed.pzx",
                new byte[][] {SpriteBuilder.animation(SpriteBuilder.part(1, 2, -3, 7), SpriteBuilder.part(0, 0, 4, 1))},
                1, new byte[][] {
                    SpriteBuilder.frame(SpriteBuilder.boxes(1, 2, 3, 4), SpriteBuilder.cell(1, -1, -2)),
                    SpriteBuilder.frame(SpriteBuilder.boxes(), SpriteBuilder.cell(0, 0, -5), SpriteBuilder.cell(1, 0, 3)),
                    // one extra byte below 5: the cell shows image 0 mirrored; 5 marks no mirror
                    SpriteBuilder.frame(SpriteBuilder.boxes(), SpriteBuilder.cell(0, 0, 0, 3), SpriteBuilder.cell(1, 0, 0, 5))},
                SpriteBuilder.images(0, IMAGE0, IMAGE1));
        SpriteData sprite = SpriteLoader.loadSprite("/packed.pzx");

        assertEquals(1, sprite.animationCount);
        assertEquals(3, sprite.frameCount);
        assertEquals(2, sprite.imageCount);
        // Entry 0 of IMAGE0 has alpha 0, so magenta is transparent and pixels 0 1 1 1 read .r/rr.
        assertEquals(".r/rr", Phone.rows(sprite.images[0]));
        assertEquals("gb/bg", Phone.rows(sprite.images[1]));
        // the mirrored copy in the extra slot
        assertEquals(3, sprite.images.length);
        // The cell marked with 3 now points at slot 2, the mirrored copy: .r turned left to right
        // is r., and rr stays; the cell marked 5 keeps image 1.
        assertEquals(2, sprite.frames[2].cellIds[0]);
        assertEquals("r./rr", Phone.rows(sprite.images[2]));
        assertEquals(1, sprite.frames[2].cellIds[1]);

        assertArrayEquals(new short[] {1, 0}, sprite.animations[0].indices);
        assertArrayEquals(new byte[] {2, 0}, sprite.animations[0].flags);
        assertArrayEquals(new short[] {-3, 4}, sprite.animations[0].offsets);
        assertArrayEquals(new short[] {7, 1}, sprite.animations[0].weights);

        // Frame 0's box (1, 2, 3, 4) gives the hit values, its one cell (1, -1, -2) the offsets,
        // and image 1 the 2 x 2 size.
        assertEquals(1, SpriteLoader.getHitX(sprite, 0));
        assertEquals(2, SpriteLoader.getHitY(sprite, 0));
        assertEquals(3, SpriteLoader.getHitWidth(sprite, 0));
        assertEquals(4, SpriteLoader.getHitHeight(sprite, 0));
        assertEquals(-1, SpriteLoader.getFrameOffsetX(sprite, 0));
        assertEquals(-2, SpriteLoader.getFrameOffsetY(sprite, 0));
        assertEquals(2, SpriteLoader.getFrameWidth(sprite, 0));
        assertEquals(2, SpriteLoader.getFrameHeight(sprite, 0));
        // frame 1 spans -5 to 5
        assertEquals(10, SpriteLoader.getSpriteHeight(sprite, 1));

        // paintSprite places the image by the frame's offset; paintAligned draws at the anchor
        Image screen = white(5, 4);
        // Drawn at 3, 3 plus the offset -1, -2, image 1 lands on columns 2 to 3 and rows 1 to 2.
        SpriteLoader.paintSprite(sprite, 3, 3, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals("wwwww/wwgbw/wwbgw/wwwww", Phone.rows(screen));
        screen = white(5, 4);
        // At 1, 1 with the same frame the image starts at 1, 1, the cell offset left out.
        SpriteLoader.paintAligned(screen.getGraphics(), sprite, 1, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals("wwwww/wgbww/wbgww/wwwww", Phone.rows(screen));
    }

    @Test
    public void loadsSplitFilesWithSharedPaletteImagesAndLazily() throws Exception {
        // format 0: one position (1, -2, 3, -4) and one key (5, 6, -7, 8)
        SpriteBuilder.split("/split",
                new byte[][] {SpriteBuilder.animation(SpriteBuilder.part(0, 0, 0, 1))},
                0, new byte[][] {SpriteBuilder.frame(SpriteBuilder.of(0x11, 1, -2, 3, -4, 5, 6, -7, 8), SpriteBuilder.cell(1, 2, 3))},
                SpriteBuilder.images(0x10, SpriteBuilder.image(2, 1, 1, 3), SpriteBuilder.image(2, 1, 0, 4)));
        // The .spr holds only a marker that is not PZX, so the animations, frames and images come
        // from the .pza, .pzf and .pzd beside it.
        SpriteData sprite = SpriteLoader.loadSprite("/split.spr");

        assertEquals(2, sprite.imageCount);
        // Shared-palette images keep indices into the shared palette: 1 3 is red and blue, and 0 4
        // transparent magenta and white.
        assertEquals("rb", Phone.rows(sprite.images[0]));
        assertEquals(".w", Phone.rows(sprite.images[1]));
        FrameBuffer frame = sprite.frames[0];
        assertEquals(1, frame.cellIds[0]);
        assertEquals(2, frame.offsetsX[0]);
        assertEquals(3, frame.offsetsY[0]);
        // The eight head values after the first byte come back in order as the position and key
        // fields.
        assertArrayEquals(new int[] {1, -2, 3, -4, 5, 6, -7, 8}, new int[] {frame.posX[0], frame.posY[0], frame.posZ[0], frame.timings[0],
            frame.keyX[0], frame.keyY[0], frame.keyZ[0], frame.keyTimes[0]});

        // a lazy load gives the animations and the frames, and leaves the images unloaded
        SpriteData lazy = SpriteLoader.loadSpriteFromFile("/split.spr", true, false);
        // The animations and frames match the full load above, but no images are decoded.
        assertEquals(0, lazy.imageCount);
        assertNull(lazy.images);
        assertEquals(1, lazy.animations[0].weights[0]);
        assertEquals(1, lazy.frames[0].cellIds[0]);
        assertEquals(5, lazy.frames[0].keyX[0]);
    }

    @Test
    public void drawsSheetCellsThroughDrawClipImage() throws Exception {
        // a 4 x 2 image, "rrgg/rrbb": cell 0 is its left half, cell 1 its right half; then the
        // image for orientation 6, turned a quarter to the left
        byte[] sheet = new SpriteBuilder().bytes(4).le(2).bytes(2, 0).bytes(SpriteBuilder.SHARED_PLTE).bytes(SpriteBuilder.SHARED_TRNS)
                .le32(0).le32(0).bytes(SpriteBuilder.image(4, 2, 1, 1, 2, 2, 1, 1, 3, 3))
                .le32(0).bytes(SpriteBuilder.image(2, 4, 2, 3, 2, 3, 1, 1, 1, 1))
                .bytes(0).le(0).le(0).le(2).le(2).bytes(0).le(2).le(0).le(2).le(2).toBytes();
        // after an indexed sprite, whose load leaves the flag of indexed images set
        SpriteBuilder.packed("/indexed.pzx", NO_ANIMATIONS, 1, ONE_FRAME, SpriteBuilder.images(0, IMAGE0));
        // Loaded only for what it leaves in SpriteLoader's static state, the flag the comment
        // above names; the sheet below must still decode after it.
        SpriteLoader.loadSprite("/indexed.pzx");
        SpriteBuilder.packed("/sheet.pzx", NO_ANIMATIONS, 1,
                new byte[][] {SpriteBuilder.frame(SpriteBuilder.boxes(), SpriteBuilder.cell(1, 1, 1))}, start -> sheet);
        SpriteData sprite = SpriteLoader.loadSprite("/sheet.pzx");

        assertEquals("rrgg/rrbb", Phone.rows(sprite.images[0]));
        assertEquals(2, SpriteLoader.getFrameWidth(sprite, 0));
        Image screen = white(5, 3);
        // Only cell 1, the sheet's right half gg/bb, is cut out and drawn, at column 2 and row 1.
        SpriteLoader.paintFrame(screen.getGraphics(), sprite, 1, 0, 0, 0);
        assertEquals("wwwww/wwggw/wwbbw", Phone.rows(screen));
        screen = white(5, 3);
        // paintAligned puts the same cell at the anchor point 0, 0.
        SpriteLoader.paintAligned(screen.getGraphics(), sprite, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals("ggwww/bbwww/wwwww", Phone.rows(screen));
        assertEquals("gb/gb/rr/rr", Phone.rows(sprite.images[1]));
        screen = white(5, 3);
        // With orientation 6 the 2 x 2 region drawn comes from the turned image, giving gb/gb.
        SpriteLoader.paintAligned(screen.getGraphics(), sprite, 0, 0, 0, 6, Graphics.TOP | Graphics.LEFT);
        assertEquals("gbwww/gbwww/wwwww", Phone.rows(screen));
    }

    @Test
    public void appliesAPaletteVariantInEachMode() throws Exception {
        SpriteBuilder.packed("/variant.pzx", NO_ANIMATIONS, 1, ONE_FRAME, SpriteBuilder.images(0, IMAGE0));
        // variant 1 of 2 turns image 0's red yellow
        int redCrc = SpriteBuilder.crc("PLTE", SpriteBuilder.rgb(0xFF00FF, 0xFF0000));
        int yellowCrc = SpriteBuilder.crc("PLTE", SpriteBuilder.rgb(0xFF00FF, 0xFFFF00));
        // Three .mpl layouts, each naming image 0's palette by the CRC of magenta and red, the
        // PLTE CRC that IMAGE0's record carries, and giving the yellow variant with its own CRC;
        // the message reports each file's first byte.
        byte[][] mappings = {
            new SpriteBuilder().bytes(1).le(1).le(0).le32(9).bytes(2)
                .bytes(2).bytes(SpriteBuilder.rgb(0xFF00FF, 0xFF0000)).be32(redCrc)
                .bytes(2).bytes(SpriteBuilder.rgb(0xFF00FF, 0xFFFF00)).be32(yellowCrc).toBytes(),
            new SpriteBuilder().bytes(17).le(1).le(0).le32(9).bytes(2)
                .bytes(1, 1, 0xFF, 0, 0).be32(redCrc)
                .bytes(1, 1, 0xFF, 0xFF, 0).be32(yellowCrc).toBytes(),
            new SpriteBuilder().bytes(33).bytes(2).le32(10).le32(21)
                .bytes(0).bytes(SpriteBuilder.rgb(0xFF00FF, 0xFF0000)).be32(redCrc)
                .bytes(0).bytes(SpriteBuilder.rgb(0xFF00FF, 0xFFFF00)).be32(yellowCrc).toBytes()};
        for (int mode = 0; mode < mappings.length; mode++) {
            // Each pass overwrites the mapping file before reloading the same .pzx, so each load
            // sees one layout.
            SpriteBuilder.write("/variant.mpl", mappings[mode]);
            SpriteLoader.paletteVariant = 1;
            assertEquals("mode " + mappings[mode][0], ".y/yy", Phone.rows(SpriteLoader.loadSprite("/variant.pzx").images[0]));
        }
    }

    @Test
    public void paletteAndAlphaFlagsTogetherGiveNoImages() throws Exception {
        SpriteBuilder.packed("/alpha.pzx", NO_ANIMATIONS, 1, ONE_FRAME, SpriteBuilder.images(0x40, IMAGE0));
        // Block flags 0x40 over an indexed image: the load still returns a sprite, with images
        // null.
        assertNull(SpriteLoader.loadSprite("/alpha.pzx").images);
    }
}
