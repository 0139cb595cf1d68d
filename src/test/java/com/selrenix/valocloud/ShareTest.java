package com.selrenix.valocloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** J14-J18: sharing with the other user, the share's rights, leaving it, and the two shared lists. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** J14: My files, a folder's sheet, the user picker (search, select all, write), the share on the server. */
    @Test
    public void shareFolderFromMyFiles() throws Exception {
        String folder = folder(Phone.USER, null, "Team " + System.nanoTime());
        Phone phone = waitRow(start(Phone.USER, Phone.PASSWORD), name(folder));
        assertEquals(View.GONE, row(phone, name(folder)).findViewById(R.id.imageShared).getVisibility());
        sheet(phone, name(folder)).click("Share").waitForText("boris@example.com");
        assertFalse(phone.shows("anna@example.com"));
        assertTrue(phone.shows("Selected: 0"));
        assertFalse(phone.view(R.id.buttonShare).isEnabled());

        Menu menu = menu(phone);
        menu.findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("zzz", false);
        phone.idle();
        assertFalse(phone.shows("boris@example.com"));
        search.setQuery("BOR", false);
        phone.idle();
        assertTrue(phone.shows("boris@example.com"));
        menu.findItem(R.id.action_search).collapseActionView();
        menu.performIdentifierAction(R.id.action_selectall, 0);
        phone.idle();
        assertTrue(phone.shows("Selected: 1"));
        assertTrue(phone.view(R.id.buttonShare).isEnabled());
        phone.click(R.id.checkBoxRead).click(R.id.checkBoxWrite);
        assertTrue(((CheckBox) phone.view(R.id.checkBoxRead)).isChecked());

        phone.click(R.id.buttonShare).waitForText("Permissions have been updated");
        List<?> shares = shares(Phone.USER, folder);
        assertEquals(1, shares.size());
        assertEquals(server().userId(Phone.OTHER), ((Map<?, ?>) shares.get(0)).get("user_id"));
        assertEquals(false, ((Map<?, ?>) shares.get(0)).get("read_only"));
        waitVisible(phone, name(folder), R.id.imageShared);
    }

    /** J18 and J14 from there: Shared by me from the drawer lists what I share; a file inside is shared read only. */
    @Test
    public void sharedByMeListsAndSharesFromThere() throws Exception {
        String shared = folder(Phone.USER, null, "Out " + System.nanoTime());
        String kept = folder(Phone.USER, null, "Kept " + System.nanoTime());
        share(shared, true);
        String inner = file(Phone.USER, shared, "inner.txt");
        Phone phone = waitRow(start(Phone.USER, Phone.PASSWORD), name(kept));
        waitRow(drawer(phone, "Shared by me"), name(shared));
        assertEquals(null, row(phone, name(kept)));
        assertEquals(View.VISIBLE, row(phone, name(shared)).findViewById(R.id.imageShared).getVisibility());

        waitRow(phone.click(row(phone, name(shared))), "inner.txt");
        sheet(phone, "inner.txt").click("Share").waitForText("boris@example.com");
        phone.click(row(phone, "boris@example.com").findViewById(R.id.selectCheckBox)).click(R.id.buttonShare)
                .waitForText("Permissions have been updated");
        List<?> shares = shares(Phone.USER, inner);
        assertEquals(1, shares.size());
        assertEquals(true, ((Map<?, ?>) shares.get(0)).get("read_only"));
    }

    /** J15: the permissions screen turns write off, then revokes the share; the server holds each change. */
    @Test
    public void permissionsReadOnlyThenRevoke() throws Exception {
        String folder = folder(Phone.USER, null, "Rights " + System.nanoTime());
        share(folder, false);
        Phone phone = waitRow(start(Phone.USER, Phone.PASSWORD), name(folder));
        sheet(phone, name(folder)).click("Permissions").waitForText("boris@example.com");
        assertTrue(phone.shows("Shared with one user"));
        CheckBox write = (CheckBox) row(phone, "boris@example.com").findViewById(R.id.writeCheckBox);
        assertTrue(write.isChecked());
        phone.click(write);
        up(phone).waitForText("Permissions have been updated");
        assertEquals(true, ((Map<?, ?>) shares(Phone.USER, folder).get(0)).get("read_only"));

        sheet(phone, name(folder)).click("Permissions").waitForText("boris@example.com");
        assertFalse(((CheckBox) row(phone, "boris@example.com").findViewById(R.id.writeCheckBox)).isChecked());
        phone.click(row(phone, "boris@example.com").findViewById(R.id.readCheckBox));
        up(phone);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shares(Phone.USER, folder).isEmpty();
            }
        });
        waitGone(phone, name(folder), R.id.imageShared);
    }

    /** J17: as the other user, Shared with me from the drawer shows the folder, its owner and its contents. */
    @Test
    public void sharedWithMeShowsFolderAndContents() throws Exception {
        String folder = folder(Phone.USER, null, "Docs " + System.nanoTime());
        file(Phone.USER, folder, "plan.txt");
        share(folder, true);
        Phone phone = waitRow(drawer(start(Phone.OTHER, Phone.OTHER_PASSWORD), "Shared with me"), name(folder));
        assertEquals("From: anna", ((TextView) row(phone, name(folder)).findViewById(R.id.fileInfo)).getText().toString().trim());
        waitRow(phone.click(row(phone, name(folder))), "plan.txt");
        assertEquals(View.GONE, phone.view(R.id.fab).getVisibility());
    }

    /**
     * What a share lets the other user do: read only offers no upload, rename or delete; write offers them, and a
     * rename through the sheet lands on the server.
     */
    @Test
    public void readOnlyAgainstWritableShare() throws Exception {
        String reading = folder(Phone.USER, null, "Read " + System.nanoTime());
        String writing = folder(Phone.USER, null, "Write " + System.nanoTime());
        file(Phone.USER, reading, "r.txt");
        String writeFile = file(Phone.USER, writing, "w.txt");
        share(reading, true);
        share(writing, false);
        Phone phone = waitRow(drawer(start(Phone.OTHER, Phone.OTHER_PASSWORD), "Shared with me"), name(writing));

        waitRow(phone.click(row(phone, name(reading))), "r.txt");
        sheet(phone, "r.txt");
        assertFalse(phone.shows("Rename"));
        assertFalse(phone.shows("Move to bin"));
        assertTrue(phone.shows("Properties"));
        assertEquals(View.GONE, phone.view(R.id.fab).getVisibility());

        waitRow(phone.back().back(), name(writing));
        waitRow(phone.click(row(phone, name(writing))), "w.txt");
        assertEquals(View.VISIBLE, phone.view(R.id.fab).getVisibility());
        sheet(phone, "w.txt");
        assertTrue(phone.shows("Move to bin"));
        phone.click("Rename");
        ((TextView) dialogRoot().findViewById(R.id.nodeName)).setText("w2.txt");
        phone.click(dialogRoot().findViewById(R.id.createButton)).waitForText("w2.txt");
        assertEquals("w2.txt", name(writeFile));
    }

    /** J16: as the other user, leaving a share received removes it on the server and from Shared with me. */
    @Test
    public void leaveShareReceived() throws Exception {
        final String folder = folder(Phone.USER, null, "Leave " + System.nanoTime());
        share(folder, true);
        final Phone phone = waitRow(drawer(start(Phone.OTHER, Phone.OTHER_PASSWORD), "Shared with me"), name(folder));
        sheet(phone, name(folder)).click("Leave share").waitForText("You left the share");
        assertTrue(shares(Phone.USER, folder).isEmpty());
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row(phone, name(folder)) == null;
            }
        });
    }

    // ------------------------------------------------------------------ helpers (PublicLinkTest uses them too)

    static StubServer server() throws Exception {
        return Phone.server();
    }

    /** Logs in from the app's start (the presentation already seen) and waits for My files. */
    static Phone start(String email, String password) throws Exception {
        Phone phone = new Phone();
        Settings.setShowPresentation(false);
        return phone.login(email, password).waitForText("My files");
    }

    /** Waits until a list shows a row with the text. */
    static Phone waitRow(final Phone phone, final String text) {
        return phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(phone, text) != null;
            }
        });
    }

    static String folder(String email, String parentId, String name) throws Exception {
        Map<?, ?> node = (Map<?, ?>) server().call(email, "POST", "/api/nodes", map("parent_id",
                parentId == null ? server().rootId(email, "sync") : parentId, "name", name, "is_file", false));
        return (String) node.get("id");
    }

    static String file(String email, String parentId, String name) throws Exception {
        return (String) server().putFile(email, parentId == null ? server().rootId(email, "sync") : parentId, name,
                name.getBytes()).get("id");
    }

    static String name(String nodeId) throws Exception {
        return (String) ((Map<?, ?>) server().call(Phone.USER, "GET", "/api/nodes/" + nodeId, null)).get("name");
    }

    static void share(String nodeId, boolean readOnly) throws Exception {
        server().call(Phone.USER, "POST", "/api/shares", map("node_ids", Arrays.asList(nodeId),
                "user_ids", Arrays.asList(server().userId(Phone.OTHER)), "read_only", readOnly));
    }

    static List<?> shares(String email, String nodeId) throws Exception {
        return (List<?>) server().call(email, "GET", "/api/shares?node_id=" + nodeId, null);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Opens a list row's sheet through its settings icon. */
    static Phone sheet(Phone phone, String name) {
        return phone.click(row(phone, name).findViewById(R.id.imageSettings));
    }

    /** Opens the drawer and picks a row; it opens and closes without its slide, which Robolectric does not draw. */
    static Phone drawer(Phone phone, String label) {
        DrawerLayout drawer = ((MainActivity) phone.activity()).getDrawerLayout();
        drawer.openDrawer(GravityCompat.START, false);
        phone.idle().click(label);
        drawer.closeDrawer(GravityCompat.START, false);
        return phone.idle();
    }

    /** The Home (Up) button of the action bar. */
    static Phone up(Phone phone) {
        shadowOf(phone.activity()).clickMenuItem(android.R.id.home);
        return phone.idle();
    }

    /** The options menu as the action bar holds it. */
    static Menu menu(Phone phone) {
        return toolbar(phone.activity().getWindow().getDecorView()).getMenu();
    }

    static void waitVisible(final Phone phone, final String name, final int id) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = row(phone, name);
                return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    static void waitGone(final Phone phone, final String name, final int id) {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = row(phone, name);
                return row != null && row.findViewById(id).getVisibility() == View.GONE;
            }
        });
    }

    static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a shown list (not the drawer's) with the text, scrolled to as a user would; null if none. */
    static View row(Phone phone, String text) {
        List<RecyclerView> lists = new ArrayList<>();
        lists(phone.activity().getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            View row = rowIn(list, text);
            if (row == null && (list.canScrollVertically(-1) || list.canScrollVertically(1))) {
                list.scrollToPosition(0);
                phone.idle();
                for (row = rowIn(list, text); row == null && list.canScrollVertically(1); row = rowIn(list, text)) {
                    list.scrollBy(0, list.getHeight() / 2 + 1);
                    phone.idle();
                }
            }
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    static View rowIn(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void lists(View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView && view.isShown() && view.getId() != R.id.drawerRecyclerView) {
            lists.add((RecyclerView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            lists(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    static View dialogRoot() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return dialog.getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog");
    }

    /** The first shown view with the text, or of the type when text is a Class. */
    static View find(View view, Object text) {
        if (!view.isShown()) {
            return null;
        }
        if (text instanceof Class ? ((Class<?>) text).isInstance(view)
                : view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
