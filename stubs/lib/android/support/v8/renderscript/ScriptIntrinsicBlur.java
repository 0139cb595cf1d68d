package android.support.v8.renderscript;

/**
 * Part of the RenderScript replacement: a blur of the given radius, as a box blur run along the rows and then
 * the columns, in Java.
 */
public class ScriptIntrinsicBlur {

    private int radius = 5;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = Math.round(radius);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        byte[] rows = new byte[input.pixels.length];
        blur(input.pixels, rows, input.width, input.height, 4, input.width * 4);
        blur(rows, output.pixels, input.height, input.width, input.width * 4, 4);
    }

    /** Averages each pixel with its neighbours within the radius along one direction, byte by byte. */
    private void blur(byte[] in, byte[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                for (int channel = 0; channel < 4; channel++) {
                    int sum = 0;
                    for (int k = from; k <= to; k++) {
                        sum += in[line * lineStep + k * step + channel] & 0xff;
                    }
                    out[line * lineStep + i * step + channel] = (byte) (sum / (to - from + 1));
                }
            }
        }
    }

    /** Nothing native is held here, so there is nothing to release. */
    public void destroy() {
    }
}
