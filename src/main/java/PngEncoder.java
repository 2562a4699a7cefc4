/*
 * Assembles an indexed-colour PNG in a shared static buffer and passes it to Image.createImage. It
 * can also rebuild such an image from PNG bytes laid out the same way, optionally mirroring each
 * row. buildImage appends chunks at pos through writeInt and writeType and checksums each chunk
 * with crc32. createMirrorImage reads the parts back from fixed offsets and hands them to
 * buildImage. All working state is static, so calls must not overlap.
 */
import javax.microedition.lcdui.Image;

public final class PngEncoder {
    public static int totalSize;
    public static int pos;
    public static int chunkStart;
    public static int[] crcTable;
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    public static byte[] iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static byte[] buffer;

    // The standard CRC-32 table (polynomial 0xEDB88320, as PNG uses), filled once when the class
    // loads.
    static {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    // Builds an indexed-colour PNG in memory; mode 1 copies every pixel row reversed (mirrored)
    public final static Image buildImage(int width, int height, int paletteSize, byte[] pixels, byte[] palette, int transparentCount, int mode, int reserved, int srcOffset) throws Exception {
        try {
            // The fixed 80 bytes cover the header, chunk framing, zlib and Adler bytes and the end
            // chunk, and each row has one filter byte. Example: 16x16 with 4 colours gives 12 +
            // 272 + 80 = 364, and a tRNS chunk adds 12 framing bytes plus transparentCount + 1.
            totalSize = paletteSize * 3 + (width + 1) * height + 80;
            if (transparentCount > -1) {
                totalSize += 13 + transparentCount;
            }
            buffer = new byte[totalSize];
            System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);
            // Only the low byte of width and height is stored, so both must stay below 256.
            buffer[19] = (byte) width;
            buffer[23] = (byte) height;
            pos = 29;
            // Covers the 17 bytes from offset 12 up to pos, the end of the copied header.
            writeInt(crc32(buffer, 12, 17));
            writeInt(paletteSize * 3);
            chunkStart = pos;
            writeType("PLTE");
            System.arraycopy(palette, 0, buffer, pos, palette.length);
            // pos skips four bytes past the palette for its CRC, which is not computed here;
            // createMirrorImage passes a palette array that already ends with those four bytes.
            pos += paletteSize * 3 + 4;
            if (transparentCount > -1) {
                writeInt(transparentCount + 1);
                chunkStart = pos;
                writeType("tRNS");
                for (int i = 0; i < transparentCount; i++) {
                    buffer[pos++] = -1;
                }
                // Entries before index transparentCount get alpha 255 and the entry at
                // transparentCount gets 0.
                buffer[pos++] = 0;
                writeInt(crc32(buffer, chunkStart, pos - chunkStart));
            }
            int dataLength = (width + 1) * height;
            writeInt(dataLength + 11);
            chunkStart = pos;
            writeType("IDAT");
            // zlib header followed by a single stored (uncompressed) deflate block
            buffer[pos++] = 120;
            buffer[pos++] = -38;
            // Final stored block; LEN is little-endian and NLEN its one's complement, so
            // dataLength must fit in 16 bits.
            buffer[pos++] = 1;
            buffer[pos++] = (byte) (dataLength & 255);
            buffer[pos++] = (byte) (dataLength >>> 8 & 255);
            buffer[pos] = (byte) (~buffer[pos - 2]);
            pos++;
            buffer[pos] = (byte) (~buffer[pos - 2]);
            pos++;
            int dataStart = pos;
            switch (mode) {
                case 0:
                    // Pixels are copied as they are, so each row must already start with its
                    // filter byte.
                    System.arraycopy(pixels, 0, buffer, pos, pixels.length);
                    pos += pixels.length;
                    break;

                case 1:
                    for (int row = 0; row < height; row++) {
                        // src starts at the row's last byte in a source with width + 1 bytes per
                        // row and walks back, skipping the row's filter byte. Example, width 3:
                        // row 0 copies pixels[3], [2], [1].
                        int rowEnd = (row + 1) * width + srcOffset;
                        int src = rowEnd + row;
                        buffer[pos++] = 0;
                        for (int x = 0; x < width; x++) {
                            buffer[pos++] = pixels[src--];
                        }
                    }
                    break;
            }
            // Adler-32 checksum of the uncompressed data
            int adlerLow = 1;
            int adlerHigh = 0;
            for (int i = 0; i < dataLength; i++) {
                adlerLow += buffer[dataStart + i] & 255;
                adlerHigh += adlerLow;
                adlerLow %= 65521;
                adlerHigh %= 65521;
            }
            // Reducing at every step keeps both sums below 65521 so they cannot overflow; the high
            // sum is written first.
            buffer[pos++] = (byte) (adlerHigh >> 8 & 255);
            buffer[pos++] = (byte) (adlerHigh & 255);
            buffer[pos++] = (byte) (adlerLow >> 8 & 255);
            buffer[pos++] = (byte) (adlerLow & 255);
            writeInt(crc32(buffer, chunkStart, pos - chunkStart));
            System.arraycopy(iendChunk, 0, buffer, pos, iendChunk.length);
            pos += iendChunk.length;
            return Image.createImage(buffer, 0, pos);
        } catch (Exception e) {
            System.out.println("e:" + e);
            return null;
        }
    }

    /**
     * A long carries crc32's unsigned result intact; the four bytes go out big-endian at pos.
     */
    public final static void writeInt(long value) {
        buffer[pos++] = (byte) (value >>> 24 & 255L);
        buffer[pos++] = (byte) (value >>> 16 & 255L);
        buffer[pos++] = (byte) (value >>> 8 & 255L);
        buffer[pos++] = (byte) (value & 255L);
    }

    public final static void writeType(String type) {
        for (int i = 0; i < 4; i++) {
            buffer[pos++] = (byte) type.charAt(i);
        }
    }

    /**
     * Runs from all ones through the table, low bits first, then inverts and masks to an unsigned
     * value in a long.
     */
    public final static long crc32(byte[] data, int offset, int length) {
        // Standard CRC-32 start value; crcTable is filled when the class loads.
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        }
        return ((long) crc & 4294967295L) ^ 4294967295L;
    }

    public final static Image createMirrorImage(byte[] data, int reserved, int mode) throws Exception {
        ByteReader reader = new ByteReader(data);
        try {
            // The offsets assume the layout buildImage writes: width at 16, height at 20, palette
            // length at 33.
            int widthOffset = 16;
            int width = reader.readIntBE(widthOffset);
            int heightOffset = widthOffset + 4;
            int height = reader.readIntBE(heightOffset);
            int paletteLengthOffset = heightOffset + 4 + 9;
            int paletteLength = reader.readIntBE(paletteLengthOffset);

            int cursor = paletteLengthOffset + 4;
            // chunk type, read and skipped
            reader.readString(cursor, 4);
            cursor += 4;
            // The four extra bytes bring the source palette's CRC along, which buildImage then
            // places after the palette.
            int paletteBytes = paletteLength + 4;
            byte[] palette = new byte[paletteBytes];
            for (int i = 0; i < palette.length; i++) palette[i] = reader.byteAt(cursor++);

            cursor += 8;
            // As a signed byte, any value from 128 up is negative, and then buildImage writes no
            // tRNS chunk.
            byte transparentCount = reader.byteAt(cursor);

            cursor += 5;
            int dataLength = reader.readIntBE(cursor);
            // Removes the 2 zlib header bytes, 5 stored-block header bytes and 4 Adler-32 bytes
            // that buildImage adds.
            dataLength -= 11;
            byte[] pixels = new byte[dataLength];
            // only a stored (uncompressed) zlib stream can be copied back out
            if (reader.byteAt(cursor + 8) == 120 && reader.byteAt(cursor + 9) == -38 && reader.byteAt(cursor + 10) == 1) {
                // Skips length, type, the zlib header and the stored-block header to reach the
                // first filter byte.
                cursor += 15;
                for (int i = 0; i < pixels.length; i++) pixels[i] = reader.byteAt(cursor++);

                return buildImage(width, height,
                        paletteLength / 3, pixels, palette, transparentCount, mode, 0, 0);
            } else if (mode == 0) {
                try {
                    return Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                    return null;
                }
            } else {
                System.out.println("Error! \u00b9\u00dd\u00c0\u00fc \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6\u00b8\u00a6 \u00bb\u00fd\u00bc\u00ba \u00bf\u00c0\u00b7\u00f9(\u00be\u00d0\u00c3\u00e0\u00b5\u00c8 \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6) return null");
                return null;
            }
        } catch (Exception e) {
            SpriteLoader.errorLog += "111 createMirrorImage e:" + e;
            return null;
        }
    }

}
