/**
 * Wraps a byte array and reads signed bytes, 16- and 32-bit integers in little- or big-endian
 * order, and trimmed strings at offsets the caller gives. No bounds are checked beyond Java's own
 * array checks.
 */
public final class ByteReader {
    public byte[] data;

    public ByteReader(byte[] buffer) {
        data = buffer;
    }

    public final byte byteAt(int offset) {
        return data[offset];
    }

    public final short readShortLE(int offset) {
        return (short) ((data[offset] & 0xFF) << 0 | ((data[++offset] & 0xFF) << 8));
    }

    public final int readIntLE(int offset) {
        return (data[offset] & 0xFF) << 0 |
                ((data[++offset] & 0xFF) << 8) |
                ((data[++offset] & 0xFF) << 16) |
                ((data[++offset] & 0xFF) << 24);
    }

    public final int readIntBE(int offset) {
        byte b0 = data[offset];
        byte b1 = data[++offset];
        byte b2 = data[++offset];
        byte b3 = data[++offset];

        // Big-endian order puts the first byte highest, so bytes 0x00 0x00 0x01 0x02 yield 258.
        return (b0 & 0xFF) << 24 |
                ((b1 & 0xFF) << 16) |
                ((b2 & 0xFF) << 8) |
                ((b3 & 0xFF) << 0);
    }

    public final String readString(int start, int length) {
        String text = null;

        try {
            text = new String(data, start, length);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return text.trim();
    }
}
