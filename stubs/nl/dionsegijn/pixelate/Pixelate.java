// Stand-in for Pixelate (not served): pixelates an area of an ImageView's bitmap, each block of
// density by density pixels filled with its average colour, and puts the result back in the view.
package nl.dionsegijn.pixelate;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class Pixelate {

    private final ImageView view;
    private int left, top, width, height, density = 1;
    private boolean handleImageView;

    public Pixelate(ImageView view) {
        this.view = view;
    }

    /** The area in the view's coordinates: its left and top, width and height. */
    public Pixelate setArea(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        return this;
    }

    public Pixelate setDensity(int density) {
        this.density = Math.max(1, density);
        return this;
    }

    public Pixelate setShouldHandleImageView(boolean handle) {
        handleImageView = handle;
        return this;
    }

    public Bitmap make() {
        Bitmap source = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap b = source.copy(Bitmap.Config.ARGB_8888, true);
        float sx = (float) b.getWidth() / Math.max(1, view.getWidth()), sy = (float) b.getHeight() / Math.max(1, view.getHeight());
        int x0 = Math.max(0, (int) (left * sx)), y0 = Math.max(0, (int) (top * sy));
        int x1 = Math.min(b.getWidth(), (int) ((left + width) * sx)), y1 = Math.min(b.getHeight(), (int) ((top + height) * sy));
        for (int y = y0; y < y1; y += density)
            for (int x = x0; x < x1; x += density) {
                int w = Math.min(density, x1 - x), h = Math.min(density, y1 - y);
                int[] pixels = new int[w * h];
                b.getPixels(pixels, 0, w, x, y, w, h);
                long a = 0, r = 0, g = 0, bl = 0;
                for (int p : pixels) {
                    a += p >>> 24;
                    r += (p >> 16) & 255;
                    g += (p >> 8) & 255;
                    bl += p & 255;
                }
                int n = pixels.length;
                java.util.Arrays.fill(pixels, (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n));
                b.setPixels(pixels, 0, w, x, y, w, h);
            }
        if (handleImageView)
            view.setImageBitmap(b);
        return b;
    }
}
