/*
 * Logs in to My files, then presses DebugActivity's buttons in pairs and waits after each press
 * until the phone's websocket membership of the matching topic flips, so no press starts before
 * the last one has taken effect. The preferences and users topics carry the server's user id, and
 * the node topic uses a fixed id. Last, ZTestActivity is started and its Test button pressed, and
 * it must still be the current screen afterwards.
 */
package com.selrenix.valocloud;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selrenix.valocloud.activity.DebugActivity;
import com.selrenix.valocloud.activity.ZTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug screens the manifest declares, started as Android starts a declared activity. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void debugButtonsDriveTheWebsocket() throws Exception {
        Phone phone = new Phone().loginToMyFiles(Phone.USER, Phone.PASSWORD);
        String user = Phone.server().userId(Phone.USER);
        String preferences = "preferences:" + user, users = "users:" + user, node = "nodes:abed124e-e87f-40a2-82d6-780a39bd390f";

        phone.start(new Intent(phone.app, DebugActivity.class));
        phone.click(R.id.b_disconnect).waitForJoined(preferences, false);
        phone.click(R.id.b_connect).waitForJoined(preferences, true);
        phone.click(R.id.b_leave_pref).waitForJoined(preferences, false);
        phone.click(R.id.b_join_pref).waitForJoined(preferences, true);
        phone.click(R.id.b_leave_bin).waitForJoined(users, false);
        phone.click(R.id.b_join_bin).waitForJoined(users, true);
        phone.click(R.id.b_join_node).waitForJoined(node, true);
        phone.click(R.id.b_leave_node).waitForJoined(node, false);

        phone.start(new Intent(phone.app, ZTestActivity.class)).click("Test");
        assertTrue(phone.activity() instanceof ZTestActivity);
    }
}
