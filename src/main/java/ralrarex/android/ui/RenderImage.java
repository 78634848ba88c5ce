package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image held in an android.graphics.Bitmap: decoded from PNG bytes, or made blank to be drawn
 * into through its own canvas. RenderCanvas draws it, whole or a region of it, with getBitmap().
 */
public class RenderImage {

    private Bitmap bitmap;

    public RenderImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @return the image in the PNG (or other BitmapFactory format) bytes, or null for bytes that
     *         are null or not an image.
     */
    public static RenderImage decode(byte[] data) {
        if (data == null) {
            return null;
        }
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        return b == null ? null : new RenderImage(b);
    }

    /**
     * @return a blank, transparent ARGB_8888 image to draw into.
     */
    public static RenderImage createImage(int width, int height) {
        return createBitmapImage(width, height, true, Bitmap.Config.ARGB_8888);
    }

    public static RenderImage createBitmapImage(int width, int height, boolean hasAlpha, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
        b.setHasAlpha(hasAlpha);
        return new RenderImage(b);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @return a new canvas that draws into this image.
     */
    public RenderCanvas getCanvas() {
        return new RenderCanvas(bitmap);
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /**
     * Frees the pixels; the image is empty afterwards.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
