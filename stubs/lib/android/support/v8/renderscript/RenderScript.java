package android.support.v8.renderscript;

import android.content.Context;

/**
 * Small replacement for the support RenderScript, which no registry serves: its scripts run in plain Java.
 */
public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing native is held here, so there is nothing to release. */
    public void destroy() {
    }
}
