/**
 * Per-cell arrays have size entries; the position, timing and key arrays hold slotsPerFrame
 * entries for each frame.
 */
public final class FrameBuffer {

    /**
     * Not set here; callers keep it up to date.
     */
    public int cellCount;
    public short cellIds[];
    public short offsetsX[];
    public short offsetsY[];
    public int slotsPerFrame;
    public int posX[];
    public int posY[];
    public int posZ[];
    public int timings[];
    public int keyX[];
    public int keyY[];
    public int keyZ[];
    public int keyTimes[];

    public FrameBuffer(int size) {
        cellIds = new short[size];
        offsetsX = new short[size];
        offsetsY = new short[size];
        // slotsPerFrame equals size, or 1 when size is 0 or negative, so frame arrays never get
        // length zero from a positive frame count.
        slotsPerFrame = cellIds.length <= 0 ? 1 : cellIds.length;
    }

    /**
     * Also allocates the per-frame arrays; with size 3, 4 frames and 2 keyframes, the frame arrays
     * hold 12 entries and the key arrays hold 6.
     */
    public final void allocateKeyframes(int frames, int keyframes) {
        allocateFrames(frames);
        keyX = new int[slotsPerFrame * keyframes];
        keyY = new int[slotsPerFrame * keyframes];
        keyZ = new int[slotsPerFrame * keyframes];
        keyTimes = new int[slotsPerFrame * keyframes];
    }

    /**
     * Each call replaces the earlier arrays, so their contents are lost.
     */
    public final void allocateFrames(int frames) {
        posX = new int[slotsPerFrame * frames];
        posY = new int[slotsPerFrame * frames];
        posZ = new int[slotsPerFrame * frames];
        timings = new int[slotsPerFrame * frames];
    }
}
