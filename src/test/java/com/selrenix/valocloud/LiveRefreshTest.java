package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.OTHER;
import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static com.selrenix.valocloud.Phone.folder;
import static com.selrenix.valocloud.Phone.map;
import static com.selrenix.valocloud.Phone.root;
import static com.selrenix.valocloud.Phone.server;
import static com.selrenix.valocloud.Phone.unique;

import com.selrenix.valocloud.greendao.requests.node.DeleteNodesByParentIdRequest;
import com.selrenix.valocloud.greendao.requests.node.RenewNodeListRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** What another client changes on the server shows in the open list through the websocket. */
@RunWith(RobolectricTestRunner.class)
public class LiveRefreshTest {

    @Test
    public void showsFoldersAnotherClientChanges() throws Exception {
        Phone phone = new Phone().loginToMyFiles(USER, PASSWORD).waitForJoined("nodes:" + root(), true);
        String name = unique("Live"), other = unique("Other");
        String binned = folder(root(), name);
        phone.waitRow(name); // one change at a time, as two overlapping reloads may leave a stale list
        String destroyed = folder(root(), other);
        phone.waitRow(other);
        server().call(USER, "PATCH", "/api/nodes/" + binned, map("name", name + " renamed"));
        phone.waitRow(name + " renamed");
        server().call(USER, "PATCH", "/api/nodes/" + binned, map("_delete", true)); // into the bin
        phone.waitGone(name + " renamed");
        server().call(USER, "DELETE", "/api/nodes/" + destroyed, null);
        phone.waitGone(other);

        // The list's own first load (stored, or cleared when empty) ends before the share is made, so that it can't
        // come after the event's reload.
        phone.drawer(phone.app.getString(R.string.label_shared)).waitForJoined("shares:" + server().userId(USER), true)
                .waitForRequest(RenewNodeListRequest.class, DeleteNodesByParentIdRequest.class);
        String shared = unique("From Boris");
        Map<?, ?> node = (Map<?, ?>) server().call(OTHER, "POST", "/api/nodes",
                map("parent_id", server().rootId(OTHER, "sync"), "name", shared, "is_file", false));
        server().call(OTHER, "POST", "/api/shares", map("node_ids", Collections.singletonList(node.get("id")),
                "user_ids", Collections.singletonList(server().userId(USER)), "read_only", false));
        phone.waitRow(shared);
    }
}
