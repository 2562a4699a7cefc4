/**
 * Mutable rectangle given by its four edge coordinates.
 */
public final class Bounds {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Bounds() {
    }
}
