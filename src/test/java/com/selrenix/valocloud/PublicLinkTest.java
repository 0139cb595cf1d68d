package com.selrenix.valocloud;

import static com.selrenix.valocloud.ShareTest.dialogRoot;
import static com.selrenix.valocloud.ShareTest.find;
import static com.selrenix.valocloud.ShareTest.folder;
import static com.selrenix.valocloud.ShareTest.map;
import static com.selrenix.valocloud.ShareTest.menu;
import static com.selrenix.valocloud.ShareTest.name;
import static com.selrenix.valocloud.ShareTest.row;
import static com.selrenix.valocloud.ShareTest.server;
import static com.selrenix.valocloud.ShareTest.sheet;
import static com.selrenix.valocloud.ShareTest.start;
import static com.selrenix.valocloud.ShareTest.up;
import static com.selrenix.valocloud.ShareTest.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.publiclink.PublicLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** J19: public links of a node, from My files. */
@RunWith(RobolectricTestRunner.class)
public class PublicLinkTest {

    /**
     * A link with expiry (date and time pickers), password, comment and read only; then edited to write with no
     * time limit (the password is kept); shared; deleted from its own screen.
     */
    @Test
    public void createEditShareAndDeleteLink() throws Exception {
        final String folder = folder(Phone.USER, null, "Linked " + System.nanoTime());
        Phone phone = waitRow(start(Phone.USER, Phone.PASSWORD), name(folder));
        sheet(phone, name(folder)).click("Public link").waitForText("Link options");
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        phone.click(R.id.timeLimitCheckBox).click(R.id.dateTextView);
        ((DatePicker) find(dialogRoot(), DatePicker.class)).updateDate(year, 5, 20);
        phone.click("OK").click(R.id.timeTextView);
        TimePicker time = (TimePicker) find(dialogRoot(), TimePicker.class);
        time.setHour(17);
        time.setMinute(45);
        phone.click("OK");
        assertTrue(phone.shows("Jun 20, " + year));
        assertTrue(phone.shows("5:45 PM"));
        phone.click(R.id.usePasswordCheckBox).type(R.id.passwordEditText, "pw123").type(R.id.noteEditText, "for Boris");
        phone.click(R.id.buttonCreate).waitForText("Valid until");

        Map<?, ?> link = links(folder).get(0);
        String url = "http://" + Phone.HOST + "/public-link/" + link.get("slug");
        assertTrue(phone.shows(url));
        assertTrue(phone.shows("Read only"));
        assertTrue(phone.shows("Set"));
        assertTrue(phone.shows("Jun 20, " + year + " 5:45 PM"));
        assertEquals(true, link.get("read_only"));
        assertEquals(false, link.get("passwordless"));
        assertEquals("for Boris", link.get("comment"));
        assertEquals(new GregorianCalendar(year, 5, 20, 17, 45).getTimeInMillis(),
                Instant.parse((String) link.get("expires_at")).toEpochMilli());

        menu(phone).performIdentifierAction(R.id.action_edit, 0);
        phone.idle().waitForText("Change");
        phone.click(R.id.radioButtonWrite).click(R.id.timeLimitCheckBox).type(R.id.noteEditText, "for all").click("Change")
                .waitForText("No limit");
        assertTrue(phone.shows("for all"));
        link = links(folder).get(0);
        assertEquals(false, link.get("read_only"));
        assertEquals(null, link.get("expires_at"));
        assertEquals(false, link.get("passwordless"));
        assertEquals("for all", link.get("comment"));

        menu(phone).performIdentifierAction(R.id.action_share, 0);
        phone.idle();
        Intent send = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
        phone.answer(Activity.RESULT_OK, null);

        menu(phone).performIdentifierAction(R.id.action_delete, 0);
        phone.idle();
        assertTrue(phone.shows(name(folder)));
        phone.click("OK").waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return links(folder).isEmpty();
            }
        });
        phone.waitForText("Links");
    }

    /**
     * The link icon of the row opens the node's links: one is viewed, one deleted from its popup, one copied;
     * My files then shows the message that comes back (1123).
     */
    @Test
    public void listViewDeleteAndCopyLinks() throws Exception {
        final String folder = folder(Phone.USER, null, "Links " + System.nanoTime());
        for (String comment : new String[]{"first", "second"}) {
            server().call(Phone.USER, "POST", "/api/public_links", map("node_id", folder, "comment", comment));
        }
        Phone phone = waitRow(start(Phone.USER, Phone.PASSWORD), name(folder));
        phone.click(row(phone, name(folder)).findViewById(R.id.imageLink)).waitForText("| second");
        assertTrue(phone.activity() instanceof PublicLinkActivity);
        String first = link(links(folder).get(0)), second = link(links(folder).get(1));

        phone.click(first).waitForText("Valid until");
        assertTrue(phone.shows("No limit"));
        assertTrue(phone.shows("Not set"));
        up(phone).waitForText("| second");

        popup(phone, second, "Delete");
        phone.click("OK").waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return links(folder).size() == 1;
            }
        });
        assertEquals("first", links(folder).get(0).get("comment"));
        final Phone shown = phone;
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shown.shows(second);
            }
        });

        popup(phone, first, "Copy link");
        phone.waitForText("The link was copied");
        assertTrue(phone.activity() instanceof MainActivity);
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** An expiry date in the past: the server refuses it and the form shows the error. */
    @Test
    public void pastDateShowsError() throws Exception {
        String folder = folder(Phone.USER, null, "Past " + System.nanoTime());
        Phone phone = waitRow(start(Phone.USER, Phone.PASSWORD), name(folder));
        sheet(phone, name(folder)).click("Public link").waitForText("Link options");
        phone.click(R.id.timeLimitCheckBox).click(R.id.dateTextView);
        ((DatePicker) find(dialogRoot(), DatePicker.class)).updateDate(2020, 0, 15);
        phone.click("OK").click(R.id.buttonCreate).waitForText("The date cannot be in the past");
        assertTrue(phone.shows("Create"));
        assertTrue(links(folder).isEmpty());
    }

    @SuppressWarnings("unchecked")
    static List<Map<?, ?>> links(String nodeId) throws Exception {
        return (List<Map<?, ?>>) server().call(Phone.USER, "GET", "/api/public_links?node_id=" + nodeId, null);
    }

    static String link(Map<?, ?> link) {
        return "http://" + Phone.HOST + "/public-link/" + link.get("slug");
    }

    /** Opens the popup menu of the list row that shows the link, and picks an item. */
    static void popup(Phone phone, String link, String item) {
        phone.click(row(phone, link).findViewById(R.id.menuImageView));
        ListView list = (ListView) shadowOf(phone.app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (find(child, item) != null) {
                list.performItemClick(child, i, list.getItemIdAtPosition(i));
                phone.idle();
                return;
            }
        }
        throw new AssertionError("no " + item + " in the popup");
    }
}
