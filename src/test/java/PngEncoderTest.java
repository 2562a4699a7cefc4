/*
 * Checks PngEncoder on a 3 x 2 image with a two-entry palette: built images are decoded back
 * through Phone.rows, and the PNG bytes it leaves in its static buffer are mirrored again by
 * createMirrorImage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PngEncoderTest {

    // red and green, then the PLTE CRC
    static final byte[] PALETTE = new SpriteBuilder().bytes(SpriteBuilder.rgb(0xFF0000, 0x00FF00))
            .be32(SpriteBuilder.crc("PLTE", SpriteBuilder.rgb(0xFF0000, 0x00FF00))).toBytes();
    // 3 x 2, each row after its filter byte: 0 1 1, 1 0 0
    static final byte[] ROWS = {0, 0, 1, 1, 0, 1, 0, 0};

    @BeforeClass
    public static void installPhone() throws Exception {
        Phone.install();
    }

    @Test
    public void buildImageMakesAnIndexedPngAndMirrorsRowsInMode1() throws Exception {
        // entry 0 opaque, entry 1, at the transparent count, transparent
        assertEquals("r../.rr", Phone.rows(PngEncoder.buildImage(3, 2, 2, ROWS, PALETTE, 1, 0, 0, 0)));
        // Here entry 0 is transparent, and mode 1 reverses each row: 0 1 1 shows as g g . and 1 0
        // 0 as . . g.
        assertEquals("gg./..g", Phone.rows(PngEncoder.buildImage(3, 2, 2, ROWS, PALETTE, 0, 1, 0, 0)));
    }

    @Test
    public void createMirrorImageMirrorsAPngFromBuildImage() throws Exception {
        PngEncoder.buildImage(3, 2, 2, ROWS, PALETTE, 0, 0, 0, 0);
        // buildImage leaves the encoded PNG in PngEncoder.buffer up to pos; copying it out gives a
        // standalone PNG.
        byte[] png = new byte[PngEncoder.pos];
        System.arraycopy(PngEncoder.buffer, 0, png, 0, png.length);
        assertEquals("gg./..g", Phone.rows(PngEncoder.createMirrorImage(png, 0, 1)));
    }
}
