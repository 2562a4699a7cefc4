/**
 * Holds four parallel arrays of one length, so one index addresses an entry in each.
 */
public final class PixelBuffers {
    public short[] indices;
    public byte[] flags;
    public short[] offsets;
    public short[] weights;

    public PixelBuffers(int size) {
        indices = new short[size];
        flags = new byte[size];
        offsets = new short[size];
        weights = new short[size];
    }
}
