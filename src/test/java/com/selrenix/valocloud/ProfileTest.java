/*
 * Robolectric tests of the profile screen, checked against the server behind Phone rather than
 * only against the views. profile reads the user's profile from the server, and each change made
 * on screen is confirmed by polling that answer inside waitFor, since the app's requests finish
 * later than the clicks. The test edits the names, sets the avatar from the gallery and then from
 * the camera, deletes it, sends the mobile-data choices and opens the user manual. Outside apps
 * are answered through phone.outside and phone.answer, and restoreTheName puts the name back after
 * each test.
 */
package com.selrenix.valocloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.selrenix.valocloud.requests.profile.GetUserProfileRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/** The profile from the drawer's header. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Phone phone;

    /**
     * Returns the server's answer for the profile cast to a Map; an answer of another type throws
     * ClassCastException here.
     */
    private static Map<?, ?> profile() throws Exception {
        return (Map<?, ?>) Phone.server().call(Phone.USER, "GET", "/api/profile", null);
    }

    /**
     * A plain red picture of the given size at quality 90; only its width matters later, 64 for
     * the gallery and 32 for the camera, so the two avatars can be told apart.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The Enter key down is what submits the field: the test then waits for the server to hold the
     * typed value.
     */
    private void enter(int id, String text) {
        phone.type(id, text);
        phone.view(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits until the server holds a new avatar and the profile shows it, width wide. */
    private void waitForAvatar(final Object old, final int width) {
        // Both sides must agree: the server's avatar_url must be set and differ from the one read
        // before the upload, and the view must show a bitmap of the expected width.
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object url = profile().get("avatar_url");
                Drawable shown = ((ImageView) phone.view(R.id.circleView)).getDrawable();
                return url != null && !url.equals(old) && shown instanceof BitmapDrawable
                        && ((BitmapDrawable) shown).getBitmap().getWidth() == width;
            }
        });
    }

    /** Other tests on this server read the user's name: it gets back its first value. */
    @After
    public void restoreTheName() throws Exception {
        // Runs after each test even when it fails, resetting first_name to anna and last_name to
        // an empty string.
        Phone.server().call(Phone.USER, "PATCH", "/api/profile", Phone.map("first_name", "anna", "last_name", ""));
    }

    @Test
    public void editsTheProfile() throws Exception {
        phone = new Phone().loginToMyFiles(Phone.USER, Phone.PASSWORD);
        // The profile overwrites the fields with what the server holds when that arrives: the user types after it.
        phone.openDrawer().click(R.id.optionsImageView).waitForRequest(GetUserProfileRequest.class).waitForText(Phone.USER);

        // Typed only after the profile request and the user's name have arrived, so the server's
        // answer cannot overwrite the new text.
        enter(R.id.firstNameEditText, "Anya");
        enter(R.id.lastNameEditText, "Petrova");
        // Polls until the server holds both names.
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Anya".equals(profile().get("first_name")) && "Petrova".equals(profile().get("last_name"));
            }
        });

        // The avatar from the gallery: the user picks a picture of the phone's media store.
        File picture = phone.picture("me.jpg", jpeg(64, 48));
        // Read before the pick so waitForAvatar can tell the new avatar from this one, which may
        // be null.
        Object avatar = profile().get("avatar_url");
        phone.click(R.id.circleView).click(phone.app.getString(R.string.label_upload_from_gallery));
        // The last intent sent out wraps the pick intent in EXTRA_INTENT.
        Intent pick = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri row;
        // Looks up the media store row whose DATA column is the picture's path and builds its
        // content Uri from the _ID; with no matching row, moveToFirst fails and getString throws.
        try (Cursor cursor = phone.app.getContentResolver().query(pick.getData(), new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{picture.getPath()}, null)) {
            cursor.moveToFirst();
            row = Uri.withAppendedPath(pick.getData(), cursor.getString(0));
        }
        // The picked row goes back to the app as the result's data.
        phone.answer(Activity.RESULT_OK, new Intent().setData(row));
        waitForAvatar(avatar, 64);

        // From the camera: it writes its picture where the app asked.
        phone.install("com.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Read again so the camera's avatar is compared with the gallery's one.
        avatar = profile().get("avatar_url");
        phone.click(R.id.circleView).click(phone.app.getString(R.string.label_take_photo));
        Intent capture = phone.outside.get(phone.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The prefix /external_files/ is removed and the rest taken under external storage, so a
        // path /external_files/Pictures/a.jpg becomes Pictures/a.jpg there.
        File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("/external_files/", ""));
        try (OutputStream out = new FileOutputStream(shot)) {
            out.write(jpeg(32, 24));
        }
        // No data in the result: the app reads the picture from the file it asked the camera to
        // write.
        phone.answer(Activity.RESULT_OK, null);
        waitForAvatar(avatar, 32);

        // Deleting clears avatar_url on the server and brings back the gray placeholder drawable
        // in the view.
        phone.click(R.id.circleView).click(phone.app.getString(R.string.label_delete_photo));
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return profile().get("avatar_url") == null && shadowOf(((ImageView) phone.view(R.id.circleView)).getDrawable())
                        .getCreatedFromResId() == R.drawable.image_dummy_profile_photo_gray;
            }
        });

        // The mobile-data choices go to the server as this device's preferences.
        final CheckBox sync = (CheckBox) phone.view(R.id.mobileForSyncCheckBox);
        // Both boxes are final because the anonymous Callables read them.
        final CheckBox backup = (CheckBox) phone.view(R.id.mobileForBackupCheckBox);
        // One at a time: the app sends each choice in a request of its own, and two in flight may arrive either way round.
        phone.click(sync).waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // String.valueOf turns a missing value into "null", so the check fails until the
                // preference arrives, matching the box's state after the click, such as
                // mobile_for_sync=true.
                return String.valueOf(Phone.device().get("local_preferences")).contains("mobile_for_sync=" + sync.isChecked());
            }
        });
        phone.click(backup).waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both keys are checked so the backup request is seen not to have undone the sync
                // choice.
                String sent = String.valueOf(Phone.device().get("local_preferences"));
                return sent.contains("mobile_for_sync=" + sync.isChecked()) && sent.contains("mobile_for_backup=" + backup.isChecked());
            }
        });

        // The user manual: downloaded into Downloads, then opened in the phone's PDF reader.
        phone.install("com.example.reader", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        phone.click(R.id.layoutUserManual).download();
        // The reader's intent is the last one sent out, with the PDF type.
        Intent view = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File manual = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "valo_cloud_manual.pdf");
        // ISO-8859-1 maps each byte to one char, so the binary file can be read as text and
        // checked for the %PDF header.
        assertTrue(new String(java.nio.file.Files.readAllBytes(manual.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // After the reader is cancelled, the profile is still in front.
        phone.answer(Activity.RESULT_CANCELED, null);
        assertTrue(phone.shows(phone.app.getString(R.string.label_user_manual)));
    }
}
