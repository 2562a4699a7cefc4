/*
 * Reads resources into byte arrays and hands out one shared, reusable StringBuffer.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceUtil {

    /**
     * Returns null, after printing the path and exception, if the resource cannot be opened or
     * read.
     */
    public static final byte[] readResource(String resourcePath) {
        byte[] data = null;

        try {
            // Resources are looked up through the class of GameCanvas.host, which must be set
            // before the first call.
            InputStream inputStream = GameCanvas.host.getClass().getResourceAsStream(resourcePath);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int len = 0;
            while ((len = inputStream.read(buf)) != -1) {
                output.write(buf, 0, len);
            }

            inputStream.close();
            data = output.toByteArray();
            output.close();
        } catch (Exception ex) {
            System.out.println("fail to read " + resourcePath + " e:" + ex);
        }

        return data;
    }
    /**
     * One buffer shared by every caller; each getSharedBuffer call clears contents that an earlier
     * caller may still hold.
     */
    private static StringBuffer sharedBuffer;

    public static final StringBuffer getSharedBuffer() {
        if (sharedBuffer == null) {
            sharedBuffer = new StringBuffer(400);
        } else {
            // delete caps its end at the current length, so up to 400 characters are removed.
            sharedBuffer.delete(0, 400);
        }

        return sharedBuffer;
    }
}
