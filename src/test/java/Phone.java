/*
 * Installs MicroEmulator's J2SE device with a display component that shows nothing, so lcdui
 * images and graphics work in plain JUnit, and reads pixels back for assertions: one pixel as RGB,
 * or a whole image as a string of colour letters. install has to run before any lcdui call and
 * does nothing once a device is set, so every test class can call it in the same JVM.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Installs MicroEmulator's J2SE device without a window, so that lcdui works headless.
 */
final class Phone {

    static void install() throws Exception {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources resolve on the test classpath through Phone's class, where the test
            // resources and the files SpriteBuilder writes lie.
            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // Every platform request is refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare directly with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    private static final int[] NAMED = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0xFFFFFF};

    /**
     * The image's rows, joined with '/': '.' for a transparent pixel, else r, g, b, y, m, w for
     * red, green, blue, yellow, magenta and white, '?' for another colour.
     */
    static String rows(Image image) {
        StringBuffer rows = new StringBuffer();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // A '/' opens every row after the first.
            if (i > 0 && i % image.getWidth() == 0) {
                rows.append('/');
            }
            // Alpha 0 gives '.'; otherwise the loop tries each named colour and stops at the first
            // match, leaving '?' if none matches: opaque 0x0000FF stops at k = 2, giving 'b'.
            char name = rgb[i] >>> 24 == 0 ? '.' : '?';
            for (int k = 0; k < NAMED.length && name == '?'; k++) {
                name = (rgb[i] & 0xFFFFFF) == NAMED[k] ? "rgbymw".charAt(k) : '?';
            }
            rows.append(name);
        }
        return rows.toString();
    }
}
