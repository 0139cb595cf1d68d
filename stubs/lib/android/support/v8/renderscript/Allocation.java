package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Part of the RenderScript replacement: the pixels of a bitmap, four bytes each. Like RenderScript, it writes
 * them back even into an immutable bitmap.
 */
public class Allocation {

    final int width;
    final int height;
    final byte[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new byte[width * height * 4];
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    }

    /** Nothing native is held here, so there is nothing to release. */
    public void destroy() {
    }
}
