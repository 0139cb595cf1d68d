package com.selrenix.valocloud;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selrenix.valocloud.activity.DebugActivity;
import com.selrenix.valocloud.activity.ZTestActivity;
import com.selrenix.valocloud.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** J34: the debug screens the manifest declares, started as Android starts a declared activity. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
    private Phone phone;

    /** Clicks the button, then waits until the server sees the socket in (or out of) the topic. */
    private void click(int button, final String topic, final boolean joined) throws Exception {
        final StubServer server = Phone.server();
        phone.click(button).waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.joined(topic) == joined;
            }
        });
    }

    @Test
    public void debugButtonsDriveTheWebsocket() throws Exception {
        phone = new Phone();
        Settings.setShowPresentation(false);
        phone.login(Phone.USER, Phone.PASSWORD);
        String user = Phone.server().userId(Phone.USER);
        String preferences = "preferences:" + user, users = "users:" + user, node = "nodes:abed124e-e87f-40a2-82d6-780a39bd390f";

        phone.start(new Intent(phone.app, DebugActivity.class));
        click(R.id.b_disconnect, preferences, false);
        click(R.id.b_connect, preferences, true);
        click(R.id.b_leave_pref, preferences, false);
        click(R.id.b_join_pref, preferences, true);
        click(R.id.b_leave_bin, users, false);
        click(R.id.b_join_bin, users, true);
        click(R.id.b_join_node, node, true);
        click(R.id.b_leave_node, node, false);

        phone.start(new Intent(phone.app, ZTestActivity.class)).click("Test");
        assertTrue(phone.activity() instanceof ZTestActivity);
    }
}
