/*
 * Robolectric tests of sharing between USER and OTHER. Each test builds folders and files on the
 * server with Phone's static helpers and names made by unique(), logs in through the UI, acts on
 * the screens, then checks the server with shares(), child() and server().userId. Waits such as
 * waitRow, waitForText and waitFor hold the test until an asynchronous result reaches the screen
 * or the server. In share(), true means read only and false means writable, as the later checks of
 * read_only and of the write box show.
 */
package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.OTHER;
import static com.selrenix.valocloud.Phone.OTHER_PASSWORD;
import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.child;
import static com.selrenix.valocloud.Phone.file;
import static com.selrenix.valocloud.Phone.folder;
import static com.selrenix.valocloud.Phone.root;
import static com.selrenix.valocloud.Phone.server;
import static com.selrenix.valocloud.Phone.share;
import static com.selrenix.valocloud.Phone.shares;
import static com.selrenix.valocloud.Phone.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Sharing with the other user, the share's rights, leaving it, and the two shared lists. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** My files, a folder's sheet, the user picker (search, select all, write), the share on the server. */
    @Test
    public void shareFolderFromMyFiles() throws Exception {
        String name = unique("Team");
        // folder() returns the new folder's id, which shares() and the other helpers take later.
        String folder = folder(root(), name);
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        // Before sharing, the row's shared icon is hidden; the last step waits for it to become
        // visible.
        assertEquals(View.GONE, phone.waitRow(name).findViewById(R.id.imageShared).getVisibility());
        // The picker lists boris, and the next check expects anna's address not to be offered.
        phone.sheet(name).click("Share").waitForText("boris@example.com");
        assertFalse(phone.shows("anna@example.com"));
        assertTrue(phone.shows("Selected: 0"));
        // Share stays disabled while no user is selected.
        assertFalse(phone.view(R.id.buttonShare).isEnabled());

        // A search with no match hides boris, and "BOR" finds him again, so matching ignores case.
        phone.search("zzz");
        assertFalse(phone.shows("boris@example.com"));
        phone.search("BOR");
        assertTrue(phone.shows("boris@example.com"));
        // Runs the menu's select-all action directly, and idle() lets the UI apply it before the
        // count is read.
        phone.menu().performIdentifierAction(R.id.action_selectall, 0);
        phone.idle();
        assertTrue(phone.shows("Selected: 1"));
        assertTrue(phone.view(R.id.buttonShare).isEnabled());
        // Tapping read and then write leaves read checked, and the share is then sent as writable,
        // with read_only false on the server.
        phone.click(R.id.checkBoxRead).click(R.id.checkBoxWrite);
        assertTrue(((CheckBox) phone.view(R.id.checkBoxRead)).isChecked());

        phone.click(R.id.buttonShare).waitForText("Permissions have been updated");
        List<?> shares = shares(folder);
        assertEquals(1, shares.size());
        // The only share must be for OTHER, matched by the user id the server holds.
        assertEquals(server().userId(OTHER), ((Map<?, ?>) shares.get(0)).get("user_id"));
        assertEquals(false, ((Map<?, ?>) shares.get(0)).get("read_only"));
        // The icon updates only after the list refreshes, so this waits instead of checking once.
        waitIcon(phone, name, R.id.imageShared, View.VISIBLE);
    }

    /** Shared by me from the drawer lists what I share; a file inside is shared read only. */
    @Test
    public void sharedByMeListsAndSharesFromThere() throws Exception {
        String out = unique("Out"), kept = unique("Kept");
        String shared = folder(root(), out);
        // This folder is never shared; Shared by me must leave it out.
        folder(root(), kept);
        share(shared, true);
        String inner = file(shared, "inner.txt", "inner.txt");
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        // Waiting for kept in My files first means its absence from Shared by me is not just a
        // list that has not loaded yet.
        phone.waitRow(kept);
        phone.drawer("Shared by me").waitRow(out);
        // row() gives null for a name that is not on screen.
        assertEquals(null, phone.row(kept));
        assertEquals(View.VISIBLE, phone.row(out).findViewById(R.id.imageShared).getVisibility());

        phone.click(phone.row(out)).waitRow("inner.txt");
        phone.sheet("inner.txt").click("Share").waitForText("boris@example.com");
        // Only boris's select box is tapped and no rights box is touched, and the server is
        // expected to record the share as read only.
        phone.click(phone.row("boris@example.com").findViewById(R.id.selectCheckBox)).click(R.id.buttonShare)
                .waitForText("Permissions have been updated");
        List<?> shares = shares(inner);
        assertEquals(1, shares.size());
        assertEquals(true, ((Map<?, ?>) shares.get(0)).get("read_only"));
    }

    /** The permissions screen turns write off, then revokes the share; the server holds each change. */
    @Test
    public void permissionsReadOnlyThenRevoke() throws Exception {
        String name = unique("Rights");
        final String folder = folder(root(), name);
        // Shared writable, so the permissions screen should open with write checked.
        share(folder, false);
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name).click("Permissions").waitForText("boris@example.com");
        assertTrue(phone.shows("Shared with one user"));
        CheckBox write = (CheckBox) phone.row("boris@example.com").findViewById(R.id.writeCheckBox);
        assertTrue(write.isChecked());
        // Unticking write and going up saves the change; the message and the server's read_only
        // true confirm it.
        phone.click(write).up().waitForText("Permissions have been updated");
        assertEquals(true, ((Map<?, ?>) shares(folder).get(0)).get("read_only"));

        phone.sheet(name).click("Permissions").waitForText("boris@example.com");
        assertFalse(((CheckBox) phone.row("boris@example.com").findViewById(R.id.writeCheckBox)).isChecked());
        // Unticking read removes the share altogether, which waitFor sees once the server's list
        // is empty.
        phone.click(phone.row("boris@example.com").findViewById(R.id.readCheckBox)).up();
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shares(folder).isEmpty();
            }
        });
        waitIcon(phone, name, R.id.imageShared, View.GONE);
    }

    /**
     * What a share lets the other user do: Shared with me from the drawer shows the folders, their owner and
     * their contents; read only offers no upload, rename or delete; write offers them, and a rename through the sheet
     * lands on the server.
     */
    @Test
    public void readOnlyAgainstWritableShare() throws Exception {
        // One folder is shared read only and one writable, each holding one file, so the two can
        // be compared.
        String read = unique("Read"), write = unique("Write");
        String reading = folder(root(), read);
        String writing = folder(root(), write);
        file(reading, "r.txt", "r.txt");
        String writeFile = file(writing, "w.txt", "w.txt");
        share(reading, true);
        share(writing, false);
        Phone phone = new Phone().loginToMyFiles(OTHER, OTHER_PASSWORD).drawer("Shared with me");
        phone.waitRow(write);
        // The row names the owner; the text is trimmed before comparing.
        assertEquals("From: anna", ((TextView) phone.row(read).findViewById(R.id.fileInfo)).getText().toString().trim());

        phone.click(phone.row(read)).waitRow("r.txt");
        phone.sheet("r.txt");
        assertFalse(phone.shows("Rename"));
        assertFalse(phone.shows("Move to bin"));
        assertTrue(phone.shows("Properties"));
        // In the read-only folder the floating button is gone, so no upload is offered.
        assertEquals(View.GONE, phone.view(R.id.fab).getVisibility());

        // Back twice leaves the sheet and the read-only folder for the Shared with me list.
        phone.back().back().waitRow(write);
        phone.click(phone.row(write)).waitRow("w.txt");
        // In the writable folder the same button is visible.
        assertEquals(View.VISIBLE, phone.view(R.id.fab).getVisibility());
        phone.sheet("w.txt");
        assertTrue(phone.shows("Move to bin"));
        // Renames through the sheet's dialog and waits for the new name to show in the list.
        phone.click("Rename").type(R.id.nodeName, "w2.txt").click(R.id.createButton).waitForText("w2.txt");
        // The renamed file keeps the id file() returned, so the rename changed the existing file
        // on the server and made no new one.
        assertEquals(writeFile, child(writing, "w2.txt").get("id"));
    }

    /** As the other user, leaving a share received removes it on the server and from Shared with me. */
    @Test
    public void leaveShareReceived() throws Exception {
        String name = unique("Leave");
        String folder = folder(root(), name);
        share(folder, true);
        Phone phone = new Phone().loginToMyFiles(OTHER, OTHER_PASSWORD).drawer("Shared with me");
        // Leave share is offered to the receiving user, and the message confirms it.
        phone.sheet(name).click("Leave share").waitForText("You left the share");
        assertTrue(shares(folder).isEmpty());
        // The folder must also drop out of Shared with me on the phone.
        phone.waitGone(name);
    }

    /** Waits until the row shows its icon with that visibility. */
    private static void waitIcon(final Phone phone, final String name, final int id, final int visibility) {
        // row() can be null while the list reloads, so a missing row means keep waiting rather
        // than fail.
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = phone.row(name);
                return row != null && row.findViewById(id).getVisibility() == visibility;
            }
        });
    }
}
