package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.child;
import static com.selrenix.valocloud.Phone.file;
import static com.selrenix.valocloud.Phone.folder;
import static com.selrenix.valocloud.Phone.map;
import static com.selrenix.valocloud.Phone.root;
import static com.selrenix.valocloud.Phone.server;
import static com.selrenix.valocloud.Phone.share;
import static com.selrenix.valocloud.Phone.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrenix.valocloud.greendao.requests.node.RenewNodeListRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The bin: Move to bin from My files, then the Bin from the drawer: its list, info, restore, delete for good. */
@RunWith(RobolectricTestRunner.class)
public class BinTest {

    private static String trash() throws Exception {
        return server().rootId(USER, "trash");
    }

    /** Moves the node to the bin as another client of the user would; returns its id. */
    private static String binned(String id) throws Exception {
        server().call(USER, "PATCH", "/api/nodes/" + id, map("_delete", true));
        return id;
    }

    /** Logs in to My files and opens the Bin from the drawer. */
    private static Phone bin() throws Exception {
        return new Phone().loginToMyFiles(USER, PASSWORD).drawer("Bin");
    }

    /** Move to bin; a node shared with another user asks first, and Cancel keeps it. */
    @Test
    public void moveToBin() throws Exception {
        String name = unique("old");
        String plain = file(root(), name + ".txt", "old");
        String team = folder(root(), name + " team");
        share(team, true);
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name + ".txt").click("Move to bin").waitForText("The item was moved to the bin");
        phone.waitGone(name + ".txt");
        assertEquals(plain, child(trash(), name + ".txt").get("id"));

        phone.sheet(name + " team").click("Move to bin").waitForText("This item is shared with other users. Delete it anyway?");
        phone.click("Cancel");
        assertNotNull(child(root(), name + " team"));
        phone.sheet(name + " team").click("Move to bin").click("Delete").waitForText("The item was moved to the bin");
        phone.waitGone(name + " team");
        assertEquals(team, child(trash(), name + " team").get("id"));
    }

    /** The Bin from the drawer lists the deleted file; Properties shows it; Restore puts it back in My files. */
    @Test
    public void binListInfoAndRestore() throws Exception {
        String name = unique("lost") + ".txt";
        String id = binned(file(root(), name, "found again"));
        Phone phone = bin();
        phone.sheet(name).click("Properties").waitForText("Versions");
        assertTrue(phone.shows(name) && phone.shows("11 B"));
        // Back on the bin, it reloads its list; that reload lands before the restore changes the bin.
        phone.back().waitForRequest(RenewNodeListRequest.class);
        phone.sheet(name).click("Restore").waitForText("The item was restored");
        phone.waitGone(name);
        assertEquals(id, child(root(), name).get("id"));
        assertNull(child(trash(), name));
    }

    /** Restore when My files holds the name again offers the next name; when the folder it came from is gone, it goes to My files. */
    @Test
    public void restoreWhenNameTakenOrFolderGone() throws Exception {
        String name = unique("memo");
        String id = binned(file(root(), name + ".txt", "first"));
        file(root(), name + ".txt", "second");
        String folder = folder(root(), name + " dir");
        String inner = binned(file(folder, name + " inner.txt", "inner"));
        binned(folder);
        Phone phone = bin();

        phone.sheet(name + ".txt").click("Restore").waitForText(name + "(1).txt");
        phone.click("Rename").waitForText("The item was restored");
        assertEquals(id, child(root(), name + "(1).txt").get("id"));

        phone.sheet(name + " inner.txt").click("Restore").waitForText("The file was restored to My files");
        assertEquals(inner, child(root(), name + " inner.txt").get("id"));
    }

    /** When both the folder is gone and My files holds the name, Rename restores it to My files under the next name. */
    @Test
    public void restoreWhenFolderGoneAndNameTaken() throws Exception {
        String name = unique("clash");
        String folder = folder(root(), name + " dir");
        String inner = binned(file(folder, name + ".txt", "inner"));
        binned(folder);
        file(root(), name + ".txt", "other");
        Phone phone = bin();
        phone.sheet(name + ".txt").click("Restore").waitForText(name + "(1).txt");
        phone.click("Rename").waitForText("The file was restored to My files");
        assertEquals(inner, child(root(), name + "(1).txt").get("id"));
    }

    /** Delete forever asks in WarningDeleteDialog; Cancel keeps the item, OK removes it from the server. */
    @Test
    public void deleteForever() throws Exception {
        String name = unique("junk") + ".txt";
        String id = binned(file(root(), name, "junk"));
        Phone phone = bin();
        phone.sheet(name).click("Delete forever").waitForText("Attention").click("Cancel");
        assertNotNull(child(trash(), name));
        phone.sheet(name).click("Delete forever").click("OK").waitForText("The item was deleted permanently");
        phone.waitGone(name);
        try {
            server().call(USER, "GET", "/api/nodes/" + id, null);
            throw new AssertionError("still on the server");
        } catch (StubServer.Fail gone) {
            assertEquals(404, gone.status);
        }
    }
}
