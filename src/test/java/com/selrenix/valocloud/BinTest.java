package com.selrenix.valocloud;

import static com.selrenix.valocloud.MyFilesTest.child;
import static com.selrenix.valocloud.MyFilesTest.drawer;
import static com.selrenix.valocloud.MyFilesTest.file;
import static com.selrenix.valocloud.MyFilesTest.folder;
import static com.selrenix.valocloud.MyFilesTest.map;
import static com.selrenix.valocloud.MyFilesTest.root;
import static com.selrenix.valocloud.MyFilesTest.server;
import static com.selrenix.valocloud.MyFilesTest.sheet;
import static com.selrenix.valocloud.MyFilesTest.start;
import static com.selrenix.valocloud.MyFilesTest.unique;
import static com.selrenix.valocloud.MyFilesTest.waitGone;
import static com.selrenix.valocloud.MyFilesTest.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.StubServer;

/** The bin (jobs.md J11, J12): Move to bin from My files, then the Bin from the drawer: its list, info, restore, delete for good. */
@RunWith(RobolectricTestRunner.class)
public class BinTest {

    static String trash() throws Exception {
        return server().rootId(Phone.USER, "trash");
    }

    /** J11: Move to bin; a node shared with another user asks first, and Cancel keeps it. */
    @Test
    public void moveToBin() throws Exception {
        String name = unique("old");
        String plain = file(root(), name + ".txt", "old");
        String team = folder(root(), name + " team");
        server().call(Phone.USER, "POST", "/api/shares", map("node_ids", Arrays.asList(team),
                "user_ids", Arrays.asList(server().userId(Phone.OTHER)), "read_only", true));
        Phone phone = start();
        sheet(phone, name + ".txt").click("Move to bin").waitForText("The item was moved to the bin");
        waitGone(phone, name + ".txt");
        assertEquals(plain, child(trash(), name + ".txt").get("id"));

        sheet(phone, name + " team").click("Move to bin").waitForText("This item is shared with other users. Delete it anyway?");
        phone.click("Cancel");
        assertNotNull(child(root(), name + " team"));
        sheet(phone, name + " team").click("Move to bin").click("Delete").waitForText("The item was moved to the bin");
        waitGone(phone, name + " team");
        assertEquals(team, child(trash(), name + " team").get("id"));
    }

    /** J12: the Bin from the drawer lists the deleted file; Properties shows it; Restore puts it back in My files. */
    @Test
    public void binListInfoAndRestore() throws Exception {
        String name = unique("lost") + ".txt";
        String id = file(root(), name, "found again");
        server().call(Phone.USER, "PATCH", "/api/nodes/" + id, map("_delete", true));
        Phone phone = drawer(start(), "Bin");
        sheet(phone, name).click("Properties").waitForText("Versions");
        assertTrue(phone.shows(name) && phone.shows("11 B"));
        phone.back();
        sheet(phone, name).click("Restore").waitForText("The item was restored");
        waitGone(phone, name);
        assertEquals(id, child(root(), name).get("id"));
        assertNull(child(trash(), name));
    }

    /** Restore when My files holds the name again offers the next name; when the folder it came from is gone, it goes to My files. */
    @Test
    public void restoreWhenNameTakenOrFolderGone() throws Exception {
        String name = unique("memo");
        String id = file(root(), name + ".txt", "first");
        server().call(Phone.USER, "PATCH", "/api/nodes/" + id, map("_delete", true));
        file(root(), name + ".txt", "second");
        String folder = folder(root(), name + " dir");
        String inner = file(folder, name + " inner.txt", "inner");
        server().call(Phone.USER, "PATCH", "/api/nodes/" + inner, map("_delete", true));
        server().call(Phone.USER, "PATCH", "/api/nodes/" + folder, map("_delete", true));
        Phone phone = drawer(start(), "Bin");

        sheet(phone, name + ".txt").click("Restore").waitForText(name + "(1).txt");
        phone.click("Rename").waitForText("The item was restored");
        assertEquals(id, child(root(), name + "(1).txt").get("id"));

        sheet(phone, name + " inner.txt").click("Restore").waitForText("The file was restored to My files");
        assertEquals(inner, child(root(), name + " inner.txt").get("id"));
    }

    /** J12: Delete forever asks in WarningDeleteDialog; Cancel keeps the item, OK removes it from the server. */
    @Test
    public void deleteForever() throws Exception {
        String name = unique("junk") + ".txt";
        String id = file(root(), name, "junk");
        server().call(Phone.USER, "PATCH", "/api/nodes/" + id, map("_delete", true));
        Phone phone = drawer(start(), "Bin");
        sheet(phone, name).click("Delete forever").waitForText("Attention").click("Cancel");
        assertNotNull(child(trash(), name));
        sheet(phone, name).click("Delete forever").click("OK").waitForText("The item was deleted permanently");
        waitGone(phone, name);
        try {
            server().call(Phone.USER, "GET", "/api/nodes/" + id, null);
            throw new AssertionError("still on the server");
        } catch (StubServer.Fail gone) {
            assertEquals(404, gone.status);
        }
    }
}
