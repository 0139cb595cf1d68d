package com.selrenix.valocloud;

import android.support.v4.view.GravityCompat;

import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** J30: what another client changes on the server shows in the open list through the websocket. */
@RunWith(RobolectricTestRunner.class)
public class LiveRefreshTest {
    private Phone phone;

    private Phone gone(final String text) {
        return phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !phone.shows(text);
            }
        });
    }

    private Phone joined(final String topic) throws Exception {
        final StubServer server = Phone.server();
        return phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.joined(topic);
            }
        });
    }

    @Test
    public void showsFoldersAnotherClientChanges() throws Exception {
        StubServer server = Phone.server();
        phone = new Phone();
        Settings.setShowPresentation(false);
        phone.login(Phone.USER, Phone.PASSWORD);
        String root = server.rootId(Phone.USER, "sync");
        joined("nodes:" + root);
        String name = "Live " + System.currentTimeMillis(), other = "Other " + System.currentTimeMillis();
        String binned = create(Phone.USER, root, name);
        String destroyed = create(Phone.USER, root, other);
        phone.waitForText(name).waitForText(other);
        server.call(Phone.USER, "PATCH", "/api/nodes/" + binned, map("name", name + " renamed"));
        phone.waitForText(name + " renamed");
        server.call(Phone.USER, "PATCH", "/api/nodes/" + binned, map("_delete", true)); // into the bin
        gone(name + " renamed");
        server.call(Phone.USER, "DELETE", "/api/nodes/" + destroyed, null);
        gone(other);

        ((MainActivity) phone.activity()).getDrawerLayout().openDrawer(GravityCompat.START, false);
        phone.waitForText(phone.app.getString(R.string.label_shared)).click(phone.app.getString(R.string.label_shared));
        joined("shares:" + server.userId(Phone.USER));
        String shared = "From Boris " + System.currentTimeMillis();
        String node = create(Phone.OTHER, server.rootId(Phone.OTHER, "sync"), shared);
        server.call(Phone.OTHER, "POST", "/api/shares", map("node_ids", Collections.singletonList(node),
                "user_ids", Collections.singletonList(server.userId(Phone.USER)), "read_only", false));
        phone.waitForText(shared);
    }

    private static String create(String email, String parent, String name) throws Exception {
        return String.valueOf(((Map<?, ?>) Phone.server().call(email, "POST", "/api/nodes", map("parent_id", parent, "name", name, "is_file", false))).get("id"));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
