/*
 * Holds an lcdui Image in a package-visible field; fromRgb builds one from an int pixel array
 * using Image.createRGBImage.
 */
import javax.microedition.lcdui.Image;

public final class ImageWrapper {
    Image image;
    public ImageWrapper(Image image) {
        this.image = image;
    }
    /**
     * Leaves image null.
     */
    public ImageWrapper() { }
    
    public static ImageWrapper fromRgb(int[] rgb, int width, int height, boolean processAlpha) {
        return new ImageWrapper(Image.createRGBImage(rgb, width, height, processAlpha));
    }
}
