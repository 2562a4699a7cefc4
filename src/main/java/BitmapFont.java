/*
 * Draws and measures text with either a bitmap font cut from PNG page images or, until loadFont
 * succeeds, the small bold system font. loadFont decodes page 0 from the PNG and builds each
 * further colour page by writing a palette array passed to the constructor over the PNG palette.
 * It also reads the metrics resource into the charset, glyph-part, source-rectangle and width
 * tables, which getCharWidth, getStringWidth and drawText index by a character's position in the
 * charset. setColorMode chooses the page that drawText draws from. wrapText and wrapLines split
 * text into lines and pages using these widths and getLineHeight.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Advance width for each charset index, read as signed bytes from the metrics.
     */
    private int charWidths[];
    private int fontHeight;
    private int lineHeight;
    private int spaceWidth;
    private int charSpacing;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private Font systemFont;
    private boolean imageFontLoaded;
    private int colorMode;
    public int pageCount;
    /**
     * Decoded page images, one per colour mode; drawText always draws from pages[colorMode].
     */
    private Image pages[];
    private String charset;
    private int glyphParts[][];
    /**
     * For each rectangle: x, y, width and height on the page image, referenced by index from
     * glyphParts.
     */
    private int sourceRects[][];
    /**
     * When 1, each glyph part is drawn a second time one pixel to the right, and string width
     * grows by one.
     */
    private int boldFlag;
    /**
     * Palette bytes for each colour page; loadFont writes entries from index 1 upward over the PNG
     * palette, and page 0 keeps the palette stored in the PNG.
     */
    private byte pageData[][];

    public BitmapFont() {
        this(null);
    }

    public BitmapFont(byte[][] pages) {
        colorMode = 0;
        imageFontLoaded = false;
        // With no palette arrays the font has a single page, the PNG as stored.
        if (pages == null) {
            pageCount = 1;
        } else {
            pageCount = pages.length;
        }
        pageData = pages;
        // Used for measuring and drawing whenever imageFontLoaded is false.
        systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boldFlag = 0;
    }

    public final void setColorMode(int mode) {
        // Modes above the last page fall back to 0; with pageCount 3, mode 5 becomes 0.
        if (mode > pageCount - 1) {
            mode = 0;
        }
        colorMode = mode;
    }

    public final int getLineHeight() {
        if (imageFontLoaded) {
            // The image font reports fontHeight from the metrics here, not the lineHeight field.
            return fontHeight;
        } else {
            return systemFont.getHeight();
        }
    }

    public final int getStringWidth(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }

        if (imageFontLoaded) {
            // Each character adds its width plus charSpacing, and the trailing spacing is removed
            // at the end; widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12, or 13 in bold.
            int width = 0;
            for (int index = 0; index < s.length(); index++) {
                width += getCharWidth(s.charAt(index)) + charSpacing;
            }

            if (boldFlag == 1) {
                width++;
            }

            width -= charSpacing;
            return width;
        } else {
            return systemFont.stringWidth(s);
        }
    }

    public final int getCharWidth(char c) {
        if (imageFontLoaded) {
            int result = 0;
            int index = 0;

            if (c == ' ') {
                result = spaceWidth;
            } else {
                // Characters missing from the charset measure 0.
                index = charset.indexOf(c);
                if (-1 != index) {
                    result = charWidths[index];
                }
            }
            return result;
        }
        return systemFont.charWidth(c);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (imageFontLoaded) {
            // Horizontal shift applies only when LEFT is not set; a 40-pixel string with HCENTER
            // starts 20 pixels left of x.
            if ((anchor & Graphics.LEFT) == 0) {
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= getStringWidth(text) / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= getStringWidth(text);
                }
            }

            // y becomes the origin that glyph offsets are added to; with fontHeight 12 and
            // lineHeight 10, TOP adds 12, BOTTOM subtracts 2, VCENTER adds 6 and BASELINE adds 10,
            // while no vertical bit leaves y as given.
            if ((anchor & Graphics.BASELINE) == 0) {
                if ((anchor & Graphics.TOP) != 0) {
                    y += fontHeight;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y += -(fontHeight - lineHeight);
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    y += fontHeight / 2;
                }
            } else {
                y += lineHeight;
            }
            // The clip is saved once here; drawGlyphPart narrows it for each part and then sets
            // this saved rectangle back.
            saveClip(g);
            int i = 0;

            try {
                for (; i < text.length(); i++) {
                    char c = text.charAt(i);
                    int index = charset.indexOf(c);
                    // Space is tested first, so it always advances by spaceWidth plus charSpacing
                    // whatever its charset index.
                    if (c == ' ') {
                        x += spaceWidth + charSpacing;
                    } else if (-1 != index) {
                        // A character whose glyph entry is null, or that is absent from the
                        // charset, is neither drawn nor advanced.
                        if (null != glyphParts[index]) {
                            // each glyph part is a triple: source rect index, x offset, y offset
                            for (int part = 0; part < glyphParts[index].length / 3; part++) {
                                int rectIndex = glyphParts[index][part * 3];
                                int offsetX = glyphParts[index][part * 3 + 1];
                                int offsetY = glyphParts[index][part * 3 + 2];
                                int srcX = sourceRects[rectIndex][0];
                                int srcY = sourceRects[rectIndex][1];
                                int srcWidth = sourceRects[rectIndex][2];
                                int srcHeight = sourceRects[rectIndex][3];
                                // Each part copies one source rectangle from the current colour
                                // page to the pen position plus its offset.
                                drawGlyphPart(g, pages[colorMode], x + offsetX, y + offsetY, srcX, srcY, srcWidth, srcHeight);

                                if (boldFlag == 1) {
                                    drawGlyphPart(g, pages[colorMode], x + offsetX + 1, y + offsetY, srcX, srcY, srcWidth, srcHeight);
                                }
                            }
                            // The pen advances once per character, after all its parts, by the
                            // metrics width rather than the drawn rectangle sizes.
                            x += charWidths[index] + charSpacing;
                        }
                    }
                }
            } catch (Exception e) {
                restoreClip(g);
            }
            return;
        } else {
            g.setFont(systemFont);
            // Colour modes above 2 keep whatever colour the Graphics already has.
            switch (colorMode) {
                case 0:
                    g.setColor(0xffffff); // white
                    break;
                case 1:
                    g.setColor(0x0); // black
                    break;
                case 2:
                    g.setColor(0x777777); // gray
                    break;
                default:
                    break;
            }

            // MIDP drawString does not accept VCENTER, so it becomes TOP and y moves up by half
            // the font height less 2; a 14-pixel font moves y up by 5.
            if ((anchor & Graphics.VCENTER) != 0) {
                anchor &= ~Graphics.VCENTER;
                anchor |= Graphics.TOP;

                y -= (systemFont.getHeight() / 2) - 2;
            }

            g.drawString(text, x, y, anchor);
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole page shifted so that source (x_src,
     * y_src) lands on (x_dest, y_dest); source (20, 0) drawn at (5, 7) places the page at (-15,
     * 7).
     */
    private void drawGlyphPart(Graphics g, Image src, int x_dest, int y_dest, int x_src, int y_src, int width, int height) {
        g.setClip(x_dest, y_dest, width, height);
        g.drawImage(src, x_dest - x_src, y_dest - y_src, Graphics.LEFT | Graphics.TOP);
        restoreClip(g);
    }

    /**
     * Any failure leaves the system font in use.
     * Pages other than 0 are palette-patched copies of the same PNG bytes.
     */
    public final void loadFont(String imagePath, String metricsPath) {
        // imageFontLoaded turns true only after every table has been read, so any exception
        // part-way leaves drawing on the system font.
        try {
            if (null == imagePath || null == metricsPath) {
                imageFontLoaded = false;
                return;
            }

            pages = new Image[pageCount];
            byte[] imageData = readAllBytes(imagePath);

            pages[0] = Image.createImage(imageData, 0, imageData.length);
            // Needs pageData to hold at least pageCount entries; with the no-argument constructor
            // pageCount is 1 and this loop does not run.
            for (int i = 1; i < pageCount; i++) {
                pages[i] = patchPalette(imageData, pageData[i]);
            }

            // Metrics layout: an int that is skipped, the UTF charset, glyph part lists, source
            // rectangles, widths, then four single bytes for heights and spacing.
            DataInputStream metrics = new DataInputStream(getClass().getResourceAsStream(metricsPath));
            metrics.readInt();

            charset = metrics.readUTF();

            int glyphCount = metrics.readShort();

            glyphParts = new int[glyphCount][];

            for (int j = 0; j < glyphCount; j++) {
                byte partLength;
                // A length byte of -1 leaves that glyph's entry null; otherwise that many shorts
                // follow.
                if ((partLength = metrics.readByte()) != -1) {
                    glyphParts[j] = new int[partLength];
                    for (int j1 = 0; j1 < partLength; j1++) {
                        glyphParts[j][j1] = metrics.readShort();
                    }
                }
            }

            // Four shorts per rectangle, used by drawText as x, y, width and height.
            int rectCount = metrics.readShort();
            sourceRects = new int[rectCount][];
            for (int rect = 0; rect < rectCount; rect++) {
                sourceRects[rect] = new int[4];
                for (int k = 0; k < 4; k++) {
                    sourceRects[rect][k] = metrics.readShort();
                }
            }

            int widthCount = metrics.readShort();
            charWidths = new int[widthCount];
            for (int j = 0; j < widthCount; j++) {
                charWidths[j] = metrics.readByte();
            }

            // These four values are signed bytes, so each lies between -128 and 127.
            fontHeight = metrics.readByte();
            lineHeight = metrics.readByte();
            spaceWidth = metrics.readByte();
            charSpacing = metrics.readByte();
            metrics.close();
            System.gc();
            imageFontLoaded = true;
            return;
        } catch (Exception ex) {
            imageFontLoaded = false;
        }
    }

    /**
     * Finds the ASCII PLTE chunk tag and overwrites the bytes right after it with color, on a
     * copy, so that the same PNG bytes can be patched again for other pages; returns null if
     * copying or decoding throws.
     */
    public final Image patchPalette(byte[] data, byte[] color) {
        int pos = 0;
        try {
            // Starting at 16 means a tag match can begin no earlier than byte 13; if the tag ends
            // at byte 40, pos is 41, the first palette byte.
            for (int i = 16; i < data.length; i++) {
                if (data[i - 3] == 'P' && data[i - 2] == 'L' && data[i - 1] == 'T' && data[i - 0] == 'E') {
                    pos = i + 1;
                    break;
                }
            }

            byte[] pd = new byte[data.length];
            System.arraycopy(data, 0, pd, 0, data.length);
            System.arraycopy(color, 0, pd, pos, color.length);

            return Image.createImage(pd, 0, pd.length);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A single saved rectangle is kept, so a second saveClip before restoreClip overwrites the
     * first.
     */
    public final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public final void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Reads the resource in 2048-byte chunks until end of stream.
     */
    private byte[] readAllBytes(String path) throws IOException {
        InputStream input = getClass().getResourceAsStream(path);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte buffer[] = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }

        input.close();
        return output.toByteArray();
    }

    // Replaces spaces with '|' line breaks where the next word would exceed maxWidth.
    private char[] wrapText(String text, int maxWidth) {
        int textLen = text.length();

        int textWidth = 0;

        // Local copy shadows the field; for the system font it is the system width of a space.
        int spaceWidth = getCharWidth(' ');
        char chars[] = text.toCharArray();
        // textWidth holds the width of the current line so far and is reset at each line break.
        for (int k = 0; k < textLen; k++) {
            if (chars[k] == ' ') {
                int textIndex = k + 1;
                int wordWidth = 0;
                if (textIndex < textLen) {
                    // Measures the next word up to a space, break character or the end of the
                    // text, stopping early once line plus word already exceeds maxWidth.
                    while (chars[textIndex] != ' ' && chars[textIndex] != '|' && chars[textIndex] != '\266' && (wordWidth + textWidth) <= maxWidth) {
                        wordWidth += getCharWidth(chars[textIndex]) + charSpacing;
                        if (++textIndex >= textLen) {
                            break;
                        }
                    }
                }

                // Example: maxWidth 30, letters 5 wide, spacing 1, space 3; in "aaa bbb" the line
                // is 18 and the word 18, 3 + 18 + 18 = 39 > 30, so the space becomes '|'.
                if (spaceWidth + (wordWidth + textWidth) > maxWidth) {
                    chars[k] = '|';
                } else {
                    textWidth += spaceWidth;
                }
            }

            // Break characters reset the line width; a kept space was already counted above, and
            // every other character adds its width plus charSpacing.
            if (chars[k] == '|'
                    || chars[k] == '\266'
                    || chars[k] == ' ') {
                if (chars[k] == '|'
                        || chars[k] == '\266') {
                    textWidth = 0;
                }
            } else {
                textWidth += getCharWidth(chars[k]) + charSpacing;
            }
        }

        return chars;
    }

    /**
     * Returns pages of lines: each '|' or '\266' ends a line, and a page ends after as many lines
     * as fit in maxHeight or at any '\266'.
     */
    public final String[][] wrapLines(String text, int maxWidth, int maxHeight) {
        Vector pagesList = new Vector();
        Vector lines = new Vector();
        StringBuffer stringBuffer = new StringBuffer();
        // With maxHeight 40 and a line height of 12, each page holds 3 lines.
        int linesLeft = maxHeight / getLineHeight();
        char chars[] = wrapText(text, maxWidth);
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            if (chars[index] == '|'
                    || chars[index] == '\266') {
                lines.addElement(stringBuffer.toString());
                stringBuffer = new StringBuffer();
                linesLeft--;
            } else {
                stringBuffer.append(chars[index]);
            }
            // The break character is not copied into any line, and the page closes after the line
            // that used up the count.
            if (linesLeft <= 0
                    || chars[index] == '\266') {
                pagesList.addElement(lines);
                lines = new Vector();
                linesLeft = maxHeight / getLineHeight();
            }
        }

        // Text after the last break becomes the final line; text ending exactly on a full page
        // gives a last page holding one empty string.
        lines.addElement(stringBuffer.toString());
        pagesList.addElement(lines);

        String[][] result = new String[pagesList.size()][];
        for (int page = 0; page < result.length; page++) {
            Vector pageLines = (Vector) pagesList.elementAt(page);
            result[page] = new String[pageLines.size()];
            for (int line = 0; line < result[page].length; line++) {
                result[page][line] = (String) pageLines.elementAt(line);
            }
        }

        return result;
    }
}
