package com.selrenix.valocloud;

import static com.selrenix.valocloud.MyFilesTest.child;
import static com.selrenix.valocloud.MyFilesTest.content;
import static com.selrenix.valocloud.MyFilesTest.file;
import static com.selrenix.valocloud.MyFilesTest.folder;
import static com.selrenix.valocloud.MyFilesTest.root;
import static com.selrenix.valocloud.MyFilesTest.sheet;
import static com.selrenix.valocloud.MyFilesTest.start;
import static com.selrenix.valocloud.MyFilesTest.unique;
import static com.selrenix.valocloud.MyFilesTest.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** File info and versions (jobs.md J20, J21) from a row's Properties. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {

    /** J20: a file's size, versions and users; a folder's size and counts from the server's directory properties. */
    @Test
    public void fileAndFolderInfo() throws Exception {
        final String name = unique("Info");
        String id = folder(root(), name);
        file(id, "a.txt", "abc");
        file(folder(id, "sub"), "b.txt", "de");
        file(root(), name + ".txt", "one");
        file(root(), name + ".txt", "three");
        final Phone phone = start();
        sheet(phone, name + ".txt").click("Properties").waitForText("Versions");
        assertEquals(name + ".txt", text(phone, R.id.fileNameTextView));
        assertEquals("5 B", text(phone, R.id.fileSizeTextView));
        assertTrue(text(phone, R.id.fileVersionTextView).length() > 0);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(text(phone, R.id.userShareCountTextView));
            }
        });
        phone.back();
        sheet(phone, name).click("Properties").waitForText("Folders");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "5 B".equals(text(phone, R.id.fileSizeTextView)) && "2".equals(text(phone, R.id.totalFilesTextView))
                        && "1".equals(text(phone, R.id.totalSubfoldersTextView));
            }
        });
    }

    /** J21: the versions list; a tap opens that version; Make current makes it the server's current one. */
    @Test
    public void versions() throws Exception {
        String name = unique("essay") + ".txt";
        file(root(), name, "v1");
        file(root(), name, "v2 !");
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addDataType("*/*");
        Phone phone = start(new Phone().install("com.viewer", viewer));
        sheet(phone, name).click("Properties").waitForText("Versions").click(R.id.fileVersionTextView).waitForText("File versions");
        waitRow(phone, "4 B");
        phone.click(waitRow(phone, "2 B")).download().waitForText(name + " - ");
        assertEquals(Intent.ACTION_VIEW, phone.outside.get(phone.outside.size() - 1).getAction());
        assertEquals("v1", new String(Files.readAllBytes(new File(phone.app.getExternalCacheDir(), name).toPath())));
        phone.answer(0, null);

        sheet(phone, "2 B").click("Make current").waitForText("The current version was changed");
        assertEquals("v1", content(child(root(), name)));
    }

    static String text(Phone phone, int id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
