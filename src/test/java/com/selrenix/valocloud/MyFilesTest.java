package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.child;
import static com.selrenix.valocloud.Phone.content;
import static com.selrenix.valocloud.Phone.file;
import static com.selrenix.valocloud.Phone.folder;
import static com.selrenix.valocloud.Phone.map;
import static com.selrenix.valocloud.Phone.root;
import static com.selrenix.valocloud.Phone.server;
import static com.selrenix.valocloud.Phone.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;

import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.MoveNodeActivity;
import com.selrenix.valocloud.phoenix.WebSocketController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * My files driven through the app's screens from its start, read off the screen
 * and the stand-in server; then the rules they rest on: paging of long folders, the move screen's sync-time
 * check, a name taken on a move, and a failed move reported back to MainActivity (1122).
 */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {

    /** Through the presentation to My files; into a folder and back; the search filter; pull to refresh. */
    @Test
    public void browse() throws Exception {
        String docs = unique("Docs");
        folder(root(), "Empty " + docs);
        file(folder(root(), docs), "inner.txt", "in");
        file(root(), docs + ".txt", "top");
        Phone phone = new Phone().login(USER, PASSWORD).finishPresentation();
        phone.waitRow(docs + ".txt");
        phone.click(phone.row(docs)).waitForText("inner.txt");
        assertTrue(phone.shows(docs) && !phone.shows(docs + ".txt"));
        phone.back().waitRow(docs + ".txt");
        phone.click(phone.row("Empty " + docs)).waitForText(phone.app.getString(R.string.label_empty_folder));
        phone.back();

        // The action bar's Search: one tap opens the field.
        phone.search(docs + ".T");
        assertFalse(phone.view(SearchView.class).isIconified() || phone.shows("Опция в разработке..."));
        assertNotNull(phone.row(docs + ".txt"));
        assertNull(phone.row(docs));
        phone.search("");
        phone.waitRow(docs);

        // The live connection is gone: what another client adds shows after a pull to refresh.
        WebSocketController.getInstance().close();
        phone.waitForJoined("nodes:" + root(), false);
        file(root(), docs + " late.txt", "late");
        phone.pause(500);
        assertNull(phone.row(docs + " late.txt"));
        refresh(phone).waitRow(docs + " late.txt");
    }

    /** The FAB's Create folder; a taken name, an invalid one and an empty one. */
    @Test
    public void createFolder() throws Exception {
        String name = unique("Plans");
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, name).click(R.id.createButton);
        phone.waitRow(name);
        assertEquals(false, child(root(), name).get("is_file"));

        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, name).click(R.id.createButton)
                .waitForText("An item with this name already exists");
        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, "a/b").click(R.id.createButton).waitForText("Invalid name");
        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, "  ").click(R.id.createButton);
        assertTrue(phone.shows("New folder"));
        assertNull(child(root(), "a/b"));
        assertNull(child(root(), "  "));
    }

    /**
     * Upload from the gallery; the same name again gives a new version, then a new name. The name holds
     * "&" and "#", which the lookup by name must send as part of the name.
     */
    @Test
    public void uploadFromGalleryAndClash() throws Exception {
        String name = unique("sea & sun #") + ".jpg";
        Phone phone = new Phone();
        Uri uri = picture(phone, name, "first sea");
        phone.loginToMyFiles(USER, PASSWORD).click(R.id.fab).click("Upload from gallery");
        Intent pick = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        phone.answer(Activity.RESULT_OK, new Intent().setData(uri)).waitForText(name + ". The file has been uploaded");
        assertEquals("first sea", content(child(root(), name)));

        phone.picture(name, "second sea".getBytes());
        phone.click(R.id.fab).click("Upload from gallery").answer(Activity.RESULT_OK, new Intent().setData(uri))
                .waitForText("An item with this name already exists").click("New version");
        waitServer(phone, root(), name, "second sea");
        assertEquals(2, ((List<?>) server().call(USER, "GET", "/api/versions?node_id=" + child(root(), name).get("id"), null)).size());

        String next = name.replace(".jpg", "(1).jpg");
        phone.click(R.id.fab).click("Upload from gallery").answer(Activity.RESULT_OK, new Intent().setData(uri))
                .waitForText("An item with this name already exists");
        assertEquals(next, phone.text(R.id.nodeName));
        phone.click("Rename");
        phone.waitRow(next);
        waitServer(phone, root(), next, "second sea");
    }

    /** Upload from the camera (the phone's camera app writes the photo) and from the device's files. */
    @Test
    public void uploadFromCameraAndDevice() throws Exception {
        Phone phone = new Phone().install("com.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE)).loginToMyFiles(USER, PASSWORD);
        phone.click(R.id.fab).click("Take photo");
        Intent capture = phone.outside.get(phone.outside.size() - 1);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String photo = output.getLastPathSegment();
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo))) {
            out.write("photo bytes".getBytes());
        }
        phone.answer(Activity.RESULT_OK, null);
        waitServer(phone, root(), photo, "photo bytes");
        phone.waitRow(photo);

        String name = unique("report") + ".pdf";
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        shadowOf(phone.app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("pdf bytes".getBytes()));
        phone.click(R.id.fab).click("Upload from device");
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        phone.answer(Activity.RESULT_OK, new Intent().setData(document));
        waitServer(phone, root(), name, "pdf bytes");
        phone.waitRow(name);
    }

    /** A row tap opens the file in the phone's viewer; Download saves it to Downloads; both hold the server's bytes. */
    @Test
    public void openAndDownload() throws Exception {
        String name = unique("notes") + ".txt";
        file(root(), name, "old notes");
        file(root(), name, "current notes");
        Phone phone = new Phone().install("com.viewer", new IntentFilter(Intent.ACTION_VIEW, "*/*")).loginToMyFiles(USER, PASSWORD);
        phone.click(phone.waitRow(name)).download().waitForText(name + " - ");
        Intent view = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://com.selrenix.valocloud/external_cache/" + Uri.encode(name), view.getData().toString());
        assertEquals("current notes", new String(Files.readAllBytes(new File(phone.app.getExternalCacheDir(), name).toPath())));
        phone.answer(Activity.RESULT_CANCELED, null);

        phone.sheet(name).click("Download").download();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        assertEquals("current notes", new String(Files.readAllBytes(saved.toPath())));
    }

    /** A file tapped to view while another downloads is the one opened, whichever finishes first. */
    @Test
    public void viewOneWhileAnotherDownloads() throws Exception {
        String a = unique("aa") + ".txt";
        String b = unique("bb") + ".txt";
        file(root(), a, "aaa");
        file(root(), b, "bbb");
        Phone phone = new Phone().install("com.viewer", new IntentFilter(Intent.ACTION_VIEW, "*/*")).loginToMyFiles(USER, PASSWORD);
        phone.sheet(b).click("Download");
        phone.click(phone.waitRow(a));
        phone.download().pause(1000);
        Intent view = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.selrenix.valocloud/external_cache/" + Uri.encode(a), view.getData().toString());
    }

    /** Rename from the sheet; a name that is taken shows its message and changes nothing. */
    @Test
    public void rename() throws Exception {
        String name = unique("draft");
        String id = file(root(), name + ".txt", "text");
        file(root(), name + " taken.txt", "other");
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name + ".txt").click("Rename");
        assertEquals(name + ".txt", phone.text(R.id.nodeName));
        phone.type(R.id.nodeName, name + " final.txt").click(R.id.createButton).waitForText("The item was renamed");
        phone.waitRow(name + " final.txt");
        assertEquals(id, child(root(), name + " final.txt").get("id"));

        phone.sheet(name + " final.txt").click("Rename").type(R.id.nodeName, name + " taken.txt").click(R.id.createButton)
                .waitForText("An item with this name already exists");
        assertEquals(id, child(root(), name + " final.txt").get("id"));
    }

    /** Move opens MoveNodeActivity; into a folder, Move here; MainActivity gets 1122 and lists the folder without it. */
    @Test
    public void move() throws Exception {
        String name = unique("Box");
        String box = folder(root(), name);
        String id = file(root(), name + ".txt", "moving");
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name + ".txt").click("Move").waitForText("\"My Files\"");
        assertTrue(phone.activity() instanceof MoveNodeActivity);
        assertFalse(phone.view(R.id.buttonMove).isEnabled());
        phone.click(phone.waitRow(name)).waitForText("\"" + name + "\"");
        phone.click(R.id.buttonMove).waitForActivity(MainActivity.class);
        phone.waitGone(name + ".txt");
        assertNotNull(phone.row(name));
        assertEquals(id, child(box, name + ".txt").get("id"));
        assertNull(child(root(), name + ".txt"));
    }

    /** Keep a file offline and back online; the copy is in the app's offline folder and the row keeps the flag through a reload. */
    @Test
    public void offline() throws Exception {
        String name = unique("map");
        String id = file(root(), name + ".txt", "offline map");
        folder(root(), name + " dir");
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name + ".txt").click("Offline mode").waitForText("1 item (11 B) will be saved on this phone. Continue?");
        waitSheet(phone.click("Save to phone"), name + ".txt", "Cancel offline mode");
        final File copy = new File(phone.app.getFilesDir(), "offline/" + id + "/" + name + ".txt");
        assertEquals("offline map", new String(Files.readAllBytes(copy.toPath())));
        phone.back();

        // Another client renames it; the list reloads from the server and still shows it offline. The live connection is
        // gone first, so that the pull to refresh is the only reload (a later one would redraw the flag read before the cancel).
        WebSocketController.getInstance().close();
        phone.waitForJoined("nodes:" + root(), false);
        server().call(USER, "PATCH", "/api/nodes/" + id, map("name", name + " v2.txt"));
        refresh(phone).sheet(name + " v2.txt").click("Cancel offline mode");
        waitSheet(phone, name + " v2.txt", "Offline mode");
        assertFalse(phone.shows("Cancel offline mode") || copy.getParentFile().exists());

        // A folder has no current version: it is warned about as 0 B and comes back as not offline.
        phone.back();
        phone.sheet(name + " dir").click("Offline mode").waitForText("1 item (0 B) will be saved on this phone. Continue?");
        waitSheet(phone.click("Save to phone"), name + " dir", "Offline mode");
    }

    /** A file shared from the gallery app (ACTION_SEND, found through the manifest's filter) is uploaded into My files. */
    @Test
    public void receiveFromAnotherApp() throws Exception {
        String name = unique("shared") + ".jpg";
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        Uri uri = picture(phone, name, "shared photo");
        shadowOf(phone.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("shared photo".getBytes()));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        android.content.pm.ActivityInfo target = phone.app.getPackageManager().resolveActivity(send, 0).activityInfo;
        assertEquals("com.selrenix.valocloud.activity.SplashActivity", target.name);
        phone.start(send.setClassName(target.packageName, target.name)).waitForText(name + ". The file has been uploaded");
        waitServer(phone, root(), name, "shared photo");
        phone.waitRow(name);
    }

    /** NodesLoader pages by 100: a folder of 201 items shows them all, the last one too. */
    @Test
    public void longFolderIsPaged() throws Exception {
        String name = unique("Long");
        String id = folder(root(), name);
        for (int i = 0; i < 201; i++) {
            file(id, String.format("item %03d.txt", i), "");
        }
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.click(phone.waitRow(name)).waitForText("item 000.txt");
        final RecyclerView list = (RecyclerView) phone.view(R.id.list);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 201;
            }
        });
        assertNotNull(phone.row("item 200.txt"));
    }

    /**
     * The move screen shows a folder's cached list and reloads it from the server when the folder's sync time no
     * longer matches (another client changed it); a taken name asks for another one; a failed move comes back to
     * MainActivity (1122) as a message.
     */
    @Test
    public void moveScreenRules() throws Exception {
        String name = unique("Shelf");
        String shelf = folder(root(), name);
        file(shelf, "book.txt", "inside");
        String id = file(root(), name + " book.txt", "outside");
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name + " book.txt").click("Move");
        phone.click(phone.waitRow(name));
        phone.waitRow("book.txt");
        folder(root(), name + " later");
        phone.back();
        phone.waitRow(name + " later");
        phone.click(phone.row(name));
        phone.waitRow("book.txt");

        // Another client put a book.txt here under the moved file's name: the app offers the next free name.
        server().call(USER, "PATCH", "/api/nodes/" + child(shelf, "book.txt").get("id"), map("name", name + " book.txt"));
        // The user leaves the app before the server answers, and sees the offer on coming back.
        phone.click(R.id.buttonMove).away(1);
        phone.waitForText(name + " book(1).txt").click("Rename").waitForActivity(MainActivity.class);
        phone.waitGone(name + " book.txt");
        assertEquals(id, child(shelf, name + " book(1).txt").get("id"));

        // The target folder is deleted for good by another client while the move screen shows it.
        String gone = folder(root(), name + " gone");
        String other = file(root(), name + " other.txt", "x");
        phone.sheet(name + " other.txt").click("Move");
        phone.click(phone.waitRow(name + " gone")).waitForText("\"" + name + " gone\"");
        server().call(USER, "DELETE", "/api/nodes/" + gone, null);
        phone.click(R.id.buttonMove).waitForText("Could not move the items");
        assertTrue(phone.activity() instanceof MainActivity);
        assertNotNull(child(root(), name + " other.txt"));
        assertEquals(other, child(root(), name + " other.txt").get("id"));
    }

    /** Takes a picture with the phone's camera app; returns its URI in the media store. */
    private static Uri picture(Phone phone, String name, String text) throws Exception {
        File picture = phone.picture(name, text.getBytes());
        Cursor cursor = phone.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + " = ?", new String[]{picture.getPath()}, null);
        cursor.moveToFirst();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndex("_id")));
        cursor.close();
        return uri;
    }

    /** Waits until the server holds a file of that name under the parent, with that content. */
    private static void waitServer(Phone phone, final String parentId, final String name, final String text) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Map<?, ?> node = child(parentId, name);
                return node != null && node.get("current_version") != null && text.equals(content(node));
            }
        });
    }

    /** Opens the row's sheet until it shows the text: the row takes no taps while its offline copy is on the way. */
    private static void waitSheet(final Phone phone, final String name, final String text) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (phone.sheet(name).shows(text)) {
                    return true;
                }
                if (phone.shows("Move to bin")) {
                    phone.back();
                }
                return false;
            }
        });
    }

    /** Pulls the list down: the swipe layout starts refreshing and calls its listener. */
    private static Phone refresh(Phone phone) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) phone.view(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return phone.idle();
    }
}
