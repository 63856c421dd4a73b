/*
 * Loads images by resource path, returning null when an IOException occurs, and counts each
 * attempt.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private static int loadCount;

    public static final Image loadImage(String path) {
        Image image = null;

        try {
            ++loadCount;
            image = Image.createImage(path);
        } catch (IOException e) {
        }

        return image;
    }
}
