/*
 * Creates files and folders on the server, logs in to My files, opens a row's Properties from its
 * sheet and reads the screen's text views. The first test checks a file's name, size, version and
 * share count. It then shares the file with one user through the count's list, waits for the count
 * to follow, and checks a folder's size and counts. The second test opens the versions list,
 * downloads an older version to the cache for an installed viewer, and makes that version current
 * on the server.
 */
package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.child;
import static com.selrenix.valocloud.Phone.content;
import static com.selrenix.valocloud.Phone.file;
import static com.selrenix.valocloud.Phone.folder;
import static com.selrenix.valocloud.Phone.root;
import static com.selrenix.valocloud.Phone.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** File info and versions from a row's Properties. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {

    /**
     * A file's size, versions and users, the users counted again after sharing from there; a folder's size and
     * counts from the server's directory properties.
     */
    @Test
    public void fileAndFolderInfo() throws Exception {
        final String name = unique("Info");
        // The folder holds a.txt (3 bytes) and sub/b.txt (2 bytes): 3 + 2 = 5 B, 2 files and 1
        // subfolder, which are the values awaited at the end.
        String id = folder(root(), name);
        file(id, "a.txt", "abc");
        file(folder(id, "sub"), "b.txt", "de");
        file(root(), name + ".txt", "one");
        // A second upload under the same name adds a version; the current one, "three", is 5
        // bytes, hence "5 B" below.
        file(root(), name + ".txt", "three");
        final Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name + ".txt").click("Properties").waitForText("Versions");
        assertEquals(name + ".txt", phone.text(R.id.fileNameTextView));
        assertEquals("5 B", phone.text(R.id.fileSizeTextView));
        assertTrue(phone.text(R.id.fileVersionTextView).length() > 0);
        // The share count fills in after the screen opens, so it is polled rather than read once.
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(phone.text(R.id.userShareCountTextView));
            }
        });
        phone.click(R.id.userShareCountTextView).waitForText("boris@example.com");
        phone.click(phone.row("boris@example.com").findViewById(R.id.selectCheckBox)).click(R.id.buttonShare)
                .waitForText("Permissions have been updated");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(phone.text(R.id.userShareCountTextView));
            }
        });
        phone.click(R.id.userShareCountTextView).waitForText("Shared with one user");
        phone.back();
        phone.back();
        phone.sheet(name).click("Properties").waitForText("Folders");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "5 B".equals(phone.text(R.id.fileSizeTextView)) && "2".equals(phone.text(R.id.totalFilesTextView))
                        && "1".equals(phone.text(R.id.totalSubfoldersTextView));
            }
        });
    }

    /** The versions list; a tap opens that version; Make current makes it the server's current one. */
    @Test
    public void versions() throws Exception {
        String name = unique("essay") + ".txt";
        // The two versions differ in size, "v1" at 2 bytes and "v2 !" at 4, so the list's rows are
        // found by "2 B" and "4 B".
        file(root(), name, "v1");
        file(root(), name, "v2 !");
        Phone phone = new Phone().install("com.viewer", new IntentFilter(Intent.ACTION_VIEW, "*/*")).loginToMyFiles(USER, PASSWORD);
        phone.sheet(name).click("Properties").waitForText("Versions").click(R.id.fileVersionTextView).waitForText("File versions");
        phone.waitRow("4 B");
        phone.click(phone.waitRow("2 B")).download().waitForText(name + " - ");
        assertEquals(Intent.ACTION_VIEW, phone.outside.get(phone.outside.size() - 1).getAction());
        assertEquals("v1", new String(Files.readAllBytes(new File(phone.app.getExternalCacheDir(), name).toPath())));
        // Result code 0 is RESULT_CANCELED, so the viewer returns without a result.
        phone.answer(0, null);

        phone.sheet("2 B").click("Make current").waitForText("The current version was changed");
        assertEquals("v1", content(child(root(), name)));
    }
}
