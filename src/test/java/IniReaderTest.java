import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class IniReaderTest {

    @Test
    public void readsEachSectionsNonBlankLines() throws IOException {
        // CRLF lines: "pre[amble", [a] one, [b] x, a blank line, spaces, y, [a] three, [c] last
        IniReader ini = new IniReader("/test.ini");
        // Blank lines give no entries.
        assertArrayEquals(new String[] {"x", "y"}, ini.getSection("b"));
        // the repeated section replaces the earlier one
        assertArrayEquals(new String[] {"three"}, ini.getSection("a"));
        // the last line, without a line end, is kept
        assertArrayEquals(new String[] {"last"}, ini.getSection("c"));
        // "[amble", before the first header, belongs to no section
        assertEquals(3, ini.sections.size());
        assertNull(ini.getSection("d"));
        // A null name gives null too, not an exception.
        assertNull(ini.getSection(null));
    }

    @Test
    public void readsLfLinesWhole() throws IOException {
        // LF lines: [a] one, a blank line, [b] two
        IniReader ini = new IniReader("/lf.ini");
        // LF alone ends a line; no character is cut from "one".
        assertArrayEquals(new String[] {"one"}, ini.getSection("a"));
        assertArrayEquals(new String[] {"two"}, ini.getSection("b"));
    }

    @Test(expected = IOException.class)
    public void aMissingResourceThrows() throws IOException {
        // A missing resource throws rather than giving an empty reader.
        new IniReader("/missing.ini");
    }
}
