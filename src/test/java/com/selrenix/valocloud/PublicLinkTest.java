/*
 * Robolectric tests of a node's public links, run against the server behind Phone. Each test makes
 * a folder of its own under the root, logs in, reaches the link screens from My files, and
 * compares what they show with the list that links reads from the server for that folder. link
 * builds the public address from a link's slug, the same text the screens show and share. Links
 * are created through the form with date and time pickers, or directly on the server, and are then
 * edited, shared, copied and deleted.
 */
package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.folder;
import static com.selrenix.valocloud.Phone.map;
import static com.selrenix.valocloud.Phone.root;
import static com.selrenix.valocloud.Phone.server;
import static com.selrenix.valocloud.Phone.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.DatePicker;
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

/** Public links of a node, from My files. */
@RunWith(RobolectricTestRunner.class)
public class PublicLinkTest {

    /**
     * A link with expiry (date and time pickers), password, comment and read only; then edited to write with no
     * time limit (the password is kept); shared; deleted from its own screen.
     */
    @Test
    public void createEditShareAndDeleteLink() throws Exception {
        // A folder of its own, so links(folder) returns only the links made here.
        String name = unique("Linked");
        final String folder = folder(root(), name);
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name).click("Public link").waitForText("Link options");
        // Next year, so the chosen date is always in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        phone.click(R.id.timeLimitCheckBox).click(R.id.dateTextView);
        // DatePicker months count from 0, so 5 is June, shown as Jun 20.
        phone.view(DatePicker.class).updateDate(year, 5, 20);
        phone.click("OK").click(R.id.timeTextView);
        TimePicker time = phone.view(TimePicker.class);
        // 17:45 is shown in twelve-hour form as 5:45 PM.
        time.setHour(17);
        time.setMinute(45);
        phone.click("OK");
        assertTrue(phone.shows("Jun 20, " + year));
        assertTrue(phone.shows("5:45 PM"));
        phone.click(R.id.usePasswordCheckBox).type(R.id.passwordEditText, "pw123").type(R.id.noteEditText, "for Boris");
        phone.click(R.id.buttonCreate).waitForText("Valid until");

        // The form made only one link, so it is at index 0.
        Map<?, ?> link = links(folder).get(0);
        String url = link(link);
        assertTrue(phone.shows(url));
        assertTrue(phone.shows("Read only"));
        assertTrue(phone.shows("Set"));
        assertTrue(phone.shows("Jun 20, " + year + " 5:45 PM"));
        assertEquals(true, link.get("read_only"));
        assertEquals(false, link.get("passwordless"));
        assertEquals("for Boris", link.get("comment"));
        // GregorianCalendar uses the default time zone, so the picked local time must match the
        // instant the server stores in expires_at, compared in milliseconds.
        assertEquals(new GregorianCalendar(year, 5, 20, 17, 45).getTimeInMillis(),
                Instant.parse((String) link.get("expires_at")).toEpochMilli());

        // Runs the menu item directly, without opening the menu.
        phone.menu().performIdentifierAction(R.id.action_edit, 0);
        phone.idle().waitForText("Change");
        // The second click clears the time limit set at creation, so the server then has no
        // expires_at.
        phone.click(R.id.radioButtonWrite).click(R.id.timeLimitCheckBox).type(R.id.noteEditText, "for all").click("Change")
                .waitForText("No limit");
        assertTrue(phone.shows("for all"));
        link = links(folder).get(0);
        assertEquals(false, link.get("read_only"));
        assertEquals(null, link.get("expires_at"));
        // The password was not typed again but is still set.
        assertEquals(false, link.get("passwordless"));
        assertEquals("for all", link.get("comment"));

        phone.menu().performIdentifierAction(R.id.action_share, 0);
        phone.idle();
        // The send intent is wrapped in EXTRA_INTENT of the last intent sent out, and its text is
        // the link's address.
        Intent send = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
        phone.answer(Activity.RESULT_OK, null);

        // The confirmation shows the folder's name; after OK the test polls until the server has
        // no links left and the list screen is back.
        phone.menu().performIdentifierAction(R.id.action_delete, 0);
        phone.idle();
        assertTrue(phone.shows(name));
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
        String name = unique("Links");
        final String folder = folder(root(), name);
        for (String comment : new String[]{"first", "second"}) {
            // Two links made straight on the server, first and then second.
            server().call(USER, "POST", "/api/public_links", map("node_id", folder, "comment", comment));
        }
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        // The row's link icon opens the list; the second comment showing means both links have
        // loaded.
        phone.click(phone.waitRow(name).findViewById(R.id.imageLink)).waitForText("| second");
        assertTrue(phone.activity() instanceof PublicLinkActivity);
        // Relies on the server listing links in creation order: index 0 is first, 1 is second.
        String first = link(links(folder).get(0)), second = link(links(folder).get(1));

        // The first link was made with no expiry and no password, hence No limit and Not set.
        phone.click(first).waitForText("Valid until");
        assertTrue(phone.shows("No limit"));
        assertTrue(phone.shows("Not set"));
        phone.up().waitForText("| second");

        phone.click(phone.row(second).findViewById(R.id.menuImageView)).click("Delete");
        // Polls until one link is left, which must be first.
        phone.click("OK").waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return links(folder).size() == 1;
            }
        });
        assertEquals("first", links(folder).get(0).get("comment"));
        phone.waitGone(second);

        // Copying returns to My files with a message and puts the first link's address on the
        // clipboard.
        phone.click(phone.row(first).findViewById(R.id.menuImageView)).click("Copy link").waitForText("The link was copied");
        assertTrue(phone.activity() instanceof MainActivity);
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** An expiry date in the past: the server refuses it and the form shows the error. */
    @Test
    public void pastDateShowsError() throws Exception {
        String name = unique("Past");
        String folder = folder(root(), name);
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD);
        phone.sheet(name).click("Public link").waitForText("Link options");
        phone.click(R.id.timeLimitCheckBox).click(R.id.dateTextView);
        // January 15, 2020 lies in the past, so the server refuses the link and the form stays
        // with its Create button.
        phone.view(DatePicker.class).updateDate(2020, 0, 15);
        phone.click("OK").click(R.id.buttonCreate).waitForText("The date cannot be in the past");
        assertTrue(phone.shows("Create"));
        assertTrue(links(folder).isEmpty());
    }

    /**
     * The server's answer is cast unchecked; a list of another shape throws only when an element
     * is read.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> links(String nodeId) throws Exception {
        return (List<Map<?, ?>>) server().call(USER, "GET", "/api/public_links?node_id=" + nodeId, null);
    }

    private static String link(Map<?, ?> link) {
        return "http://" + Phone.HOST + "/public-link/" + link.get("slug");
    }
}
