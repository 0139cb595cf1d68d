/*
 * Serves as the base for every presentation page: each subclass inflates its own layout and calls
 * initImages, and once the view exists onViewCreated decodes a background drawable, blurs it with
 * RenderScript and shows it faintly in blurImage. It also offers a read-external-storage
 * permission check that subclasses use before starting or enabling photo backup. Call order
 * matters: initImages must run inside onCreateView, before onViewCreated, or drawBackground
 * dereferences a null blurImage.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.selrenix.valocloud.R;

public class BasePresentationFragment extends Fragment {

    /**
     * Bound by initImages; stays null if a subclass skips that call or its layout lacks the
     * blurImage id.
     */
    protected ImageView blurImage;

    private static final float BACKGROUND_ALPHA = 0.1f;

    public BasePresentationFragment() {
        // Required empty public constructor
    }

    /**
     * True only when READ_EXTERNAL_STORAGE is granted right now; it needs an attached activity,
     * since getActivity() supplies the context.
     */
    protected boolean checkExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every subclass must call this from onCreateView with the inflated view, before the base
     * onViewCreated uses blurImage.
     */
    protected void initImages(View view) {
        blurImage = view.findViewById(R.id.blurImage);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has returned, so blurImage has already been bound by initImages.
        drawBackground();
    }

    protected void drawBackground() {
        // Decodes the full drawable and blurs it on the calling (main) thread each time a page
        // view is created.
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.presentation_blur_background);
        Bitmap blurBitmap = BlurBuilder.blur(getActivity(), bitmap);

        // An alpha of 0.1 keeps the blurred image at 10% opacity, so it sits faintly behind the
        // page content.
        blurImage.setAlpha(BACKGROUND_ALPHA);
        blurImage.setImageBitmap(blurBitmap);

        //getting screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Blurs a bitmap with RenderScript's intrinsic blur and returns the result as a separate
     * bitmap.
     */
    public static class BlurBuilder {
        /**
         * Must stay within the (0, 25] range that ScriptIntrinsicBlur.setRadius accepts.
         */
        private static final float BLUR_RADIUS = 15f;
        /**
         * A scale of 1 keeps the source size: a 400x300 image gives width round(400*1)=400 and
         * height round(300*1)=300.
         */
        private static final float BITMAP_SCALE = 1f;

        public static Bitmap blur(Context context, Bitmap image) {
            int width = Math.round(image.getWidth() * BITMAP_SCALE);
            int height = Math.round(image.getHeight() * BITMAP_SCALE);

            Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
            final Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

            // Use RenderScript to blur image.
            final RenderScript rs = RenderScript.create(context);
            // The U8_4 element means four 8-bit channels per pixel, matching the allocations built
            // from the bitmaps.
            final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            final Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
            theIntrinsic.setRadius(BLUR_RADIUS);
            theIntrinsic.setInput(tmpIn);
            // Blurs every pixel of tmpIn into tmpOut; the result stays in the allocation until
            // copyTo writes it back into outputBitmap.
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            // A new RenderScript context and script are created on each call, so all four are
            // released here before returning.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            rs.destroy();

            return outputBitmap;
        }
    }

}
