/*
 * Loads a classpath resource as text and splits it into named sections of lines, kept in a
 * Hashtable that maps each section name to a String array. parse gets the text from readText,
 * which decodes the bytes from readResourceBytes and drops everything before the first '['. It
 * then collects the non-blank lines under the most recent bracketed header. getSection looks
 * sections up, and clear empties the table; parse adds to what is already there, and a repeated
 * name replaces the earlier lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class IniReader {
    public Hashtable sections;

    public final void clear()
    {
        sections=null;
        // The old table is unreachable from this object before collection is requested.
        System.gc();
        sections=new Hashtable();
    }

    public IniReader() {
        this.sections = new Hashtable();
    }

    public IniReader(String fileName) throws IOException {
        this.sections = new Hashtable();
        this.parse(fileName);
    }

    /**
     * Lines before the first header and blank lines are ignored, and a section with no lines is
     * never stored. Kept lines keep their spacing, since trim only tests for blankness. Example:
     * "[a]\nk=1\n" stores a -> {"k=1"}; the empty text after the last newline ends the loop and
     * flushes a.
     */
    public final void parse(String fileName) throws IOException {
        int lineStart = 0;
        String section = null;
        Vector lines = new Vector();
        String text = this.readText(fileName);

        while (true) {
            int lineEnd = text.indexOf("\n", lineStart);
            // a '\r' before '\n' is cut off as well (CRLF lines)
            String line = text.substring(lineStart, lineEnd == -1 ? text.length()
                    : lineEnd > lineStart && text.charAt(lineEnd - 1) == '\r' ? lineEnd - 1 : lineEnd);
            // The last line has no newline after it, so it is added here, before the flush below
            // sees lineEnd == -1.
            if (lineEnd == -1 && section != null && line != null && line.trim().length() > 0) {
                lines.addElement(line);
            }

            if (line.startsWith("[") && line.endsWith("]") || lineEnd == -1) {
                if (section != null && lines.size() > 0) {
                    String[] sectionLines = new String[lines.size()];
                    lines.copyInto(sectionLines);
                    this.sections.put(section, sectionLines);
                }

                if (lineEnd == -1) {
                    return;
                }

                // The brackets are stripped but the name is not trimmed, so "[ a ]" is stored
                // under " a ".
                section = line.substring(1, line.length() - 1);
                lines = new Vector();
            } else if (section != null && line != null && line.trim().length() > 0) {
                lines.addElement(line);
            }

            ++lineEnd;
            lineStart = lineEnd;
        }

    }

    // Decodes the resource as UTF-8 and returns the text from the first '['
    public final String readText(String fileName) throws IOException {
        byte[] buf = readResourceBytes(fileName);
        if (buf==null) throw new IOException("resource not found: " + fileName);
        int length = buf.length;
        // One char per byte is enough room, since every decoded char uses at least one byte.
        char[] chars = new char[length];
        int count = 0;
        int index=0;
        for (;index < length;) {
            int lead = buf[index] & 255;
            // The lead byte's high nibble gives the sequence length: 0-7 one byte, 12-13 two, 14
            // three. A continuation byte as lead, a lead of 15, or a cut-off or malformed sequence
            // returns the whole buffer in the platform charset, untrimmed. Example: C3 A9 gives
            // (0x03 << 6) | 0x29 = 0xE9.
            switch (lead >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    index++;
                    chars[count++] = (char)lead;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                    return new String(buf, 0, length);
                case 12:
                case 13:
                    index += 2;
                    if (index > length) {
                        return new String(buf, 0, length);
                    }

                    byte second = buf[index - 1];
                    if ((second & 192) != 128) {
                        return new String(buf, 0, length);
                    }

                    chars[count++] = (char)((lead & 31) << 6 | second & 63);
                    break;
                case 14:
                    index += 3;
                    if (index > length) {
                        return new String(buf, 0, length);
                    }

                    byte middle = buf[index - 2];
                    byte last = buf[index - 1];
                    if ((middle & 192) != 128 || (last & 192) != 128) {
                        return new String(buf, 0, length);
                    }

                    chars[count++] = (char)((lead & 15) << 12 | (middle & 63) << 6 | (last & 63) << 0);
            }
        }

        // With no '[' at all, index ends at count and an empty string is returned.
        for (index = 0; index < count && chars[index] != '['; index++) {
            ;
        }

        return new String(chars, index, count - index);
    }

    /**
     * resourceBytes is set only after the whole stream is read, so a missing resource or any
     * exception while reading yields null; both streams are closed either way.
     */
    public final byte[] readResourceBytes(String fileName) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        byte[] resourceBytes = null;
        try {
            inputStream = getClass().getResourceAsStream(fileName);
            if (inputStream != null) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                int byteRead;
                while ((byteRead = inputStream.read()) >= 0) {
                    byteArrayOutputStream.write(byteRead);
                }
                resourceBytes = byteArrayOutputStream.toByteArray();
            }
        } catch (Exception e) {

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
        return resourceBytes;
    }

    /**
     * A null key and a missing key both give null, the first by way of the catch; otherwise the
     * stored array itself is returned.
     */
    public final String[] getSection(String key) {
        try {
            if (key == null) {
                throw new NullPointerException("key is null");
            } else {
                return this.sections.get(key) == null ? null : (String[])this.sections.get(key);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
