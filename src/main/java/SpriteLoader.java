/*
 * Loads a sprite from either one resource whose first three bytes spell "PZX" or three sibling
 * resources with the extensions .pza, .pzf and .pzd, and paints its frames. The sprite is made of
 * animation records, frame records and images. Images are stored as separate palette, transparency
 * and data chunks. For each image those chunks are joined with a generated header record between
 * fixed byte runs in outputPng, which is handed to Image.createImage. An optional recolouring,
 * chosen by setting paletteVariant before a load, reads a .mpl resource and rewrites palette
 * bytes. All state is static: loadSpriteFromFile sets the readers, section offsets and shared
 * cursor readPos that the count readers, loadFrames and the decoders depend on, then release
 * clears them, while the paint methods place cells relative to a point, cutting them from sheet
 * images when imageType is 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so each load or decode overwrites the state of the one before, and the
 * fields below hold meaningful values only between the steps of one loadSpriteFromFile call.
 */
public final class SpriteLoader
{
  /**
   * Bit 4 of the flags byte decodeImages reads at readPos; when 1 the palette and transparency
   * chunks are copied once and reused for each image, when 0 each image builds its own palette
   * from indices.
   */
  private static byte rgbFlag;
  /**
   * Bit 6 of the same flags byte; decodeImages returns null when it is set while rgbFlag is 0.
   */
  private static byte alphaFlag;
  /**
   * Complete chunk bytes including the 4-byte length, 4-byte type and 4 trailing bytes; buildPng
   * writes this right after the header record, followed by trnsChunk and idatChunk.
   */
  private static byte[] paletteChunk;
  private static byte[] trnsChunk;
  private static byte[] idatChunk;
  /**
   * The whole resource as read; in packed mode it is split into the three section arrays and then
   * dropped.
   */
  private static byte[] fileData;
  /**
   * Animation section, read through indexReader; its offset table starts at readPos.
   */
  private static byte[] indexBytes;
  /**
   * Frame section, read through frameReader; its offset table also starts at readPos.
   */
  private static byte[] frameBytes;
  /**
   * Image section; nulled at the end of loadSpriteFromFile once images are decoded.
   */
  private static byte[] pixelBytes;
  /**
   * Packed section starts, read from the header ints at bytes 12, 8 and 4; offsets stored inside
   * the sections count from the file start, so readAnimation, loadFrame and decodeImages subtract
   * tableOffset, dataOffset and blockEnd respectively.
   */
  private static int tableOffset;
  private static int dataOffset;
  private static int blockEnd;
  /**
   * Width, height and the 4 bytes read after them for the image being decoded; writeIhdr writes
   * all three as big-endian ints, the last unchanged as read.
   */
  private static int imageWidth;
  private static int imageHeight;
  private static int checksum;
  /**
   * Shared cursor: 3 for a packed file and 7 otherwise, so each section's count short sits at
   * readPos-2, the frame and image sections have a format byte at readPos-3, and offset tables
   * start at readPos; decodeImages moves it past the shared chunks and decodeColorImages sets it
   * anew.
   */
  private static int readPos;
  /**
   * Made anew by each buildPng call and dropped once its image is created.
   */
  public static byte[] outputPng;
  public static boolean isPacked;
  private static ByteReader frameReader;
  private static ByteReader indexReader;
  private static ByteReader pixelReader;
  private static ByteReader fileReader;
  private static Graphics graphics;
  private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
  private static final byte[] ihdrHeader = { 0, 0, 0, 13, 73, 72, 68, 82 };
  private static final byte[] ihdrFields = { 8, 3, 0, 0, 0 };
  private static final byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  /**
   * Number of extra image slots loadFrame has handed out for transformed cells; decodeImages sizes
   * its result count + remapCount so those slots exist after the regular images.
   */
  public static int remapCount;
  /**
   * Indexed by image id; 0 means no transformed slot yet, otherwise the slot number loadFrame
   * assigned, which is at least imageCount.
   */
  public static short[] remapTable;

  /**
   * Copy of sprite.imageCount that loadFrame uses to number extra slots; 0 when the image section
   * was not loaded.
   */
  public static int imageCount;
  /**
   * Per-cell scratch marks written by loadFrame only when no images are loaded; loadFrames sets it
   * to null after all frames.
   */
  public static byte[] usageFlags;

  /**
   * High nibble of the byte at readPos-3 of the frame section; loadFrame reads short-valued box
   * records for 1, nibble-counted byte records for 0, and no extra records for other values.
   */
  public static int frameFormat;
  /**
   * Reset to 0 by each loadSpriteFromFile; applyMapping's mode 17 returns false when this is 1 and
   * a variant is set.
   */
  public static int fallbackMode;
  public static String errorLog = "";

  /**
   * One saved clip rectangle, so a second setGraphicsClipSave before restoreClipRegion overwrites
   * the first.
   */
  private static int savedClipX;
  private static int savedClipY;
  private static int savedClipWidth;
  private static int savedClipHeight;

  /**
   * -1 means no recolouring; another value must be set before loadSpriteFromFile for the mapping
   * resource to be read, and decodeImages, decodeColorImages and release each put it back to -1.
   */
  public static int paletteVariant = -1;
  /**
   * Contents of the .mpl resource; applyMapping parses it from byte 0 on each call.
   */
  private static byte[] mappingBytes;
  private static ByteReader mappingReader;

  /**
   * Stores the target that paintSprite and paintSpriteAligned draw on; it must be set before
   * either is called.
   */
  public static final void setGraphics(Graphics g)
  {
    SpriteLoader.graphics = g;
  }
  
  /**
   * Decodes images start to start+count-1 into a new array, the first count slots in order and
   * then remapCount slots for transformed copies. With frameCountKnown false the total is the
   * short at byte 5 of the section, otherwise count itself. decodeMode 0 creates each image and
   * fills its remap slot from PngEncoder.createMirrorImage, 1 only creates it, other values store
   * the createMirrorImage result in the regular slot.
   */
  public static final Image[] decodeImages(int start, int count, boolean frameCountKnown, byte decodeMode)
  {
    int frameTotal;
    if (frameCountKnown)
    {
      frameTotal = count;
    }
    else
    {
      frameTotal = pixelReader.readShortLE(5);
    }

    // Example: start 3 and count 4 need at least 7 stored images; with frameCountKnown true the
    // total is count itself, so any start above 0 returns null here.
    if (frameTotal < start + count)
    {
      System.out.println("Error! (\u00b7\u00ce\u00b5\u00f9\u00c7\u00cf\u00b7\u00c1\u00b4\u00c2 \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6 \u00bb\u00e7\u00c0\u00cc\u00c1\u00ee(" + (start + count) + ")\u00b0\u00a1 pzd\u00c6\u00c4\u00c0\u00cf\u00bf\u00a1 \u00c0\u00fa\u00c0\u00e5\u00b5\u00c8 \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6(" + frameTotal + ")\u00b0\u00b9\u00bc\u00f6 \u00c3\u00ca\u00b0\u00fa)");
      return null;
    }

    // Example: loadImages asking for all 10 images with 2 remap slots gets 12 entries, the
    // transformed copies at 10 and 11, the numbers loadFrame wrote into remapTable and the frames'
    // cell ids.
    Image[] images = new Image[count + remapCount];
    int paletteStart = 0;

    byte flags = pixelReader.byteAt(readPos);
    // Example: a flags byte of 0x50 gives rgbFlag 1 and alphaFlag 1, while 0x40 gives 0 and 1 and
    // is rejected below.
    rgbFlag = (byte)((flags & 0x10) >> 4);
    alphaFlag = (byte)((flags & 0x40) >> 6);

    int paletteLen;
    if (rgbFlag == 1)
    {
      // The int read is the chunk's data length; copyChunk copies the chunk with its 12 framing
      // bytes and returns that size, so readPos lands on the next chunk.
      paletteLen = pixelReader.readIntBE(++readPos);
      readPos += copyChunk(readPos, paletteLen, 1);
      int trnsLen = pixelReader.readIntBE(readPos);
      readPos += copyChunk(readPos, trnsLen, 2);
    }
    else
    {
      if ((rgbFlag != 0) || (alphaFlag != 0))
      {
        System.out.println("Error! [\u00ba\u00ce\u00ba\u00d0\u00c6\u00c8\u00b7\u00b9\u00c6\u00ae+RGB]\u00c6\u00f7\u00b8\u00cb\u00c0\u00ba \u00c1\u00f6\u00bf\u00f8\u00c7\u00cf\u00c1\u00f6 \u00be\u00ca\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.. return null");
        return null;
      }

      // The shared chunks are only skipped here because each image builds its own palette from
      // indices into this one; paletteStart keeps its length field's position so its RGB entries
      // can be found at paletteStart+8.
      paletteStart = ++readPos;
      paletteLen = pixelReader.readIntBE(readPos);
      // 12 covers the length, type and trailing 4 bytes around the data; example: a 256-colour
      // palette has data length 768 and moves readPos by 780.
      readPos += 12 + paletteLen;
      int trnsLen = pixelReader.readIntBE(readPos);
      readPos += 12 + trnsLen;
    }

    // Skipping out-of-range entries instead of starting at start keeps i as the absolute image id
    // used for the offset table and remapTable.
    for (int i = 0; i < frameTotal; i++)
    {
      if ((i < start) || (i >= start + count))
      {
        continue;
      }
      // readPos now points at the offset table, one 4-byte entry per image.
      int entryPos = readPos + i * 4;
      int offset = pixelReader.readIntLE(entryPos);

      // With readPos at 8 + P + T unpacked, or 4 + P + T packed with 4 added below, where P and T
      // are the shared palette and transparency chunk sizes, skipOffset is P + T - 12 for
      // per-image palettes and P + T + 1 otherwise.
      int skipOffset;
      if ((rgbFlag == 0) && (alphaFlag == 0))
        skipOffset = readPos - 20;
      else
        skipOffset = readPos - 7;

      if (isPacked)
      {
        skipOffset += 4;
        // Table offsets count from the file start; subtracting blockEnd turns them into pixelBytes
        // positions.
        offset -= blockEnd;
      }

      // Per-image record: a colour count byte, that many indices, 4 bytes for the palette chunk's
      // last field, a transparency chunk, then width, height, 4 more bytes and the data chunk.
      if ((rgbFlag == 0) && (alphaFlag == 0))
      {
        // per-frame palette: colour indices into the shared palette
        int colorCount = pixelBytes[offset] & 0xFF;
        // Length field, type, 3 bytes per colour and the trailing 4; example: 16 colours give a
        // 60-byte chunk whose length field holds 48.
        paletteChunk = new byte[3 * colorCount + 12];
        paletteChunk[0] = ((byte)(3 * colorCount >> 24 & 0xFF));
        paletteChunk[1] = ((byte)(3 * colorCount >> 16 & 0xFF));
        paletteChunk[2] = ((byte)(3 * colorCount >> 8 & 0xFF));
        paletteChunk[3] = ((byte)(3 * colorCount & 0xFF));
        // Copies the 4 bytes after the shared palette's length field, its type, into the new
        // chunk.
        System.arraycopy(pixelBytes, paletteStart + 4, paletteChunk, 4, 4);

        // Both outcomes advance offset by 4 so that offset + colorCount is the last of the 4 bytes
        // after the index list; copyAlphaTail is used when applyMapping returns false.
        if (paletteVariant > -1)
        {
          if (applyMapping(paletteChunk, 8, (byte)paletteVariant, i, colorCount, offset, paletteStart))
          {
            offset += 4;
          }
          else
          {
            copyAlphaTail(paletteChunk, 8, colorCount, offset, paletteStart);
            offset += 4;
          }
        }
        else
        {
          copyAlphaTail(paletteChunk, 8, colorCount, offset, paletteStart);
          offset += 4;
        }

        int pos = offset + colorCount;
        // The pre-increment steps past that byte to the transparency chunk; example: colorCount 16
        // at offset 100 reads the chunk length at 121, after 1 count byte, 16 indices and 4 tail
        // bytes.
        int chunkLen = pixelReader.readIntBE(++pos);
        offset = pos + copyChunk(pos, chunkLen, 2);
      }
      else if (paletteVariant > -1)
      {
        // With a shared palette the recolouring rewrites the one shared chunk, once per decoded
        // image, with zero for the per-image arguments.
        applyMapping(paletteChunk, 8, (byte)paletteVariant, 0, 0, 0, 0);
      }

      // Width and height precede the 4-byte value that writeIhdr copies as the last field of the
      // header record.
      imageWidth = pixelReader.readShortLE(offset);
      offset += 2;
      imageHeight = pixelReader.readShortLE(offset);
      offset += 2;
      checksum = pixelReader.readIntBE(offset);
      offset += 4;

      // The int at offset is the data chunk's data length; copyChunk copies it with its framing.
      int frameLen = skipOffset + copyChunk(offset, pixelReader.readIntBE(offset), 3);
      if ((rgbFlag == 0) && (alphaFlag == 0))
      {
        // Example: shared palette 780 bytes (data 768), transparency 20, new palette 60, data
        // 1000: 788 + 1000 - (768 - 60) = 1080, exactly 20 + 60 + 1000.
        frameLen -= paletteLen - paletteChunk.length;
      }

      int pngLen = buildPng(i, frameLen);

      if (decodeMode == 0)
      {
        try
        {
          // A failed decode leaves the slot null and the loop goes on to the next image.
          images[(i - start)] = Image.createImage(outputPng, 0, pngLen);
        }
        catch (Exception ex) {
        }

        // A nonzero entry is the extra slot loadFrame gave a transformed use of this image id.
        if ((remapTable.length > 0) && (remapTable[i] != 0))
        {
          try
          {
            images[remapTable[i]] = PngEncoder.createMirrorImage(outputPng, 0, 1);
          }
          catch (Exception ex)
          {
          }
        }
      }
      else if (decodeMode == 1)
      {
        try
        {
          images[(i - start)] = Image.createImage(outputPng, 0, pngLen);
        }
        catch (Exception ex)
        {
        }
      }
      else
        try
        {
          images[(i - start)] = PngEncoder.createMirrorImage(outputPng, 0, pngLen);
        }
        catch (Exception ex)
        {
        }
      // Buffers are dropped before the next image is built, so only one assembled image is held at
      // a time.
      outputPng = null;

      // A shared palette and transparency chunk must survive for the next image, so only per-image
      // palettes are cleared here.
      if (rgbFlag == 0)
      {
        paletteChunk = null;
        trnsChunk = null;
      }
      idatChunk = null;
    }

    paletteChunk = null;
    trnsChunk = null;
    // The palette variant applies to one load only and is reset after decoding.
    paletteVariant = -1;

    return images;
  }

  /**
   * Only requests garbage collection; the sprite itself is not changed.
   */
  public static final void releaseSprite(SpriteData sprite)
  {
    if (sprite != null)
    {
      System.gc();
    }
  }

  public static final void paintSprite(SpriteData sprite, int x, int y, int frame, int anchor)
  {
    paintFrame(graphics, sprite, x, y, frame, anchor);
  }

  /**
   * Draws each cell of the frame at (x, y) plus its stored offset with the same anchor. With
   * imageType 4 a cell id selects a cell record whose type picks the sheet image and whose x, y,
   * width and height pick the region given to GraphicsUtil.drawClipImage; otherwise the id indexes
   * sprite.images directly, remap slots included.
   */
  public static final void paintFrame(Graphics g, SpriteData sprite, int x, int y, int frame, int anchor)
  {
    for (int i = 0; i < sprite.frames[frame].cellCount; i++)
      if (sprite.imageType == 4)
      {
        GraphicsUtil.drawClipImage(g, sprite.images[sprite.cellTypes[sprite.frames[frame].cellIds[i]]],
          x + sprite.frames[frame].offsetsX[i], y + sprite.frames[frame].offsetsY[i], 
          sprite.cellWidths[sprite.frames[frame].cellIds[i]], sprite.cellHeights[sprite.frames[frame].cellIds[i]], 
          sprite.cellX[sprite.frames[frame].cellIds[i]], sprite.cellY[sprite.frames[frame].cellIds[i]], anchor);
      }
      else
        GraphicsUtil.drawImageDirect(g, sprite.images[sprite.frames[frame].cellIds[i]], 
          x + sprite.frames[frame].offsetsX[i], y + sprite.frames[frame].offsetsY[i], anchor);
  }

  public static final void paintSpriteAligned(SpriteData sprite, int x, int y, int frame, int orientation, int anchor)
  {
    paintAligned(graphics, sprite, x, y, frame, orientation, anchor);
  }

  /**
   * Stores the current clip so restoreClipRegion can put it back after a temporary setClip.
   */
  public static final void setGraphicsClipSave(Graphics g)
  {
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipWidth = g.getClipWidth();
    savedClipHeight = g.getClipHeight();
  }

  public static final void restoreClipRegion(Graphics g)
  {
    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  /**
   * Gives the left edge, inside the drawn image, of the region to show for an orientation mode: 0
   * and 1 keep x, 2 and 3 measure from the right edge, 4 to 7 use y. Example: containerWidth 64, x
   * 10, width 16 in mode 2 gives 38. Unknown modes print a message and return x.
   */
  private static int alignX(int containerWidth, int containerHeight, int x, int y, int width, int height, int mode)
  {
    int result = x;
    switch (mode)
    {
    case 0:
    case 1:
      result = x;
      break;
    case 2:
    case 3:
      result = containerWidth - x - width;
      break;
    case 4:
    case 6:
      result = y;
      break;
    case 5:
    case 7:
      result = containerWidth - y - height;
      break;
    default:
      System.out.println("not support");
    }

    return result;
  }

  /**
   * Vertical counterpart of alignX: modes 1 and 3 measure from the bottom, 4 to 7 use x; example:
   * containerHeight 32, y 4, height 8 in mode 1 gives 20.
   */
  private static int alignY(int containerWidth, int containerHeight, int x, int y, int width, int height, int mode)
  {
    int result = y;
    switch (mode)
    {
    case 0:
    case 2:
      result = y;
      break;
    case 1:
    case 3:
      result = containerHeight - y - height;
      break;
    case 4:
    case 5:
      result = x;
      break;
    case 6:
    case 7:
      result = containerHeight - x - width;
      break;
    default:
      System.out.println("not support");
    }

    return result;
  }

  /**
   * Modes 4 to 7 swap the axes, so the visible width is the second argument there and the first in
   * modes 0 to 3 and unknown modes.
   */
  private static int pickWidth(int first, int second, int mode)
  {
    int result = first;
    switch (mode)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      result = first;
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      result = second;
      break;
    default:
      System.out.println("not support");
    }

    return result;
  }

  /**
   * Modes 4 to 7 return the first argument; modes 0 to 3 and unknown modes return the second.
   */
  private static int pickHeight(int first, int second, int mode)
  {
    int result = second;
    switch (mode)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      result = second;
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      result = first;
      break;
    default:
      System.out.println("not support");
    }

    return result;
  }

  /**
   * Shifts x by the anchor's horizontal part; example: HCENTER with x 100 and width 30 gives 85.
   * An anchor with none or several horizontal bits prints a message and keeps x.
   */
  private static int anchorX(int x, int y, int width, int height, int anchor)
  {
    int result = x;
    switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
    {
    case Graphics.LEFT:
      result = x;
      break;
    case Graphics.HCENTER:
      result = x - width / 2;
      break;
    case Graphics.RIGHT:
      result = x - width;
      break;
    default:
      System.out.println("not support");
    }

    return result;
  }

  /**
   * Same for y with TOP, VCENTER and BOTTOM; example: BOTTOM with y 200 and height 40 gives 160.
   */
  private static int anchorY(int x, int y, int width, int height, int anchor)
  {
    int result = y;
    switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM))
    {
    case Graphics.TOP:
      result = y;
      break;
    case Graphics.VCENTER:
      result = y - height / 2;
      break;
    case Graphics.BOTTOM:
      result = y - height;
      break;
    default:
      System.out.println("not support");
    }

    return result;
  }
  
  /**
   * Maps an orientation to the index of the sheet image drawn for it; example: 1 selects image 6
   * and 6 selects image 1; unknown values print a message and give 0.
   */
  private static int mapOrientation(int orientation)
  {
    int result = 0;
    switch (orientation)
    {
    case 0:
      result = 0;
      break;
    case 1:
      result = 6;
      break;
    case 2:
      result = 4;
      break;
    case 3:
      result = 2;
      break;
    case 4:
      result = 5;
      break;
    case 5:
      result = 3;
      break;
    case 6:
      result = 1;
      break;
    case 7:
      result = 7;
      break;
    default:
      System.out.println("not support");
    }

    return result;
  }

  /**
   * Draws a frame at an orientation by clipping. For sheets only the first cell is used:
   * mapOrientation picks the image, alignX and alignY find the cell's corner within it, pickWidth
   * and pickHeight size the clip, and the anchor places the clip at (x, y). Otherwise each cell's
   * whole image is drawn at the same anchored point; cell offsets are not applied in either case.
   */
  public static final void paintAligned(Graphics g, SpriteData sprite, int x, int y, int frame, int orientation, int anchor)
  {
    if (sprite.imageType == 4)
    {
      int mapped = mapOrientation(orientation);
      Image image = sprite.images[mapped];
      int offsetX = alignX(image.getWidth(), image.getHeight(), 
        sprite.cellX[sprite.frames[frame].cellIds[0]], sprite.cellY[sprite.frames[frame].cellIds[0]], 
        sprite.cellWidths[sprite.frames[frame].cellIds[0]], sprite.cellHeights[sprite.frames[frame].cellIds[0]], orientation);
      int offsetY = alignY(image.getWidth(), image.getHeight(), 
        sprite.cellX[sprite.frames[frame].cellIds[0]], sprite.cellY[sprite.frames[frame].cellIds[0]], 
        sprite.cellWidths[sprite.frames[frame].cellIds[0]], sprite.cellHeights[sprite.frames[frame].cellIds[0]], orientation);
      int clipW = pickWidth(sprite.cellWidths[sprite.frames[frame].cellIds[0]], sprite.cellHeights[sprite.frames[frame].cellIds[0]], orientation);
      int clipH = pickHeight(sprite.cellWidths[sprite.frames[frame].cellIds[0]], sprite.cellHeights[sprite.frames[frame].cellIds[0]], orientation);
      int clipX = anchorX(x, y, clipW, clipH, anchor);
      int clipY = anchorY(x, y, clipW, clipH, anchor);

      // setClip replaces the clip rather than narrowing it, so the old one is saved first and
      // restored after the draw.
      setGraphicsClipSave(g);
      g.setClip(clipX, clipY, clipW, clipH);
      // The image is placed by its top left corner and the clip shows the one cell.
      g.drawImage(image, clipX - offsetX, clipY - offsetY, Graphics.TOP | Graphics.LEFT);
      restoreClipRegion(g);
      return;
    }

    // Each cell uses its own image as container with corner 0,0 and full size, so only the
    // orientation shifts it; example: in mode 2 alignX gives 64 - 0 - 64 = 0.
    for (int i = 0; i < sprite.frames[frame].cellCount; i++)
    {
      Image image = sprite.images[sprite.frames[frame].cellIds[i]];
      int offsetX = alignX(image.getWidth(), image.getHeight(), 0, 0, 
        sprite.images[sprite.frames[frame].cellIds[i]].getWidth(), sprite.images[sprite.frames[frame].cellIds[i]].getHeight(), orientation);
      int offsetY = alignY(image.getWidth(), image.getHeight(), 0, 0, 
        sprite.images[sprite.frames[frame].cellIds[i]].getWidth(), sprite.images[sprite.frames[frame].cellIds[i]].getHeight(), orientation);
      int clipW = pickWidth(sprite.images[sprite.frames[frame].cellIds[i]].getWidth(), sprite.images[sprite.frames[frame].cellIds[i]].getHeight(), orientation);
      int clipH = pickHeight(sprite.images[sprite.frames[frame].cellIds[i]].getWidth(), sprite.images[sprite.frames[frame].cellIds[i]].getHeight(), orientation);
      int clipX = anchorX(x, y, clipW, clipH, anchor);
      int clipY = anchorY(x, y, clipW, clipH, anchor);

      setGraphicsClipSave(g);
      g.setClip(clipX, clipY, clipW, clipH);
      g.drawImage(image, clipX - offsetX, clipY - offsetY, Graphics.TOP | Graphics.LEFT);
      restoreClipRegion(g);
    }
  }

  /**
   * Size of the frame's first cell only, from the cell table for sheets or from the image
   * otherwise.
   */
  public static final int getFrameWidth(SpriteData sprite, int frame)
  {
    if (sprite.imageType == 4)
      return sprite.cellWidths[sprite.frames[frame].cellIds[0]];
    return sprite.images[sprite.frames[frame].cellIds[0]].getWidth();
  }

  public static final int getFrameHeight(SpriteData sprite, int frame)
  {
    if (sprite.imageType == 4)
      return sprite.cellHeights[sprite.frames[frame].cellIds[0]];
    return sprite.images[sprite.frames[frame].cellIds[0]].getHeight();
  }

  /**
   * Offset of the first cell; the frame needs at least one cell.
   */
  public static final int getFrameOffsetX(SpriteData sprite, int frame)
  {
    return sprite.frames[frame].offsetsX[0];
  }

  public static final int getFrameOffsetY(SpriteData sprite, int frame)
  {
    return sprite.frames[frame].offsetsY[0];
  }

  /**
   * Values of the first box record loadFrame read for the frame; getHitHeight returns its fourth
   * field, stored in timings.
   */
  public static final int getHitX(SpriteData sprite, int frame)
  {
    return sprite.frames[frame].posX[0];
  }

  public static final int getHitY(SpriteData sprite, int frame)
  {
    return sprite.frames[frame].posY[0];
  }

  public static final int getHitWidth(SpriteData sprite, int frame)
  {
    return sprite.frames[frame].posZ[0];
  }

  public static final int getHitHeight(SpriteData sprite, int frame)
  {
    return sprite.frames[frame].timings[0];
  }

  /**
   * Replaces sprite.animations with a new array and fills it in index order; animationCount must
   * already be set.
   */
  public static final void loadAnimations(SpriteData sprite)
  {
    sprite.animations = new PixelBuffers[sprite.animationCount];
    for (int i = 0; i < sprite.animationCount; i++)
    {
      readAnimation(sprite, i);
    }
  }

  /**
   * Makes an empty record for partCount parts whose arrays readAnimation then fills.
   */
  public static final void setAnimation(SpriteData sprite, int index, int partCount)
  {
    sprite.animations[index] = new PixelBuffers(partCount);
  }

  /**
   * Reads one animation: the 4-byte table entry at readPos + index*4 gives its offset, where a
   * part count byte and 8-byte part records follow. Example: index 2 with readPos 7 reads the
   * entry at 15.
   */
  public static final void readAnimation(SpriteData sprite, int index)
  {
    if (sprite.animationCount <= 0)
    {
      System.out.println("\u00b7\u00ce\u00b5\u00f9\u00c7\u00d2 \u00be\u00d6\u00b4\u00cf\u00b8\u00de\u00c0\u00cc\u00bc\u00c7 \u00b5\u00a5\u00c0\u00cc\u00c5\u00cd\u00b0\u00a1 \u00be\u00f8\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9 spr.totalAniNum:" + sprite.animationCount);
      return;
    }

    int offset = indexReader.readIntLE(index * 4 + readPos);
    if (isPacked) offset -= tableOffset;
    // Only the first byte is read as the part count, so an animation can have at most 255 parts.
    short partCount = (short)(indexBytes[offset] & 0xFF);
    setAnimation(sprite, index, partCount);

    // each part record is 8 bytes: index (2), flags (1), offset (2), weight (2)
    for (int i = 0; i < partCount; i++)
    {
      // Example: part 1 starts at offset + 9, with its flags byte at offset + 11.
      short partIndex = indexReader.readShortLE(offset + 1 + i * 8);
      sprite.animations[index].indices[i] = partIndex;

      sprite.animations[index].flags[i] = indexReader.byteAt(offset + 3 + i * 8);

      sprite.animations[index].offsets[i] = indexReader.readShortLE(offset + 4 + i * 8);

      sprite.animations[index].weights[i] = indexReader.readShortLE(offset + 6 + i * 8);
    }
  }

  /**
   * Height spanned by all cells, lowest bottom edge minus highest top edge; example: a cell at
   * offsetY -10 of height 20 and one at 5 of height 10 give 15 - (-10) = 25.
   */
  public static final int getSpriteHeight(SpriteData sprite, int frame)
  {
    int total = 0;
    int maxOffset;
    if (sprite.imageType == 4)
      total = sprite.frames[frame].offsetsY[0] + sprite.cellHeights[sprite.frames[frame].cellIds[0]];
    else
      total = sprite.frames[frame].offsetsY[0] + sprite.images[sprite.frames[frame].cellIds[0]].getHeight();

    maxOffset = sprite.frames[frame].offsetsY[0];

    for (int i = 1; i < sprite.frames[frame].cellCount; i++)
    {
      if (sprite.imageType == 4)
        total = Math.max(total, sprite.frames[frame].offsetsY[i] + sprite.cellHeights[sprite.frames[frame].cellIds[i]]);
      else
        total = Math.max(total, sprite.frames[frame].offsetsY[i] + sprite.images[sprite.frames[frame].cellIds[i]].getHeight());
      maxOffset = Math.min(maxOffset, sprite.frames[frame].offsetsY[i]);
    }

    // Both branches subtract maxOffset, which holds the smallest offset: a top edge of -10 adds
    // 10, one of 3 subtracts 3.
    return total + (maxOffset < 0 ? Math.abs(maxOffset) : -maxOffset);
  }

  /**
   * Assembles a PNG in outputPng from the signature, IHDR, the stored
   * palette, transparency and image data chunks and IEND.
   */
  public static final synchronized int buildPng(int index, int frameLen)
  {
    // 8 signature bytes, 25 written by writeIhdr and 12 closing bytes make 45 = 37 + 8, so
    // frameLen must cover the palette, transparency and data chunks; the returned end is the used
    // length.
    outputPng = new byte[37 + frameLen + 8];
    System.arraycopy(pngSignature, 0, outputPng, 0, pngSignature.length);
    int start = pngSignature.length;

    // writeIhdr returns 25: 8 fixed bytes, 4 each for width and height, 5 fixed bytes and 4
    // checksum bytes.
    int ihdrEnd = start + writeIhdr(start);

    System.arraycopy(paletteChunk, 0, outputPng, ihdrEnd, paletteChunk.length);
    int trnsPos = ihdrEnd + paletteChunk.length;

    System.arraycopy(trnsChunk, 0, outputPng, trnsPos, trnsChunk.length);
    int idatPos = trnsPos + trnsChunk.length;

    System.arraycopy(idatChunk, 0, outputPng, idatPos, idatChunk.length);
    int iendPos = idatPos + idatChunk.length;

    System.arraycopy(iendChunk, 0, outputPng, iendPos, iendChunk.length);
    int end = iendPos + iendChunk.length;

    return end;
  }
  
  /**
   * Copies a whole chunk from pixelBytes into the slot chosen by type, 1 palette, 2 transparency,
   * 3 data; other types copy nothing. The size is returned either way so callers can step over the
   * chunk; example: data length 48 gives 60.
   */
  private static int copyChunk(int src, int length, int type)
  {
    // chunk data plus length, type and CRC fields
    int size = 12 + length;
    switch (type)
    {
    case 1:
      paletteChunk = new byte[size];
      System.arraycopy(pixelBytes, src, paletteChunk, 0, size);
      break;
    case 2:
      trnsChunk = new byte[size];
      System.arraycopy(pixelBytes, src, trnsChunk, 0, size);
      break;
    case 3:
      idatChunk = new byte[size];
      System.arraycopy(pixelBytes, src, idatChunk, 0, size);
    }

    return size;
  }

  /**
   * Builds the header record in a scratch array and copies its 25 used bytes into outputPng at
   * offset, so buildPng must have allocated outputPng first.
   */
  private static int writeIhdr(int offset)
  {
    byte[] bs = new byte[26];
    int pos = 0;
    System.arraycopy(ihdrHeader, 0, bs, pos, ihdrHeader.length);

    pos += ihdrHeader.length;
    // Example: width 300 is written as 0, 0, 1, 44.
    bs[(pos++)] = (byte)(imageWidth >> 24 & 0xFF);
    bs[(pos++)] = (byte)(imageWidth >> 16 & 0xFF);
    bs[(pos++)] = (byte)(imageWidth >> 8 & 0xFF);
    bs[(pos++)] = (byte)(imageWidth & 0xFF);

    bs[(pos++)] = (byte)(imageHeight >> 24 & 0xFF);
    bs[(pos++)] = (byte)(imageHeight >> 16 & 0xFF);
    bs[(pos++)] = (byte)(imageHeight >> 8 & 0xFF);
    bs[(pos++)] = (byte)(imageHeight & 0xFF);

    System.arraycopy(ihdrFields, 0, bs, pos, ihdrFields.length);
    int end = pos + ihdrFields.length;

    bs[(end++)] = (byte)(checksum >> 24 & 0xFF);
    bs[(end++)] = (byte)(checksum >> 16 & 0xFF);
    bs[(end++)] = (byte)(checksum >> 8 & 0xFF);
    bs[(end++)] = (byte)(checksum & 0xFF);

    System.arraycopy(bs, 0, outputPng, offset, end);

    return end;
  }

  /**
   * Eager load with lazyLoad and releaseBuffers both false.
   */
  public static final SpriteData loadSprite(String resourceName)
  {
    return loadSpriteFromFile(resourceName, false, false);
  }

  /**
   * Order matters below: counts before loadAnimations and loadFrames, imageCount and remapCount
   * before loadFrames assigns remap slots, and loadFrames before loadImages, whose array size
   * depends on remapCount.
   */
  public static final SpriteData loadSpriteFromFile(String resourceName, boolean lazyLoad, boolean releaseBuffers)
  {
    fileData = ResourceUtil.readResource(ResourceUtil.getSharedBuffer().append(resourceName).toString());
    fileReader = new ByteReader(fileData);

    String header = fileReader.readString(0, 3);
    // Drops the last four characters, so "hero.abc" gives "hero", the base for the sibling and
    // mapping resources.
    String basePath = resourceName.substring(0, resourceName.length() - 4);

    fallbackMode = 0;

    if (paletteVariant > -1)
    {
      // A mapping file is loaded only when a palette variant was set before the call.
      loadMappings(basePath);
    }

    // a packed file holds the animation, frame and image blocks in one resource
    if (header.equals("PZX"))
    {
      isPacked = true;
      // The array sizes below require tableOffset <= dataOffset <= blockEnd <= file length;
      // sections run animation, frame, image.
      blockEnd = fileReader.readIntLE(4);
      dataOffset = fileReader.readIntLE(8);
      tableOffset = fileReader.readIntLE(12);

      indexBytes = new byte[dataOffset - tableOffset];
      System.arraycopy(fileData, tableOffset, indexBytes, 0, dataOffset - tableOffset);

      frameBytes = new byte[blockEnd - dataOffset];
      System.arraycopy(fileData, dataOffset, frameBytes, 0, blockEnd - dataOffset);

      pixelBytes = new byte[fileData.length - blockEnd];
      System.arraycopy(fileData, blockEnd, pixelBytes, 0, fileData.length - blockEnd);

      indexReader = new ByteReader(indexBytes);
      frameReader = new ByteReader(frameBytes);
      pixelReader = new ByteReader(pixelBytes);
      // Each section starts at byte 0 of its array, so its count short is at bytes 1 and 2; in the
      // sibling resources it is at 5 and 6.
      readPos = 3;

      fileData = null;
      fileReader = null;
    }
    else
    {
      isPacked = false;
      fileReader = null;

      // All sibling resources share basePath; lazyLoad skips only the image one.
      indexBytes = ResourceUtil.readResource(ResourceUtil.getSharedBuffer().append(basePath).append(".pza").toString());
      indexReader = new ByteReader(indexBytes);
      frameBytes = ResourceUtil.readResource(ResourceUtil.getSharedBuffer().append(basePath).append(".pzf").toString());
      frameReader = new ByteReader(frameBytes);
      if (!lazyLoad)
      {
        pixelBytes = ResourceUtil.readResource(ResourceUtil.getSharedBuffer().append(basePath).append(".pzd").toString());
        pixelReader = new ByteReader(pixelBytes);
      }
      // With lazyLoad, the images are left unloaded: pixelReader stays null, so the image count
      // reads as 0.
      readPos = 7;
    }

    SpriteData sprite = new SpriteData();
    sprite.animationCount = readAnimationCount();
    sprite.frameCount = readFrameCount();
    sprite.imageCount = readImageCount();

    loadAnimations(sprite);

    remapCount = 0;
    imageCount = sprite.imageCount;

    loadFrames(basePath, sprite);

    // A packed file has its image section split out already, so lazyLoad skips decoding only for
    // the three-resource layout.
    if (isPacked || !lazyLoad)
      loadImages(sprite);

    // The decoded images no longer need the raw section or the chunk buffers.
    pixelBytes = null;
    paletteChunk = null;
    trnsChunk = null;
    idatChunk = null;
    outputPng = null;

    // release also clears remapTable and paletteVariant, so both must be set again before the
    // next load.
    release();

    return sprite;
  }

  /**
   * Drops the section readers and mapping data and resets paletteVariant, then requests a
   * collection and yields the thread. With frameBytes null, a later loadFrame rereads the .pzf
   * resource.
   */
  public static final void release()
  {
    frameBytes = null;
    indexBytes = null;
    indexReader = null;
    frameReader = null;
    pixelReader = null;

    remapTable = null;
    mappingBytes = null;
    mappingReader = null;
    paletteVariant = -1;

    System.gc();
    Thread.yield();
  }

  /**
   * remapTable is sized before any frame is read because loadFrame writes slot numbers into it by
   * image id; each call replaces it.
   */
  public static final void loadFrames(String basePath, SpriteData sprite)
  {
    remapTable = new short[imageCount];

    // The byte is widened to int before the unsigned shift, so the mask keeps only the high
    // nibble; example: 0x90 (-112) gives 9, 0x10 gives 1.
    byte flagsByte = frameReader.byteAt(readPos - 3);
    frameFormat = flagsByte >>> 4 & 0xF;

    if (sprite.frameCount <= 0)
    {
      System.out.println("Error! (\u00b7\u00ce\u00b5\u00f9\u00c7\u00d2 \u00c7\u00c1\u00b7\u00b9\u00c0\u00d3 \u00b5\u00a5\u00c0\u00cc\u00c5\u00cd\u00b0\u00a1 \u00be\u00f8\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9  spr.totalFrameNum:" + sprite.frameCount + ")");
      return;
    }

    sprite.frames = new FrameBuffer[sprite.frameCount];
    for (int i = 0; i < sprite.frameCount; i++)
    {
      sprite.frames[i] = loadFrame(basePath, i);
    }

    usageFlags = null;
  }

  /**
   * Reads one frame record: a cell count byte, format-specific box records, then one cell record
   * of 7 bytes plus any extra bytes it declares.
   */
  public static final FrameBuffer loadFrame(String basePath, int index)
  {
    if (frameBytes == null)
    {
      frameBytes = ResourceUtil.readResource(ResourceUtil.getSharedBuffer().append(basePath).append(".pzf").toString());
      frameReader = new ByteReader(frameBytes);
    }

    int offsetField = 0;
    // The entry at readPos + index*4 is the record's offset; packed offsets count from the file
    // start, so dataOffset is subtracted.
    int pos = frameReader.readIntLE(readPos + index * 4);
    if (isPacked) pos -= dataOffset;

    byte count = frameBytes[(pos++)];
    FrameBuffer frame = new FrameBuffer(count);
    frame.cellCount = count;

    switch (frameFormat)
    {
    case 1:
    {
      // Format 1: a box count byte, then four little-endian shorts per box; example: 2 boxes take
      // 16 bytes.
      byte boxCount = frameBytes[(pos++)];

      if (boxCount > 0)
      {
        frame.allocateFrames(boxCount);
        for (int i = 0; i < boxCount; i++)
        {
          frame.posX[i] = frameReader.readShortLE(pos);
          pos += 2;
          frame.posY[i] = frameReader.readShortLE(pos);
          pos += 2;
          frame.posZ[i] = frameReader.readShortLE(pos);
          pos += 2;
          frame.timings[i] = frameReader.readShortLE(pos);
          pos += 2;
        }
      }
      else {
        pos += boxCount * 8;
      }
      break;
    }
    case 0:
    {
      // high nibble: position record count, low nibble: key record count
      byte posCount = (byte)(frameBytes[pos] >> 4 & 0xF);
      byte keyCount = (byte)(frameBytes[(pos++)] & 0xF);

      if ((posCount > 0) || (keyCount > 0))
      {
        frame.allocateKeyframes(posCount, keyCount);

        // Example: a count byte of 0x21 gives two position records and one key record, 12 bytes in
        // all, each field a signed byte.
        for (int i = 0; i < posCount; i++)
        {
          frame.posX[i] = frameBytes[(pos++)];
          frame.posY[i] = frameBytes[(pos++)];
          frame.posZ[i] = frameBytes[(pos++)];
          frame.timings[i] = frameBytes[(pos++)];
        }

        for (int i = 0; i < keyCount; i++)
        {
          frame.keyX[i] = frameBytes[(pos++)];
          frame.keyY[i] = frameBytes[(pos++)];
          frame.keyZ[i] = frameBytes[(pos++)];
          frame.keyTimes[i] = frameBytes[(pos++)];
        }
      }
      else {
        pos += posCount * 4 + keyCount * 4;
      }
      break;
    }
    default:
      break;
    }

    // usageFlags is reused from frame to frame, and made anew for a frame with more cells.
    if (usageFlags == null || usageFlags.length < count) usageFlags = new byte[count];

    byte delta = 0;
    byte extra = 0;

    // Cell record: id, x and y offset as little-endian shorts, then a count of extra bytes. pos
    // grows by that count, shifting later records; example: cell 0 with 2 extra bytes moves cell 1
    // from pos + 7 to pos + 9.
    for (int i = 0; i < count; i++) {
      int transformed = 0;
      frame.cellIds[i] = frameReader.readShortLE(pos + i * 7);
      frame.offsetsX[i] = frameReader.readShortLE(pos + 2 + i * 7);
      frame.offsetsY[i] = frameReader.readShortLE(pos + 4 + i * 7);

      delta = frameBytes[(pos + 6 + i * 7)];
      if (delta > 0) {
        offsetField = frameBytes[(pos + 7 + i * 7)];
        if (delta > 1) {
          extra = frameBytes[(pos + 8 + i * 7)];
        }

        // A first extra byte below 5 marks the cell transformed, else a second extra byte below 5
        // does; both values are handled alike below.
        if (offsetField < 5)
        {
          transformed = 1;
        }
        if ((delta > 1) && (extra < 5) && (transformed == 0))
        {
          transformed = 2;
        }

        pos += delta;

        if (imageCount > 0) {
          if (transformed > 0)
          {
            // transformed cells get an extra image slot after the regular images
            if (remapTable[frame.cellIds[i]] >= imageCount) { 
              frame.cellIds[i] = remapTable[frame.cellIds[i]];
            }
            else {
              remapTable[frame.cellIds[i]] = (short)(imageCount + remapCount);
              frame.cellIds[i] = remapTable[frame.cellIds[i]];
              if (transformed > 0)
                remapCount += 1;
            }
          }
        }
        else
        {
          // With no images loaded, a cell with extra bytes is marked 2 and one without is marked
          // 1.
          usageFlags[i] = 2;
        }
      } else if (imageCount == 0)
      {
        usageFlags[i] = 1;
      }

      if (imageCount > 0)
      {
        // With images present both writes above are skipped, since each requires imageCount to be
        // 0.
        usageFlags = null;
      }
    }

    return frame;
  }

  /**
   * Each section keeps its entry count as a little-endian short at readPos - 2; a reader never set
   * counts as 0.
   */
  public static final short readAnimationCount()
  {
    if (indexReader != null)
      return indexReader.readShortLE(readPos - 2);
    return 0;
  }

  public static final short readFrameCount()
  {
    if (frameReader != null)
      return frameReader.readShortLE(readPos - 2);
    return 0;
  }

  public static final short readImageCount()
  {
    if (pixelReader != null)
      return pixelReader.readShortLE(readPos - 2);
    return 0;
  }

  /**
   * Reads basePath + ".mpl"; loadSpriteFromFile calls this only when paletteVariant is set.
   */
  public static final void loadMappings(String basePath)
  {
    mappingBytes = ResourceUtil.readResource(ResourceUtil.getSharedBuffer().append(basePath).append(".mpl").toString());
    mappingReader = new ByteReader(mappingBytes);
  }

  /**
   * Fills the palette chunk from the loaded palette mapping table.
   * Returns false when the table holds no usable entry.
   */
   private static boolean applyMapping(byte[] target, int targetPos, byte mappingIndex, int animIndex, int colorCount, int frameIndex, int paletteStart)
   {
     int pos = 0;

    // The first byte selects the layout: 1 and 17 start with a list of ids, 33 with variant
    // offsets, and other values end with false.
    byte mode = mappingReader.byteAt(pos);
    pos++;

    if ((mode == 1) || (mode == 17))
    {
      short entryCount = mappingReader.readShortLE(pos);
      pos += 2;
      int found = 0;

      // Searches the list of shorts for the id passed as animIndex; reaching the last entry
      // without a match returns false with nothing written.
      for (short idx = 0; idx < entryCount; idx += 1)
      {
        found = mappingReader.readShortLE(pos);
        pos += 2;

        if (found == animIndex)
        {
          found = idx - 1;

          pos += 2 * (entryCount - found);
          break;
        }
        if (idx >= entryCount - 1)
        {
          System.out.println("Error! \u00c7\u00d8\u00b4\u00e7 \u00b8\u00f0\u00b5\u00e2\u00c0\u00ba \u00c6\u00c8\u00b7\u00b9\u00c6\u00ae\u00c1\u00a4\u00ba\u00b8\u00b8\u00a6 \u00b0\u00a1\u00c1\u00f6\u00b0\u00ed \u00c0\u00d6\u00c1\u00f6 \u00be\u00ca\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.. return null");
          return false;
        }
      }
      int tableEntry = pos + 4 * found;
      // The int at tableEntry is an absolute position in the mapping data, so pos ends equal to
      // it.
      pos = tableEntry + (mappingReader.readIntLE(tableEntry) - tableEntry);
    }

    // Number of variants; mappingIndex must be below it.
    byte variantCount = mappingReader.byteAt(pos);
    pos++;

    // mappingIndex is a signed byte, so a paletteVariant above 127 wraps negative and passes
    // this check.
    if (mappingIndex >= variantCount)
    {
      System.out.println("Error! \u00b0\u00a1\u00c1\u00f6\u00b0\u00ed \u00c0\u00d6\u00b4\u00c2 \u00c6\u00c8\u00b7\u00b9\u00c6\u00ae \u00c1\u00be\u00b7\u00f9\u00b8\u00a6 \u00c3\u00ca\u00b0\u00fa\u00c7\u00d5\u00b4\u00cf\u00b4\u00d9.. return null");
      return false;
    }

    if (mode == 33)
    {

      // Mode 33 stores one absolute int position per variant; pos jumps to the one for
      // mappingIndex.
      for (int i = 0; i < variantCount; i += 1)
      {
        int nextOffset = mappingReader.readIntLE(pos);
        pos += 4;

        if (i == mappingIndex)
        {
          pos += nextOffset - pos;

          break;
        }
      }
    }

    int pixelCount;
    for (int i = 0; i < variantCount; i += 1)
    {
      // Mode 1 lays variants end to end: a count byte, count*3 colour bytes and 4 more; example:
      // skipping 16 colours moves pos by 1 + 48 + 4 = 53. The matching variant's bytes fill target
      // from targetPos to its end.
      if (mode == 1)
      {
        pixelCount = mappingReader.byteAt(pos);
        pos++;

        if (i == mappingIndex)
        {
          System.arraycopy(mappingBytes, pos, target, targetPos, target.length - targetPos);
          return true;
        }
        pos += pixelCount * 3 + 4;
      }
      else
      {
        if (mode == 17)
        {
          // Refused when fallbackMode is 1, returning false with nothing written.
          if ((paletteVariant > -1) && (fallbackMode == 1))
          {
            System.out.println("Error! \u00bd\u00ba\u00c6\u00ae\u00b8\u00b2\u00b7\u00ce\u00b5\u00f9 \u00b9\u00e6\u00bd\u00c4\u00bf\u00a1\u00bc\u00ad \u00c0\u00cf\u00ba\u00ce \u00c6\u00c8\u00b7\u00b9\u00c6\u00ae\u00ba\u00af\u00b0\u00e6\u00c0\u00ba \u00c1\u00f6\u00bf\u00f8\u00c7\u00cf\u00c1\u00f6 \u00be\u00ca\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.. return null");
            return false;
          }
          pixelCount = mappingReader.byteAt(pos);
          pos++;

          // Variant blocks are 4*pixelCount + 5 bytes; example: pixelCount 3 and mappingIndex 2
          // put the block at pos + 34. Each entry is a palette position and 3 colour bytes.
          int blockPos = pos + mappingIndex * (4 * pixelCount + 1 + 4);

          // replaced colours come from the mapping, the others from the shared palette
          byte remaining = (byte)pixelCount;
          for (int col = 1; col <= colorCount; col++)
          {
            int idx = frameIndex + col;
            byte mapEntry = mappingReader.byteAt(blockPos);

            // Entries must be in ascending position order, since only the next unused entry is
            // compared; position 0 replaces the first colour.
            if ((remaining > 0) && (col == mapEntry + 1))
            {
              target[(targetPos++)] = mappingBytes[(blockPos + 1)];
              target[(targetPos++)] = mappingBytes[(blockPos + 2)];
              target[(targetPos++)] = mappingBytes[(blockPos + 3)];
              blockPos += 4;
              remaining -= 1;
            }
            else
            {
              // Shared RGB entries start 8 bytes after the palette's length field; example: index
              // 5 reads from paletteStart + 23.
              int palIdx = pixelBytes[idx] & 0xFF;
              target[(targetPos++)] = pixelBytes[(paletteStart + 8 + palIdx * 3)];
              target[(targetPos++)] = pixelBytes[(paletteStart + 9 + palIdx * 3)];
              target[(targetPos++)] = pixelBytes[(paletteStart + 10 + palIdx * 3)];
            }

          }

          // The 4 bytes after the used entries fill the chunk's last field.
          target[(target.length - 4)] = mappingReader.byteAt(blockPos++);
          target[(target.length - 3)] = mappingReader.byteAt(blockPos++);
          target[(target.length - 2)] = mappingReader.byteAt(blockPos++);
          target[(target.length - 1)] = mappingReader.byteAt(blockPos);

          return true;
        }
        if (mode == 33)
        {
          // Skips the variant's first byte and copies the rest of target from the bytes after it.
          pos++;

          System.arraycopy(mappingBytes, pos, target, targetPos, target.length - targetPos);

          return true;
        }
      }
    }
    return false;
  }

  /**
   * Fills a per-image palette: the colorCount indices after the count byte at frameIndex each
   * select 3 shared RGB bytes, and the 4 bytes after the indices fill the last field. Returns the
   * position after the RGB data; example: colorCount 2 at frameIndex 100 reads indices 101 and 102
   * and bytes 103 to 106.
   */
  private static int copyAlphaTail(byte[] target, int targetPos, int colorCount, int frameIndex, int paletteStart)
  {
    for (int col = 1; col <= colorCount; col++)
    {
      int idx = frameIndex + col;
      int palIdx = pixelBytes[idx] & 0xFF;
      target[(targetPos++)] = pixelBytes[(paletteStart + 8 + palIdx * 3)];
      target[(targetPos++)] = pixelBytes[(paletteStart + 9 + palIdx * 3)];
      target[(targetPos++)] = pixelBytes[(paletteStart + 10 + palIdx * 3)];
    }

    target[(target.length - 4)] = pixelBytes[(frameIndex + 1 + colorCount)];
    target[(target.length - 3)] = pixelBytes[(frameIndex + 2 + colorCount)];
    target[(target.length - 2)] = pixelBytes[(frameIndex + 3 + colorCount)];
    target[(target.length - 1)] = pixelBytes[(frameIndex + 4 + colorCount)];

    return targetPos;
  }

  /**
   * The type byte is at 0 packed and 4 otherwise; type 4 decodes a sheet with a cell table, other
   * types decode individual images through decodeImages mode 0, which needs remapTable from
   * loadFrames.
   */
  public static final void loadImages(SpriteData sprite)
  {
    int base = 0;
    if (!isPacked) {
      base = 4;
    }
    byte typeByte = pixelBytes[base];
    if (typeByte == 4)
    {
      sprite.imageType = typeByte;
      sprite.images = decodeColorImages(sprite);
    }
    else
    {
      // decodeImages reads the flags and offset table through this reader from readPos.
      pixelReader = new ByteReader(pixelBytes);
      sprite.images = decodeImages(0, sprite.imageCount, true, (byte)0);
    }
  }

  /**
   * Decodes a sheet: cell count short, image count byte, a skipped byte, shared palette and
   * transparency chunks, then per image 4 skipped bytes (8 before the first), width, height, 4
   * more bytes and a data chunk, and finally the cell table. It sets readPos itself.
   */
  public static final Image[] decodeColorImages(SpriteData sprite)
  {
    int base = 0;
    if (!isPacked) {
      base = 4;
    }
    byte countLo = pixelBytes[(1 + base)];
    byte countHi = pixelBytes[(2 + base)];

    // Little-endian: bytes 0x2C, 0x01 give 300 cells.
    short cellCount = (short)(countHi << 8 & 0xFF00 | countLo << 0 & 0xFF);

    byte imageTotal = pixelBytes[(3 + base)];

    Image[] images = new Image[imageTotal];
   
    int p = 0;

    readPos = (5 + base);
    byte pal0 = pixelBytes[(0 + readPos)];
    byte pal1 = pixelBytes[(1 + readPos)];
    byte pal2 = pixelBytes[(2 + readPos)];
    byte pal3 = pixelBytes[(3 + readPos)];
    // Big-endian: bytes 0, 0, 3, 0 give 768, and copyChunk then moves readPos by 780.
    int paletteLen = pal3 << 0 & 0xFF | pal2 << 8 & 0xFF00 | pal1 << 16 & 0xFF0000 | pal0 << 24 & 0xFF000000;
    readPos += copyChunk(readPos, paletteLen, 1);

    byte trns0 = pixelBytes[(0 + readPos)];
    byte trns1 = pixelBytes[(1 + readPos)];
    byte trns2 = pixelBytes[(2 + readPos)];
    byte trns3 = pixelBytes[(3 + readPos)];
    int trnsLen = trns3 << 0 & 0xFF | trns2 << 8 & 0xFF00 | trns1 << 16 & 0xFF0000 | trns0 << 24 & 0xFF000000;
    readPos += copyChunk(readPos, trnsLen, 2);

    readPos += 4;
    int chunkSize = 0;

    for (int i = 0; i < imageTotal; i++)
    {
      readPos += 4;
      int frameBase = readPos - 7;
      frameBase += 4;

      if (paletteVariant > -1)
      {
        applyMapping(paletteChunk, 8, (byte)paletteVariant, 0, 0, 0, 0);
      }

      p = readPos;

      byte pb1 = pixelBytes[(0 + p)];
      byte pb2 = pixelBytes[(1 + p)];

      imageWidth = (short)(pb2 << 8 & 0xFF00 | pb1 << 0 & 0xFF);
      p += 2;

      pb1 = pixelBytes[(0 + p)];
      pb2 = pixelBytes[(1 + p)];

      imageHeight = (short)(pb2 << 8 & 0xFF00 | pb1 << 0 & 0xFF);
      p += 2;

      pb1 = pixelBytes[(0 + p)];
      byte pb3 = pixelBytes[(1 + p)];
      byte pb4 = pixelBytes[(2 + p)];
      byte pb5 = pixelBytes[(3 + p)];

      checksum = (pb5 << 0 & 0xFF | pb4 << 8 & 0xFF00 | pb3 << 16 & 0xFF0000 | pb1 << 24 & 0xFF000000);
      p += 4;

      pb1 = pixelBytes[(0 + p)];
      pb3 = pixelBytes[(1 + p)];
      pb4 = pixelBytes[(2 + p)];
      pb5 = pixelBytes[(3 + p)];
      chunkSize = copyChunk(p, pb5 << 0 & 0xFF | pb4 << 8 & 0xFF00 | pb3 << 16 & 0xFF0000 | pb1 << 24 & 0xFF000000, 3);

      // frameBase + chunkSize is at least the three chunk sizes buildPng copies; createImage
      // decodes only up to the returned end.
      int pngLen = buildPng(i, frameBase + chunkSize);

      try
      {
        images[i] = Image.createImage(outputPng, 0, pngLen);
      }
      catch (Exception e)
      {
        System.out.println(" createImgBaseball() ,i=" + i + ",error,e=" + e);
      }

      outputPng = null;

      // the one palette serves every image of the sheet
      if (rgbFlag == 0 && i == imageTotal - 1)
      {
        paletteChunk = null;
        trnsChunk = null;
      }
      idatChunk = null;
      // the next image starts after this one's data chunk
      readPos = p + chunkSize;
    }

    p += chunkSize;

    // cell table: type byte followed by x, y, width and height as little-endian shorts
    sprite.allocateCells(cellCount);
    // Each cell record is 9 bytes, a type byte selecting the sheet image then x, y, width and
    // height as little-endian shorts; example: cell 2 starts 18 bytes into the table.
    for (int i = 0; i < cellCount; i++)
    {
      sprite.cellTypes[i] = pixelBytes[p];
      p++;

      byte pb1 = pixelBytes[(0 + p)];
      byte pb2 = pixelBytes[(1 + p)];
      sprite.cellX[i] = (short)(pb2 << 8 & 0xFF00 | pb1 << 0 & 0xFF);
      p += 2;

      pb1 = pixelBytes[(0 + p)];
      pb2 = pixelBytes[(1 + p)];
      sprite.cellY[i] = (short)(pb2 << 8 & 0xFF00 | pb1 << 0 & 0xFF);
      p += 2;

      pb1 = pixelBytes[(0 + p)];
      pb2 = pixelBytes[(1 + p)];
      sprite.cellWidths[i] = (short)(pb2 << 8 & 0xFF00 | pb1 << 0 & 0xFF);
      p += 2;

      pb1 = pixelBytes[(0 + p)];
      pb2 = pixelBytes[(1 + p)];
      sprite.cellHeights[i] = (short)(pb2 << 8 & 0xFF00 | pb1 << 0 & 0xFF);
      p += 2;
    }

    // As at the end of decodeImages, the shared chunks are dropped and the recolouring reset.
    paletteChunk = null;
    trnsChunk = null;
    paletteVariant = -1;

    return images;
  }
}
