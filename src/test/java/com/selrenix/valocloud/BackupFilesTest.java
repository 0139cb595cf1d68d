/*
 * Robolectric tests that drive the app through Phone against the server Phone reaches. A static
 * helper first sets up another device's backup drive over the REST API. Each test then logs in on
 * Wi-Fi and walks the drawer to that drive's images folder. From there it opens, downloads,
 * shares, bins or reads contacts, and checks the result on screen and through Phone's server
 * lookups.
 */
package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.child;
import static com.selrenix.valocloud.Phone.children;
import static com.selrenix.valocloud.Phone.file;
import static com.selrenix.valocloud.Phone.map;
import static com.selrenix.valocloud.Phone.root;
import static com.selrenix.valocloud.Phone.server;
import static com.selrenix.valocloud.Phone.shares;
import static com.selrenix.valocloud.Phone.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/** The backup drives of a device and their files, and the contacts. */
@RunWith(RobolectricTestRunner.class)
public class BackupFilesTest {

    /** The user's other device, as its own client leaves it: a backup drive "SD" with pictures in "images". */
    static String tablet(String name, String... files) throws Exception {
        // The reply wraps the new device under "device"; its id ties the drive below to it, and
        // the name also serves as the serial number.
        Map<?, ?> device = (Map<?, ?>) ((Map<?, ?>) server().call(USER, "POST", "/api/auth/register_device",
                map("name", name, "type", "tablet", "serial_number", name))).get("device");
        // A drive of kind "backup"; its "node_id" is the drive's root node, which the images
        // folder is created under.
        Map<?, ?> drive = (Map<?, ?>) server().call(USER, "POST", "/api/drives",
                map("device_id", device.get("id"), "drive_name", "SD", "kind", "backup"));
        // The folder's id is returned so callers can add files to it or list its children later.
        String images = (String) ((Map<?, ?>) server().call(USER, "POST", "/api/nodes",
                map("parent_id", drive.get("node_id"), "name", "images", "is_file", false, "system_type", "backup"))).get("id");
        for (String file : files) {
            // Each file's content is its own name, so "sea.jpg" holds 7 bytes; the "7 B" and
            // content checks below rely on this.
            file(images, file, file);
        }
        return images;
    }

    private static Phone start() throws Exception {
        // The network is set before login, so the session starts on Wi-Fi.
        return new Phone().network(ConnectivityManager.TYPE_WIFI).loginToMyFiles(USER, PASSWORD);
    }

    /** From the drawer's devices, the device's drive and its images folder. */
    private static Phone openImages(Phone phone, String device) {
        // Each step waits for the next name to show before clicking it, because a click on a row
        // that is not yet listed would find nothing.
        phone.drawer(phone.app.getString(R.string.title_my_devices)).waitForText(device);
        phone.click(device).waitForText("SD").click("SD").waitForText("images").click("images");
        return phone.waitForText(phone.app.getString(R.string.label_my_photos));
    }

    /** Open a picture in a viewer, download it, its properties. */
    @Test
    public void openDownloadAndPropertiesOfABackupPicture() throws Exception {
        String device = unique("Tab");
        tablet(device, "sea.jpg");
        Phone phone = start();
        openImages(phone, device).waitForText("sea.jpg");
        phone.install("com.example.viewer", new IntentFilter(Intent.ACTION_VIEW, "image/*"));
        phone.click("sea.jpg").download();
        // Opening downloads first, so the intent leaves only once the download is done.
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !phone.outside.isEmpty();
            }
        });
        Intent view = phone.outside.get(0);
        assertEquals("image/jpeg", view.getType());
        assertTrue(view.getData().getPath().endsWith("/sea.jpg"));
        // The copy handed to the viewer sits in the external cache dir under the file's name, with
        // the 7 bytes of "sea.jpg".
        assertEquals("sea.jpg", new String(Files.readAllBytes(new File(phone.app.getExternalCacheDir(), "sea.jpg").toPath())));
        // Returns result code 0 (RESULT_CANCELED) with no data, as if the viewer was closed.
        phone.answer(0, null);

        phone.sheet("sea.jpg").click(phone.app.getString(R.string.label_download)).download();
        // The Download action saves into the public Downloads directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sea.jpg");
        assertEquals("sea.jpg", new String(Files.readAllBytes(file.toPath())));

        // "sea.jpg" is 7 characters, hence "7 B" in the properties.
        phone.sheet("sea.jpg").click(phone.app.getString(R.string.label_properties)).waitForText("7 B");
        assertTrue(phone.shows(phone.app.getString(R.string.label_properties)));
    }

    /** Sharing a backup picture copies it into My files first (after the warning); deleting moves it to the bin. */
    @Test
    public void shareCopiesIntoMyFilesAndDeleteMovesToBin() throws Exception {
        String device = unique("Tab");
        // The returned folder id lets the server side of the images folder be checked below.
        String images = tablet(device, "share.jpg", "gone.jpg");
        Phone phone = start();
        openImages(phone, device).waitForText("share.jpg");
        phone.sheet("share.jpg").click(phone.app.getString(R.string.label_share));
        // Sharing from a backup shows a copy warning before the contact list.
        assertTrue(phone.shows(phone.app.getString(R.string.msg_warning_copy_from_backup)));
        phone.click(phone.app.getString(android.R.string.ok)).waitForText("boris@example.com");
        phone.click(phone.row("boris@example.com").findViewById(R.id.selectCheckBox)).click(R.id.buttonShare)
                .waitForText(phone.app.getString(R.string.msg_permissions_have_been_updated));
        // The shared copy is looked up in My files, not in the backup folder.
        Map<?, ?> copy = child(root(), "share.jpg");
        assertEquals(true, copy.get("is_shared"));
        assertEquals(1, shares((String) copy.get("id")).size());
        // The entry left in the backup folder stays unshared.
        assertEquals(false, ((Map<?, ?>) children(images).get(0)).get("is_shared"));

        phone.sheet("gone.jpg").click(phone.app.getString(R.string.label_move_to_bin))
                .waitForText(phone.app.getString(R.string.msg_object_was_moved_to_bin)).waitGone("gone.jpg");
        // Of the two pictures, only the one not moved to the bin remains in the backup folder.
        assertEquals(1, children(images).size());
        assertTrue(phone.shows("share.jpg"));
    }

    /** The contacts the server holds as vCards, from the drawer, and a contact's details; the same from a backup. */
    @Test
    public void contactsAndTheirDetails() throws Exception {
        String device = unique("Tab");
        String name = unique("Ivan");
        // With no file names, tablet returns an empty images folder, and the vCard goes there.
        file(tablet(device), "ivan.vcf", "BEGIN:VCARD\nVERSION:3.0\nFN:" + name
                + "\nTEL:+3581234\nEMAIL:ivan@example.com\nORG:Acme\nEND:VCARD\n");
        Phone phone = start();
        phone.drawer(phone.app.getString(R.string.label_contacts)).waitForText(name).click(name).waitForText("+3581234");
        assertTrue(phone.shows("ivan@example.com"));
        assertTrue(phone.shows("Acme"));

        phone.back();
        // The same vCard opened from the backup folder shows the same phone number and the
        // contact's name.
        openImages(phone, device).waitForText("ivan.vcf").click("ivan.vcf").waitForText("+3581234");
        assertTrue(phone.shows(name));
    }
}
