/*
 * Static drawing helpers for MIDP Graphics. The colour helpers save the current colour, draw
 * through setDrawColor and put the colour back, so callers keep their own colour. drawClipImage
 * does the same for the clip rectangle while drawing one window of an image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * Colour codes -1 and -2 both map to white; any other value is passed as an RGB colour.
     */
    public static final void setDrawColor(Graphics graphics, int color) {
        switch (color) {
            case -1:
                graphics.setColor(0xffffff);
                break; // white

            case -2:
                graphics.setColor(0xffffff);
                break; // white

            default:
                graphics.setColor(color);
                break;
        }
    }

    /**
     * Fills from the origin with code -2, which is white.
     */
    public static final void fillBackground(Graphics graphics, int width, int height) {
        int savedColor = graphics.getColor();
        setDrawColor(graphics, -2);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(savedColor);
    }

    public static final void drawImageIfPresent(Graphics g, int x, int y, Image image) {
        if (null != image) {
            // Anchor 0 draws the image with its top-left corner at (x, y).
            g.drawImage(image, x, y, 0);
        }
    }

    public static final void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Draws a width x height window of image, taken from (srcX, srcY), at (x, y). The anchor
     * takes five combinations of Graphics constants; 0 is treated as top-left.
     */
    public static final void drawClipImage(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY, int anchor) {
        // The caller's clip is saved here and set back after drawing.
        int sx = g.getClipX();
        int sy = g.getClipY();
        int swidth = g.getClipWidth();
        int sheight = g.getClipHeight();

        switch (anchor) {
            case 0:
                break;

            case Graphics.HCENTER | Graphics.VCENTER:
                x -= width / 2;
                y -= height / 2;
                break;

            case Graphics.HCENTER | Graphics.TOP:
                x -= width / 2;
                break;

            case Graphics.RIGHT | Graphics.TOP:
                x -= width;
                break;

            case Graphics.HCENTER | Graphics.BOTTOM:
                x -= width / 2;
                y -= height;
                break;

            case Graphics.LEFT | Graphics.VCENTER:
                y -= height / 2;
                break;

            // An unlisted anchor prints a message and draws as top-left.
            default:
                System.out.println(" error, no support anchor. drawClipImage===============");
                break;
        }

        g.setClip(x, y, width, height);
        // The image is shifted so that (srcX, srcY) lands at (x, y); the clip limits output to the
        // width x height window.
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.setClip(sx, sy, swidth, sheight);
    }

    /**
     * Draws a 3x8 white image with one black pixel at (2, 0), reads its pixels, draws it rotated
     * into a 16x3 image and reads those pixels; all results stay local, and any exception is
     * ignored.
     */
    public static final void checkImageSupport() {
        try {
            Image image = null;
            Image rotatedImage = null;
            int pixels[] = null;
            int rotatedPixels[] = null;

            image = Image.createImage(3, 8);
            Graphics g2 = image.getGraphics();

            g2.setColor(0xffffff);
            g2.fillRect(0, 0, 3, 8);
            g2.setColor(0);
            g2.fillRect(2, 0, 1, 1);
            pixels = new int[image.getWidth() * image.getHeight()];

            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            rotatedImage = Image.createImage(image.getHeight() * 2, image.getWidth());
            Graphics g3 = rotatedImage.getGraphics();
            g3.setColor(0xffffff);
            g3.fillRect(0, 0, rotatedImage.getWidth(), rotatedImage.getHeight());
            // Transform 5 is a 90-degree rotation and anchor 24 is RIGHT | TOP, so the rotated 8x3
            // region fills x 0 to 7.
            g3.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5, 8, 0, 24);

            rotatedPixels = new int[rotatedImage.getWidth() * rotatedImage.getHeight()];
            rotatedImage.getRGB(rotatedPixels, 0, rotatedImage.getWidth(), 0, 0, rotatedImage.getWidth(), rotatedImage.getHeight());
        } catch (Exception e) {
        }
    }

    public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        int savedColor = graphics.getColor();
        setDrawColor(graphics, color);
        // drawRect covers width + 1 pixels, so one is subtracted to make the frame exactly width x
        // height.
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(savedColor);
    }

    public static final void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
        int savedColor = graphics.getColor();
        setDrawColor(graphics, color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(savedColor);
    }

    public static final void drawLineColor(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        int savedColor = graphics.getColor();
        setDrawColor(graphics, color);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.setColor(savedColor);
    }
}
