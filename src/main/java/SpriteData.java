import javax.microedition.lcdui.Image;

/**
 * Holds one sprite set: frame size and count, images, parts, frames, and parallel per-cell arrays
 * indexed from 0 to count-1.
 */
public final class SpriteData {

    public short frameWidth;
    public short frameHeight;
    public short frameCount;
    public Image[] images;
    public PixelBuffers[] parts;
    public FrameBuffer[] frames;
    public int currentFrame;
    public byte cellTypes[];
    public short cellX[];
    public short cellY[];
    public short cellWidths[];
    public short cellHeights[];

    public SpriteData() {
        currentFrame = 0;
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
