package com.selrenix.valocloud;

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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.MoveNodeActivity;
import com.selrenix.valocloud.activity.PresentationActivity;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * My files (jobs.md J5-J10, J13, J22, J8) driven through the app's screens from its start, read off the screen
 * and the stand-in server; then the rules they rest on: paging of long folders, the move screen's sync-time
 * check, a name taken on a move, and a failed move reported back to MainActivity (1122).
 */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {

    /** J5: through the presentation to My files; into a folder and back; the search filter; pull to refresh. */
    @Test
    public void browse() throws Exception {
        String docs = unique("Docs");
        folder(root(), "Empty " + docs);
        file(folder(root(), docs), "inner.txt", "in");
        file(root(), docs + ".txt", "top");
        Phone phone = new Phone().login(Phone.USER, Phone.PASSWORD);
        while (phone.activity() instanceof PresentationActivity) {
            phone.click(R.id.finishButton);
        }
        waitRow(phone, docs + ".txt");
        phone.click(row(phone, docs)).waitForText("inner.txt");
        assertTrue(phone.shows(docs) && !phone.shows(docs + ".txt"));
        phone.back();
        waitRow(phone, docs + ".txt");
        phone.click(row(phone, "Empty " + docs)).waitForText(phone.app.getString(R.string.label_empty_folder));
        phone.back();

        Menu menu = toolbar(phone.activity().getWindow().getDecorView()).getMenu();
        menu.findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery(docs + ".T", false);
        phone.idle();
        assertNotNull(row(phone, docs + ".txt"));
        assertNull(row(phone, docs));
        search.setQuery("", false);
        waitRow(phone, docs);

        // The live connection is gone: what another client adds shows after a pull to refresh.
        WebSocketController.getInstance().close();
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !server().joined("nodes:" + root());
            }
        });
        file(root(), docs + " late.txt", "late");
        phone.pause(500);
        assertNull(row(phone, docs + " late.txt"));
        waitRow(refresh(phone), docs + " late.txt");
    }

    /** J6: the FAB's Create folder; a taken name, an invalid one and an empty one. */
    @Test
    public void createFolder() throws Exception {
        String name = unique("Plans");
        Phone phone = start();
        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, name).click(R.id.createButton);
        waitRow(phone, name);
        assertEquals(false, child(root(), name).get("is_file"));

        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, name).click(R.id.createButton)
                .waitForText("An item with this name already exists");
        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, "a/b").click(R.id.createButton).waitForText("Invalid name");
        phone.click(R.id.fab).click("Create folder").type(R.id.folderName, "  ").click(R.id.createButton);
        assertTrue(phone.shows("New folder"));
        assertNull(child(root(), "a/b"));
        assertNull(child(root(), "  "));
    }

    /** J7 from the gallery; the same name again gives a new version, then a new name. */
    @Test
    public void uploadFromGalleryAndClash() throws Exception {
        String name = unique("sea") + ".jpg";
        Phone phone = new Phone();
        Uri uri = picture(phone, name, "first sea");
        start(phone).click(R.id.fab).click("Upload from gallery");
        Intent pick = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        phone.answer(Activity.RESULT_OK, new Intent().setData(uri)).waitForText(name + ". The file has been uploaded");
        assertEquals("first sea", content(child(root(), name)));

        phone.picture(name, "second sea".getBytes());
        phone.click(R.id.fab).click("Upload from gallery").answer(Activity.RESULT_OK, new Intent().setData(uri))
                .waitForText("An item with this name already exists").click("New version");
        waitServer(phone, root(), name, "second sea");
        assertEquals(2, ((List<?>) server().call(Phone.USER, "GET", "/api/versions?node_id=" + child(root(), name).get("id"), null)).size());

        String next = name.replace(".jpg", "(1).jpg");
        phone.click(R.id.fab).click("Upload from gallery").answer(Activity.RESULT_OK, new Intent().setData(uri))
                .waitForText("An item with this name already exists");
        assertEquals(next, ((TextView) phone.view(R.id.nodeName)).getText().toString());
        phone.click("Rename");
        waitRow(phone, next);
        assertEquals("second sea", content(child(root(), next)));
    }

    /** J7 from the camera (the phone's camera app writes the photo) and from the device's files. */
    @Test
    public void uploadFromCameraAndDevice() throws Exception {
        Phone phone = start(new Phone().install("com.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE)));
        phone.click(R.id.fab).click("Take photo");
        Intent capture = phone.outside.get(phone.outside.size() - 1);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String photo = output.getLastPathSegment();
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo))) {
            out.write("photo bytes".getBytes());
        }
        phone.answer(Activity.RESULT_OK, null);
        waitServer(phone, root(), photo, "photo bytes");
        waitRow(phone, photo);

        String name = unique("report") + ".pdf";
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        shadowOf(phone.app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("pdf bytes".getBytes()));
        phone.click(R.id.fab).click("Upload from device");
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        phone.answer(Activity.RESULT_OK, new Intent().setData(document));
        waitServer(phone, root(), name, "pdf bytes");
        waitRow(phone, name);
    }

    /** J9: a row tap opens the file in the phone's viewer; Download saves it to Downloads; both hold the server's bytes. */
    @Test
    public void openAndDownload() throws Exception {
        String name = unique("notes") + ".txt";
        file(root(), name, "old notes");
        file(root(), name, "current notes");
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addDataType("*/*");
        Phone phone = start(new Phone().install("com.viewer", viewer));
        phone.click(waitRow(phone, name)).download().waitForText(name + " - ");
        Intent view = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://com.selrenix.valocloud/external_cache/" + Uri.encode(name), view.getData().toString());
        assertEquals("current notes", new String(Files.readAllBytes(new File(phone.app.getExternalCacheDir(), name).toPath())));
        phone.answer(Activity.RESULT_CANCELED, null);

        sheet(phone, name).click("Download").download();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        assertEquals("current notes", new String(Files.readAllBytes(saved.toPath())));
    }

    /** J10: rename from the sheet; a name that is taken shows its message and changes nothing. */
    @Test
    public void rename() throws Exception {
        String name = unique("draft");
        String id = file(root(), name + ".txt", "text");
        file(root(), name + " taken.txt", "other");
        Phone phone = start();
        sheet(phone, name + ".txt").click("Rename");
        assertEquals(name + ".txt", ((TextView) phone.view(R.id.nodeName)).getText().toString());
        phone.type(R.id.nodeName, name + " final.txt").click(R.id.createButton).waitForText("The item was renamed");
        waitRow(phone, name + " final.txt");
        assertEquals(id, child(root(), name + " final.txt").get("id"));

        sheet(phone, name + " final.txt").click("Rename").type(R.id.nodeName, name + " taken.txt").click(R.id.createButton)
                .waitForText("An item with this name already exists");
        assertEquals(id, child(root(), name + " final.txt").get("id"));
    }

    /** J13: Move opens MoveNodeActivity; into a folder, Move here; MainActivity gets 1122 and lists the folder without it. */
    @Test
    public void move() throws Exception {
        String name = unique("Box");
        String box = folder(root(), name);
        String id = file(root(), name + ".txt", "moving");
        Phone phone = start();
        sheet(phone, name + ".txt").click("Move").waitForText("\"My Files\"");
        assertTrue(phone.activity() instanceof MoveNodeActivity);
        assertFalse(phone.view(R.id.buttonMove).isEnabled());
        phone.click(waitRow(phone, name)).waitForText("\"" + name + "\"");
        waitActivity(phone.click(R.id.buttonMove), MainActivity.class);
        waitGone(phone, name + ".txt");
        assertNotNull(row(phone, name));
        assertEquals(id, child(box, name + ".txt").get("id"));
        assertNull(child(root(), name + ".txt"));
    }

    /** J22: keep a file offline and back online; the copy is in the app's offline folder and the row keeps the flag through a reload. */
    @Test
    public void offline() throws Exception {
        String name = unique("map");
        String id = file(root(), name + ".txt", "offline map");
        Phone phone = start();
        sheet(phone, name + ".txt").click("Offline mode").waitForText("1 item (11 B) will be saved on this phone. Continue?");
        waitSheet(phone.click("Save to phone"), name + ".txt", "Cancel offline mode");
        final File copy = new File(phone.app.getFilesDir(), "offline/" + id + "/" + name + ".txt");
        assertEquals("offline map", new String(Files.readAllBytes(copy.toPath())));
        phone.back();

        // Another client renames it; the list reloads from the server and still shows it offline.
        server().call(Phone.USER, "PATCH", "/api/nodes/" + id, map("name", name + " v2.txt"));
        sheet(refresh(phone), name + " v2.txt").click("Cancel offline mode");
        waitSheet(phone, name + " v2.txt", "Offline mode");
        assertFalse(phone.shows("Cancel offline mode") || copy.getParentFile().exists());
    }

    /** J8: a file shared from the gallery app (ACTION_SEND, found through the manifest's filter) is uploaded into My files. */
    @Test
    public void receiveFromAnotherApp() throws Exception {
        String name = unique("shared") + ".jpg";
        Phone phone = start();
        Uri uri = picture(phone, name, "shared photo");
        shadowOf(phone.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("shared photo".getBytes()));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        android.content.pm.ActivityInfo target = phone.app.getPackageManager().resolveActivity(send, 0).activityInfo;
        assertEquals("com.selrenix.valocloud.activity.SplashActivity", target.name);
        phone.start(send.setClassName(target.packageName, target.name)).waitForText(name + ". The file has been uploaded");
        waitServer(phone, root(), name, "shared photo");
        waitRow(phone, name);
    }

    /** NodesLoader pages by 100: a folder of 201 items shows them all, the last one too. */
    @Test
    public void longFolderIsPaged() throws Exception {
        String name = unique("Long");
        String id = folder(root(), name);
        for (int i = 0; i < 201; i++) {
            file(id, String.format("item %03d.txt", i), "");
        }
        Phone phone = start();
        phone.click(waitRow(phone, name)).waitForText("item 000.txt");
        final RecyclerView list = (RecyclerView) phone.view(R.id.list);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 201;
            }
        });
        assertNotNull(row(phone, "item 200.txt"));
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
        Phone phone = start();
        sheet(phone, name + " book.txt").click("Move");
        phone.click(waitRow(phone, name));
        waitRow(phone, "book.txt");
        folder(root(), name + " later");
        phone.back();
        waitRow(phone, name + " later");
        phone.click(row(phone, name));
        waitRow(phone, "book.txt");

        // Another client put a book.txt here under the moved file's name: the app offers the next free name.
        server().call(Phone.USER, "PATCH", "/api/nodes/" + child(shelf, "book.txt").get("id"), map("name", name + " book.txt"));
        phone.click(R.id.buttonMove);
        waitActivity(phone.waitForText(name + " book(1).txt").click("Rename"), MainActivity.class);
        waitGone(phone, name + " book.txt");
        assertEquals(id, child(shelf, name + " book(1).txt").get("id"));

        // The target folder is deleted for good by another client while the move screen shows it.
        String gone = folder(root(), name + " gone");
        String other = file(root(), name + " other.txt", "x");
        sheet(phone, name + " other.txt").click("Move");
        phone.click(waitRow(phone, name + " gone")).waitForText("\"" + name + " gone\"");
        server().call(Phone.USER, "DELETE", "/api/nodes/" + gone, null);
        phone.click(R.id.buttonMove).waitForText("Could not move the items");
        assertTrue(phone.activity() instanceof MainActivity);
        assertNotNull(child(root(), name + " other.txt"));
        assertEquals(other, child(root(), name + " other.txt").get("id"));
    }

    // ------------------------------------------------------------------ shared by the job tests

    /** Logs in through the login screen to My files, the presentation already seen. */
    static Phone start(Phone phone) throws Exception {
        Settings.setShowPresentation(false);
        return phone.login(Phone.USER, Phone.PASSWORD).waitForText("My files");
    }

    static Phone start() throws Exception {
        return start(new Phone());
    }

    /** A name no earlier test used: the server lives as long as the test run. */
    static String unique(String prefix) {
        return prefix + " " + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    static StubServer server() throws Exception {
        return Phone.server();
    }

    static String root() throws Exception {
        return server().rootId(Phone.USER, "sync");
    }

    static String folder(String parentId, String name) throws Exception {
        return (String) ((Map<?, ?>) server().call(Phone.USER, "POST", "/api/nodes", map("parent_id", parentId, "name", name, "is_file", false))).get("id");
    }

    static String file(String parentId, String name, String text) throws Exception {
        return (String) server().putFile(Phone.USER, parentId, name, text.getBytes()).get("id");
    }

    /** The server's child of that name, or null. */
    static Map<?, ?> child(String parentId, String name) throws Exception {
        for (Object node : (List<?>) server().call(Phone.USER, "GET", "/api/nodes?parent_id=" + parentId, null)) {
            if (name.equals(((Map<?, ?>) node).get("name"))) {
                return (Map<?, ?>) node;
            }
        }
        return null;
    }

    /** Takes a picture with the phone's camera app; returns its URI in the media store. */
    static Uri picture(Phone phone, String name, String text) throws Exception {
        File picture = phone.picture(name, text.getBytes());
        Cursor cursor = phone.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + " = ?", new String[]{picture.getPath()}, null);
        cursor.moveToFirst();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndex("_id")));
        cursor.close();
        return uri;
    }

    /** The bytes of the node's current version, as the server hands them out. */
    static String content(Map<?, ?> node) throws Exception {
        return new String((byte[]) server().call(Phone.USER, "GET", "/api/files/" + ((Map<?, ?>) node.get("current_version")).get("id") + "/file", null));
    }

    /** Waits until the server holds a file of that name under the parent, with that content. */
    static void waitServer(Phone phone, final String parentId, final String name, final String text) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Map<?, ?> node = child(parentId, name);
                return node != null && node.get("current_version") != null && text.equals(content(node));
            }
        });
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The row of a list on screen that shows the name (or whose info line starts with it), scrolled into view; null if none. */
    static View row(Phone phone, String name) {
        return row(phone.activity().getWindow().getDecorView(), name, phone);
    }

    private static View row(View view, String name, Phone phone) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i <= list.getAdapter().getItemCount(); i++) {
                for (int j = 0; j < list.getChildCount(); j++) {
                    View text = list.getChildAt(j).findViewById(R.id.fileName);
                    View info = list.getChildAt(j).findViewById(R.id.fileInfo);
                    if (text instanceof TextView && name.equals(((TextView) text).getText().toString())
                            || info instanceof TextView && ((TextView) info).getText().toString().startsWith(name + ",")) {
                        return list.getChildAt(j);
                    }
                }
                list.scrollToPosition(Math.min(i, list.getAdapter().getItemCount() - 1));
                phone.idle();
            }
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i), name, phone);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    static void waitActivity(final Phone phone, final Class<? extends Activity> type) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(phone.activity());
            }
        });
    }

    static View waitRow(final Phone phone, final String name) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(phone, name) != null;
            }
        });
        return row(phone, name);
    }

    static void waitGone(final Phone phone, final String name) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(phone, name) == null;
            }
        });
    }

    /** Opens the row's sheet until it shows the text: the row takes no taps while its offline copy is on the way. */
    static void waitSheet(final Phone phone, final String name, final String text) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (sheet(phone, name).shows(text)) {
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
    static Phone refresh(Phone phone) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) phone.view(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return phone.idle();
    }

    /** Opens the row's bottom sheet (its settings icon). */
    static Phone sheet(Phone phone, String name) {
        return phone.click(waitRow(phone, name).findViewById(R.id.imageSettings));
    }

    /** Opens the drawer (without its slide, which Robolectric doesn't draw) and picks the row with that label. */
    static Phone drawer(Phone phone, String label) {
        ((MainActivity) phone.activity()).getDrawerLayout().openDrawer(GravityCompat.START, false);
        RecyclerView items = (RecyclerView) phone.idle().view(R.id.drawerRecyclerView);
        items.scrollToPosition(items.getAdapter().getItemCount() - 1);
        phone.idle().click(label);
        ((MainActivity) phone.activity()).getDrawerLayout().closeDrawer(GravityCompat.START, false);
        return phone.idle();
    }

    static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar toolbar = toolbar(((ViewGroup) view).getChildAt(i));
            if (toolbar != null) {
                return toolbar;
            }
        }
        return null;
    }
}
