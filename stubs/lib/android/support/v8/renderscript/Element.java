package android.support.v8.renderscript;

/**
 * Part of the RenderScript replacement: only four unsigned bytes per pixel (ARGB_8888 bitmaps) are used.
 */
public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
