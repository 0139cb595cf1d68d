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
        int[] rows = new int[input.pixels.length];
        blur(input.pixels, rows, input.width, input.height, 1, input.width);
        blur(rows, output.pixels, input.height, input.width, input.width, 1);
    }

    /** Averages each pixel with its neighbours within the radius along one direction, channel by channel. */
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                long a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int p = in[line * lineStep + k * step];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                }
                int n = to - from + 1;
                out[line * lineStep + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
    }
}
