/*
 * Builds sprite resources byte by byte and writes them as files into the test classes directory,
 * so SpriteLoader can load them by name. Each builder appends to its own stream: le and le32 write
 * the sprite format's little-endian fields, be32 the big-endian lengths and CRCs of PNG chunks.
 * Static helpers nest these into images, parts, frames and blocks, and blocks into packed or split
 * resources; since offset tables count from the resource's start, images() returns a function of
 * that start and packed() builds the blocks in order to learn each start.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.IntFunction;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Builds sprite data in the layout that SpriteLoader reads (../shared/sprite-format.md) and writes
 * it beside the test classes, where ResourceUtil finds it.
 */
final class SpriteBuilder {

    // the shared palette: magenta, red, green, blue, white; entry 0 is transparent
    static final byte[] SHARED_PLTE = chunk("PLTE", rgb(0xFF00FF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF));
    /**
     * Alpha for each shared entry: 0 for entry 0, opaque for the other four.
     */
    static final byte[] SHARED_TRNS = chunk("tRNS", of(0, 255, 255, 255, 255));

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    SpriteBuilder bytes(int... values) {
        // write keeps only the low 8 bits, so callers shift without masking and negative values
        // come out as two's complement: le(-3) writes FD FF.
        for (int value : values) {
            out.write(value);
        }
        return this;
    }

    SpriteBuilder bytes(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    SpriteBuilder le(int value) {
        return bytes(value, value >> 8);
    }

    SpriteBuilder le32(int value) {
        return bytes(value, value >> 8, value >> 16, value >> 24);
    }

    SpriteBuilder be32(int value) {
        return bytes(value >> 24, value >> 16, value >> 8, value);
    }

    byte[] toBytes() {
        return out.toByteArray();
    }

    static byte[] of(int... values) {
        return new SpriteBuilder().bytes(values).toBytes();
    }

    static byte[] rgb(int... colours) {
        SpriteBuilder rgb = new SpriteBuilder();
        for (int colour : colours) {
            rgb.bytes(colour >> 16, colour >> 8, colour);
        }
        return rgb.toBytes();
    }

    /**
     * CRC-32 over the chunk type then its data, as a PNG chunk's CRC is computed; the cast keeps
     * the low 32 bits for be32.
     */
    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    static byte[] chunk(String type, byte[] data) {
        return new SpriteBuilder().be32(data.length).bytes(type.getBytes()).bytes(data).be32(crc(type, data)).toBytes();
    }

    /**
     * Width, height, IHDR CRC and an IDAT of one stored zlib block: how every image ends.
     */
    static byte[] image(int width, int height, int... pixels) {
        SpriteBuilder rows = new SpriteBuilder();
        // A filter byte 0 opens each row of width pixels, so pixels needs width times height
        // entries.
        for (int i = 0; i < pixels.length; i++) {
            if (i % width == 0) {
                rows.bytes(0);
            }
            rows.bytes(pixels[i]);
        }
        byte[] raw = rows.toBytes();
        Adler32 adler = new Adler32();
        adler.update(raw);
        // A zlib stream holding the rows uncompressed: two header bytes, byte 1 opening the final
        // stored block, the length and its ones' complement as 16-bit little-endian, the raw rows,
        // then their Adler-32 big-endian.
        byte[] zlib = new SpriteBuilder().bytes(0x78, 0xDA, 1).le(raw.length).le(~raw.length).bytes(raw).be32((int) adler.getValue()).toBytes();
        // Bit depth 8 and colour type 3, indexed; this IHDR data is built only for its CRC, since
        // the record keeps width and height little-endian and the CRC but not the chunk.
        byte[] ihdr = new SpriteBuilder().be32(width).be32(height).bytes(8, 3, 0, 0, 0).toBytes();
        return new SpriteBuilder().le(width).le(height).be32(crc("IHDR", ihdr)).bytes(chunk("IDAT", zlib)).toBytes();
    }

    /**
     * An indexed image: its colours as indices into the shared palette, its own tRNS alphas.
     */
    static byte[] indexed(int[] colours, int[] alphas, int width, int height, int... pixels) {
        SpriteBuilder record = new SpriteBuilder().bytes(colours.length).bytes(colours);
        SpriteBuilder plte = new SpriteBuilder();
        for (int colour : colours) {
            // SHARED_PLTE starts with 4 length and 4 type bytes, so entry c lies at 8 + 3c;
            // indices {0, 1} pick magenta and red.
            plte.bytes(SHARED_PLTE[8 + 3 * colour], SHARED_PLTE[9 + 3 * colour], SHARED_PLTE[10 + 3 * colour]);
        }
        return record.be32(crc("PLTE", plte.toBytes())).bytes(chunk("tRNS", of(alphas))).bytes(image(width, height, pixels)).toBytes();
    }

    static byte[] part(int index, int flags, int offset, int weight) {
        // Index, offset and weight as 16 bits around one flag byte, then a closing 0.
        return new SpriteBuilder().le(index).bytes(flags).le(offset).le(weight).bytes(0).toBytes();
    }

    static byte[] animation(byte[]... parts) {
        SpriteBuilder record = new SpriteBuilder().bytes(parts.length);
        for (byte[] part : parts) {
            record.bytes(part);
        }
        return record.toBytes();
    }

    /**
     * Format 1 boxes: the box count, then x, y, width and height of each.
     */
    static byte[] boxes(int... values) {
        SpriteBuilder boxes = new SpriteBuilder().bytes(values.length / 4);
        for (int value : values) {
            boxes.le(value);
        }
        return boxes.toBytes();
    }

    static byte[] cell(int image, int x, int y, int... extra) {
        // Image, x and y as 16 bits, then the count of extra bytes and the bytes themselves.
        return new SpriteBuilder().le(image).le(x).le(y).bytes(extra.length).bytes(extra).toBytes();
    }

    static byte[] frame(byte[] head, byte[]... cells) {
        SpriteBuilder record = new SpriteBuilder().bytes(cells.length).bytes(head);
        for (byte[] cell : cells) {
            record.bytes(cell);
        }
        return record.toBytes();
    }

    /**
     * A block: its first byte, the record count, what stands before the offset table, the table
     * (offsets counted from where the block starts in its resource) and the records.
     */
    static byte[] block(int start, int first, byte[] beforeTable, byte[]... records) {
        SpriteBuilder block = new SpriteBuilder().bytes(first).le(records.length).bytes(beforeTable);
        // The first record begins after the header and a 4-byte table entry per record: block(16,
        // 0, empty, records of 8 and 5 bytes) has a 3-byte header and an 8-byte table, giving
        // offsets 27 and 35.
        int offset = start + block.out.size() + 4 * records.length;
        for (byte[] record : records) {
            block.le32(offset);
            offset += record.length;
        }
        for (byte[] record : records) {
            block.bytes(record);
        }
        return block.toBytes();
    }

    /**
     * An image block of indexed (flags 0) or shared-palette (0x10) images, built for its start.
     */
    static IntFunction<byte[]> images(int flags, byte[]... images) {
        // Before the table stand the flag byte and the shared PLTE and tRNS chunks.
        return start -> block(start, 0, new SpriteBuilder().bytes(flags).bytes(SHARED_PLTE).bytes(SHARED_TRNS).toBytes(), images);
    }

    static void packed(String name, byte[][] animations, int frameFormat, byte[][] frames, IntFunction<byte[]> images) throws Exception {
        byte[] animationBlock = block(16, 0, new byte[0], animations);
        // The animation block sits right after the 16-byte header, the frame block after it and
        // the image block last; the frame format goes in the high four bits of the frame block's
        // first byte.
        int frameStart = 16 + animationBlock.length;
        byte[] frameBlock = block(frameStart, frameFormat << 4, new byte[0], frames);
        int imageStart = frameStart + frameBlock.length;
        write(name, new SpriteBuilder().bytes('P', 'Z', 'X', 0).le32(imageStart).le32(frameStart).le32(16)
                .bytes(animationBlock).bytes(frameBlock).bytes(images.apply(imageStart)).toBytes());
    }

    /**
     * /base.spr, which is not packed, and /base.pza, .pzf and .pzd beside it.
     */
    static void split(String base, byte[][] animations, int frameFormat, byte[][] frames, IntFunction<byte[]> images) throws Exception {
        write(base + ".spr", of('S', 'P', 'R'));
        // Each split file starts with 4 zero bytes, so its block starts at 4 and its offsets count
        // from there.
        write(base + ".pza", new SpriteBuilder().le32(0).bytes(block(4, 0, new byte[0], animations)).toBytes());
        write(base + ".pzf", new SpriteBuilder().le32(0).bytes(block(4, frameFormat << 4, new byte[0], frames)).toBytes());
        write(base + ".pzd", new SpriteBuilder().le32(0).bytes(images.apply(4)).toBytes());
    }

    static void write(String name, byte[] data) throws Exception {
        File classes = new File(SpriteBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream file = new FileOutputStream(new File(classes, name));
        file.write(data);
        file.close();
    }
}
