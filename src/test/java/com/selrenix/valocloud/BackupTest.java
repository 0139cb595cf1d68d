package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.child;
import static com.selrenix.valocloud.Phone.children;
import static com.selrenix.valocloud.Phone.device;
import static com.selrenix.valocloud.Phone.server;
import static com.selrenix.valocloud.Phone.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.greendao.requests.backup.GetItemsForUpload;
import com.selrenix.valocloud.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Devices and backup control, photo backup, the receivers, and the rules of the backup queue. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** The pictures the server holds in this phone's backup, under the images folder that mirrors DCIM: name to versions. */
    static Map<String, List<?>> backedUp() throws Exception {
        Map<String, List<?>> files = new HashMap<>();
        List<?> drives = (List<?>) server().call(USER, "GET", "/api/drives?device_id=" + UserData.getDeviceId(), null);
        if (drives.isEmpty()) {
            return files;
        }
        String id = (String) ((Map<?, ?>) drives.get(0)).get("node_id");
        String path = "images/SD Card" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        for (String name : path.split("/+")) {
            Map<?, ?> next = child(id, name);
            if (next == null) {
                return files;
            }
            id = (String) next.get("id");
        }
        for (Object node : children(id)) {
            String nodeId = (String) ((Map<?, ?>) node).get("id");
            files.put((String) ((Map<?, ?>) node).get("name"), (List<?>) server().call(USER, "GET", "/api/versions?node_id=" + nodeId, null));
        }
        return files;
    }

    /** Waits until the server holds these pictures, each with that many versions. */
    static void waitBackedUp(Phone phone, final Object... nameAndVersions) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Map<String, List<?>> files = backedUp();
                for (int i = 0; i < nameAndVersions.length; i += 2) {
                    List<?> versions = files.get(nameAndVersions[i]);
                    if (versions == null || versions.size() != (Integer) nameAndVersions[i + 1]) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    static void waitStatus(Phone phone, final String status) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return status.equals(device().get("backup_status"));
            }
        });
    }

    /**
     * The photo switch of the presentation backs the gallery up; the devices list shows this phone
     * and the other device, and the status; a picture taken afterwards follows, and none is sent twice.
     */
    @Test
    public void photoBackupFromThePresentation() throws Exception {
        String tablet = unique("Tab");
        BackupFilesTest.tablet(tablet);
        Phone phone = new Phone().network(ConnectivityManager.TYPE_WIFI);
        phone.picture("a.jpg", "AAA".getBytes());
        phone.picture("b.jpg", "BBBB".getBytes());
        ContentValues nameless = new ContentValues(); // a row with neither a display name nor a path
        nameless.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        nameless.put(MediaStore.Images.Media.SIZE, 3);
        phone.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nameless);
        phone.login(USER, PASSWORD).click(R.id.switchBackupPhotos).finishPresentation()
                .drawer(phone.app.getString(R.string.title_my_devices)).waitForText(tablet);
        View first = ((RecyclerView) phone.view(R.id.list)).getChildAt(0);
        assertEquals(device().get("name"), ((TextView) first.findViewById(R.id.deviceName)).getText().toString());
        RecyclerView menu = (RecyclerView) phone.view(R.id.drawerRecyclerView);
        assertEquals(View.VISIBLE, menu.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iconBackupStatus).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iconBackupStatus).getVisibility());
        phone.waitForText(phone.app.getString(R.string.label_backup_has_finished));
        waitBackedUp(phone, "a.jpg", 1, "b.jpg", 1);
        waitStatus(phone, "completed");

        phone.picture("c.jpg", "CCCCC".getBytes());
        waitBackedUp(phone, "a.jpg", 1, "b.jpg", 1, "c.jpg", 1);
    }

    static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The row's settings button opens the backup settings, whose switch starts the backup; the row's button
     * pauses it while it runs (what is left waits) and plays it on; the switch turns it off.
     */
    @Test
    public void settingsSwitchAndPlayPauseButton() throws Exception {
        Phone phone = new Phone().network(ConnectivityManager.TYPE_WIFI);
        for (int i = 1; i <= 6; i++) {
            phone.picture("p" + i + ".jpg", new byte[i * 100]);
        }
        phone.login(USER, PASSWORD).finishPresentation().drawer(phone.app.getString(R.string.title_my_devices))
                .waitForText(phone.app.getString(R.string.label_backup_not_started));
        phone.click(R.id.buttonSettingsLayout).waitForText(phone.app.getString(R.string.label_backup_not_start_long));
        assertTrue(phone.shows(phone.app.getString(R.string.title_backup_settings)));
        phone.click(R.id.switchBackupPhotos).back();
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return phone.view(R.id.progressPercentTextView).isShown();
            }
        });
        assertEquals(R.drawable.icon_button_pause_blue, icon(phone.view(R.id.imageButtonPlay)));
        phone.click(R.id.buttonPlayLayout);
        waitStatus(phone, "paused");
        int uploaded = backedUp().size();
        assertTrue(uploaded + " uploaded before the pause", uploaded < 6);
        phone.pause(500);
        assertEquals(uploaded, backedUp().size());
        assertEquals(R.drawable.icon_button_play_blue, icon(phone.view(R.id.imageButtonPlay)));

        phone.click(R.id.buttonPlayLayout).waitForText(phone.app.getString(R.string.label_backup_has_finished));
        waitBackedUp(phone, "p1.jpg", 1, "p2.jpg", 1, "p3.jpg", 1, "p4.jpg", 1, "p5.jpg", 1, "p6.jpg", 1);
        phone.click(R.id.buttonSettingsLayout).waitForText(phone.app.getString(R.string.label_backup_has_finished_long));
        phone.waitForText("Files: " + device().get("files_count") + ",");
        assertTrue(running(phone, EternalService.class));
        phone.click(R.id.switchBackupPhotos).waitForText(phone.app.getString(R.string.label_backup_canceled_by_user_long));
        assertFalse(running(phone, EternalService.class));
    }

    /** Whether the phone runs that service. */
    static boolean running(Phone phone, Class<?> service) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(99)) {
            if (info.service.getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The receivers and the Wi-Fi-only choice: on mobile data the backup stops (connection error) and sends nothing;
     * the change to Wi-Fi restarts it; after a boot the backup service starts again and backs up what came
     * meanwhile; the upgrade receiver notes the upgrade.
     */
    @Test
    public void networkBootAndUpgradeReceivers() throws Exception {
        Phone phone = new Phone().network(ConnectivityManager.TYPE_MOBILE);
        phone.picture("m1.jpg", "M1".getBytes());
        phone.picture("m2.jpg", "M2".getBytes());
        phone.login(USER, PASSWORD).click(R.id.switchBackupPhotos).finishPresentation()
                .drawer(phone.app.getString(R.string.title_my_devices)).waitForText(phone.app.getString(R.string.label_backup_connection_error));
        assertTrue(backedUp().isEmpty());
        phone.network(ConnectivityManager.TYPE_WIFI).later(10000);
        waitBackedUp(phone, "m1.jpg", 1, "m2.jpg", 1);
        phone.waitForText(phone.app.getString(R.string.label_backup_has_finished));

        phone.app.stopService(new Intent(phone.app, EternalService.class));
        phone.idle();
        assertFalse(running(phone, EternalService.class));
        Thread.sleep(1000);
        phone.picture("m3.jpg", "M3".getBytes());
        phone.later(10000);
        assertEquals(2, backedUp().size());
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitBackedUp(phone, "m1.jpg", 1, "m2.jpg", 1, "m3.jpg", 1);
        assertTrue(running(phone, EternalService.class));

        phone.broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + phone.app.getPackageName())));
        assertEquals(1, ShadowLog.getLogsForTag("### APP UPGRADE").size());
    }

    /** The mobile-data choice of the presentation lets the backup run on mobile data. */
    @Test
    public void mobileDataChoiceBacksUpOnMobileData() throws Exception {
        Phone phone = new Phone().network(ConnectivityManager.TYPE_MOBILE);
        phone.picture("g.jpg", "G".getBytes());
        phone.login(USER, PASSWORD).click(R.id.switchBackupPhotos).click(R.id.check_box_use_mobile_network_for_backup).finishPresentation();
        waitBackedUp(phone, "g.jpg", 1);
    }

    /**
     * The queue of a full backup (the settings switch off and on again): a new picture is sent, a changed one gets a
     * new version, an unchanged one is not sent again, and one deleted from the phone leaves nothing pending.
     */
    @Test
    public void fullBackupQueuesNewAndChangedPicturesOnly() throws Exception {
        Phone phone = new Phone().network(ConnectivityManager.TYPE_WIFI);
        File gone = phone.picture("gone.jpg", "G".getBytes());
        phone.picture("same.jpg", "S".getBytes());
        phone.picture("changed.jpg", "C1".getBytes());
        phone.login(USER, PASSWORD).click(R.id.switchBackupPhotos).finishPresentation()
                .drawer(phone.app.getString(R.string.title_my_devices)).waitForText(phone.app.getString(R.string.label_backup_has_finished));
        waitBackedUp(phone, "gone.jpg", 1, "same.jpg", 1, "changed.jpg", 1);
        phone.click(R.id.buttonSettingsLayout).click(R.id.switchBackupPhotos)
                .waitForText(phone.app.getString(R.string.label_backup_canceled_by_user_long));

        Thread.sleep(1000);
        phone.picture("changed.jpg", "C2 changed".getBytes());
        phone.picture("new.jpg", "N".getBytes());
        assertTrue(gone.delete());
        phone.app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{gone.getPath()});
        phone.click(R.id.switchBackupPhotos).waitForText(phone.app.getString(R.string.label_backup_has_finished_long));
        waitBackedUp(phone, "gone.jpg", 1, "same.jpg", 1, "changed.jpg", 2, "new.jpg", 1);
        Map<?, ?> latest = (Map<?, ?>) backedUp().get("changed.jpg").get(0);
        assertEquals("C2 changed", new String((byte[]) server().call(USER, "GET", "/api/files/" + latest.get("id") + "/file", null)));
        assertTrue(new GetItemsForUpload().syncExecute().isEmpty());
    }

    /**
     * A picture that cannot be read fails without holding up the others, stays pending, and goes with the next
     * backup once it can be read.
     */
    @Test
    public void failedPictureGoesWithTheNextBackup() throws Exception {
        Phone phone = new Phone().network(ConnectivityManager.TYPE_WIFI);
        File broken = phone.picture("broken.jpg", "B".getBytes());
        phone.picture("fine.jpg", "F".getBytes());
        assertTrue(broken.delete());
        phone.login(USER, PASSWORD).click(R.id.switchBackupPhotos).finishPresentation()
                .drawer(phone.app.getString(R.string.title_my_devices)).waitForText(phone.app.getString(R.string.label_backup_has_finished));
        waitBackedUp(phone, "fine.jpg", 1);
        assertEquals(1, backedUp().size());

        Files.write(broken.toPath(), "B".getBytes());
        phone.picture("later.jpg", "L".getBytes());
        waitBackedUp(phone, "fine.jpg", 1, "broken.jpg", 1, "later.jpg", 1);
    }
}
