import javax.microedition.lcdui.Image;

/**
 * Holds one sprite set: animation, frame and image counts, images, animations, frames, the image
 * type (4 for a sheet), and parallel per-cell arrays indexed from 0 to count-1.
 */
public final class SpriteData {

    public short animationCount;
    public short frameCount;
    public short imageCount;
    public Image[] images;
    public PixelBuffers[] animations;
    public FrameBuffer[] frames;
    public int imageType;
    public byte cellTypes[];
    public short cellX[];
    public short cellY[];
    public short cellWidths[];
    public short cellHeights[];

    public SpriteData() {
        imageType = 0;
    }

    /**
     * Replaces all five cell arrays at once so they always share the same length; existing cell
     * data is discarded.
     */
    public final void allocateCells(int count) {
        cellTypes = new byte[count];
        cellX = new short[count];
        cellY = new short[count];
        cellWidths = new short[count];
        cellHeights = new short[count];
    }
}
