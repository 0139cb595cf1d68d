/*
 * Stand-in for the cloud file server, written from the client's callers (the request classes, LoginApi,
 * WebSocketController, the uploaders and downloaders), not from the real server. It keeps everything in
 * memory and serves the REST API and the Phoenix websocket on one port.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import fi.iki.elonen.NanoWSD;

public class StubServer extends NanoWSD {

    static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    static final long GB = 1L << 30;

    static class User {
        String id = uuid(), email, password, firstName, lastName = "", phone = "", locale = "en", createdAt, updatedAt;
        String syncId, trashId;
        boolean showHelpTips = true;
        byte[] avatar;
        int avatarVersion;
        Map<String, Object> prefs;
    }

    static class Token { String userId, deviceId; boolean tmp; }

    static class Device {
        String id = uuid(), userId, name, displayName, serial, type, status = "active", backupStatus = "";
        String createdAt, updatedAt, lastConnectionAt, localPreferences;
    }

    static class Drive { String id = uuid(), userId, deviceId, nodeId, name, kind, createdAt, updatedAt; }

    static class Node {
        String id = uuid(), parentId, userId, driveId, name, systemType, trashedFrom, createdAt, updatedAt;
        boolean isFile, trashed;
        List<Version> versions = new ArrayList<>();
        Version current;
    }

    static class Version {
        String id = uuid(), nodeId, checksum, modifiedAt, createdAt;
        byte[] data;
        Map<String, Object> contact;
    }

    static class Upload {
        String id = uuid(), userId, nodeId, versionId, state = "new", modifiedAt, createdAt, updatedAt, expiresAt;
        byte[] data;
        TreeMap<Long, Integer> received = new TreeMap<>();
    }

    static class Share { String id = uuid(), nodeId, ownerId, userId, createdAt, updatedAt; boolean readOnly; }

    static class Link {
        String id = uuid(), slug, nodeId, userId, password, expiresAt, comment, createdAt, updatedAt;
        boolean readOnly;
    }

    /** An HTTP status with the JSON body the client reads. */
    public static class Fail extends RuntimeException {
        public final int status;
        public final Object body;

        Fail(int status, Object body) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
        }
    }

    static class Reply {
        int status;
        String type;
        byte[] data;
        String fileName;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Drive> drives = new LinkedHashMap<>();
    final Map<String, Node> nodes = new LinkedHashMap<>();
    final Map<String, List<Node>> kids = new HashMap<>();
    final Map<String, Version> versions = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    final Map<String, String> callTokens = new HashMap<>();
    long lastStamp;

    /** host is the loopback address it listens on; users are "email:password" pairs; port 0 picks a free port. */
    public StubServer(String host, int port, String... users) {
        super(host, port);
        for (String pair : users) {
            int i = pair.indexOf(':');
            addUser(pair.substring(0, i), pair.substring(i + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 80;
        List<String> list = new ArrayList<>();
        for (String a : args) {
            if (a.matches("\\d+")) port = Integer.parseInt(a);
            else list.add(a);
        }
        if (list.isEmpty()) list = Arrays.asList("anna@example.com:secret1", "boris@example.com:secret2");
        if (list.size() < 2 || !list.get(0).contains(":") || !list.get(1).contains(":")) {
            System.err.println("usage: StubServer [port] email:password email:password [email:password ...]");
            System.exit(2);
        }
        StubServer server = new StubServer("127.0.0.1", port, list.toArray(new String[0])).begin();
        System.out.println("Stub cloud server on http://127.0.0.1" + (port == 80 ? "" : ":" + server.getListeningPort())
                + " for " + list);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- API for tests

    /** Starts listening (no socket timeout, so idle websockets stay open); returns this. */
    public StubServer begin() throws IOException {
        start(0, true);
        return this;
    }

    /** Whether a websocket client has joined the topic. */
    public boolean joined(String topic) {
        for (Socket s : sockets) if (s.topics.contains(topic)) return true;
        return false;
    }

    public synchronized String userId(String email) {
        return user(email).id;
    }

    /** Root folder id of the user's drive of that kind: "sync", "trash" or "backup" (the first backup drive). */
    public synchronized String rootId(String email, String kind) {
        User u = user(email);
        for (Drive d : drives.values()) if (d.userId.equals(u.id) && d.kind.equals(kind)) return d.nodeId;
        return null;
    }

    /**
     * Sends a request as another client of that user would: path with query, JSON body (or null). PATCH may be
     * given as the method. Returns the parsed JSON reply (Map or List), or the bytes of a file; throws Fail for
     * an error status. Changes push websocket events like the app's own requests do.
     */
    public synchronized Object call(String email, String method, String pathAndQuery, Object body) {
        User u = user(email);
        String token = callTokens.get(u.id);
        if (token == null) {
            token = newToken(u.id, null, false);
            callTokens.put(u.id, token);
        }
        Map<String, String> h = new HashMap<>();
        h.put("x-nexetic-auth", token);
        h.put("host", getHostname() + (getListeningPort() == 80 ? "" : ":" + getListeningPort()));
        int q = pathAndQuery.indexOf('?');
        Reply r;
        try {
            r = handle(method, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                    query(q < 0 ? null : pathAndQuery.substring(q + 1)), h,
                    body == null ? new byte[0] : JSON.writeValueAsBytes(body));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (r.status >= 300) throw new Fail(r.status, new String(r.data, StandardCharsets.UTF_8));
        try {
            return r.type.startsWith("application/json") ? JSON.readValue(r.data, Object.class) : r.data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a file under parentId as that user: a new node, or a new version of the file of that name. */
    public synchronized Map<String, Object> putFile(String email, String parentId, String name, byte[] data) {
        User u = user(email);
        Node n = null;
        for (Node c : children(parentId)) if (c.name.equals(name)) n = c;
        if (n == null) n = createNode(u, map("parent_id", parentId, "name", name, "is_file", true, "system_type", "file"));
        Upload up = startUpload(u, map("node_id", n.id, "size", data.length));
        if (data.length > 0) block(u, up.id, 0, null, data);
        return nodeJson(n, u);
    }

    /** Changes a preference of the user (e.g. "display_size_quota") and pushes it on preferences:<userId>. */
    public synchronized void setPreference(String email, String key, Object value) {
        User u = user(email);
        u.prefs.put(key, value);
        Map<String, Object> attributes = new LinkedHashMap<>(u.prefs);
        attributes.remove("backup_excluded_paths_mobile");
        push("preferences:" + u.id, "update", map("data", map("type", "preference", "id", u.id, "attributes", attributes),
                "meta", map("event", "update")));
    }

    // ---------------------------------------------------------------- transport

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session) && socketToken(session) == null)
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "forbidden");
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        return new Socket(session, socketToken(session).userId);
    }

    private synchronized Token socketToken(IHTTPSession session) {
        Token t = tokens.get(query(session.getQueryParameterString()).get("token"));
        return t == null || t.tmp ? null : t;
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        Reply r;
        try {
            Map<String, String> h = s.getHeaders();
            String length = h.get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            new DataInputStream(s.getInputStream()).readFully(body);
            String method = s.getMethod().name();
            if (method.equals("POST") && h.get("x-http-method-override") != null) method = h.get("x-http-method-override");
            synchronized (this) {
                // NanoHTTPD keeps the last query string of a kept-alive connection; only a request with parameters has its own.
                r = handle(method, s.getUri(), query(s.getParameters().isEmpty() ? null : s.getQueryParameterString()), h, body);
            }
        } catch (IOException e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        Response res = newFixedLengthResponse(status(r.status), r.type, new ByteArrayInputStream(r.data), r.data.length);
        if (r.status == 401) res.addHeader("WWW-Authenticate", "Token realm=\"valo\"");
        if (r.fileName != null) res.addHeader("Content-Disposition", "attachment; filename=\"" + r.fileName + "\"");
        return res;
    }

    static Response.IStatus status(final int code) {
        for (Response.Status st : Response.Status.values()) if (st.getRequestStatus() == code) return st;
        return new Response.IStatus() {
            public String getDescription() {
                return code + (code == 422 ? " Unprocessable Entity" : " Status");
            }

            public int getRequestStatus() {
                return code;
            }
        };
    }

    /** Query values decoded with '+' kept as '+' (the client sends names decoded, re-encoded by Spring). */
    static Map<String, String> query(String qs) {
        Map<String, String> q = new HashMap<>();
        if (qs == null) return q;
        for (String part : qs.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = decode(i < 0 ? part : part.substring(0, i)), v = i < 0 ? "" : decode(part.substring(i + 1));
            q.put(k, q.containsKey(k) ? q.get(k) + "," + v : v);
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    class Socket extends WebSocket {
        final String userId;
        final Set<String> topics = ConcurrentHashMap.newKeySet();

        Socket(IHTTPSession session, String userId) {
            super(session);
            this.userId = userId;
        }

        @Override
        protected void onOpen() {
            sockets.add(this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            try {
                Map<?, ?> m = JSON.readValue(frame.getTextPayload(), Map.class);
                String topic = (String) m.get("topic"), event = (String) m.get("event");
                if ("phx_join".equals(event)) topics.add(topic);
                else if ("phx_leave".equals(event)) topics.remove(topic);
                else if (!"heartbeat".equals(event)) return;
                send(JSON.writeValueAsString(map("topic", topic, "event", "phx_reply",
                        "payload", map("status", "ok", "response", map()), "ref", m.get("ref"))));
            } catch (IOException e) {
                sockets.remove(this);
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            sockets.remove(this);
        }
    }

    void push(String topic, String event, Map<String, Object> payload) {
        String frame;
        try {
            frame = JSON.writeValueAsString(map("topic", topic, "event", event, "payload", payload));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Socket s : sockets) {
            if (!s.topics.contains(topic)) continue;
            try {
                s.send(frame);
            } catch (IOException e) {
                sockets.remove(s);
            }
        }
    }

    void pushNode(String parentId, String event, String nodeId) {
        if (parentId != null) push("nodes:" + parentId, "message", map("data", map("type", "node", "id", nodeId,
                "attributes", map()), "meta", map("event", event)));
    }

    void pushShare(Share s, String event) {
        for (String uid : new String[]{s.userId, s.ownerId})
            push("shares:" + uid, "message", map("data", map("type", "share", "id", s.id, "attributes", map()),
                    "meta", map("event", event)));
    }

    // ---------------------------------------------------------------- routing

    Reply handle(String method, String path, Map<String, String> q, Map<String, String> h, byte[] body) {
        try {
            return route(method.toUpperCase(), path, q, h, body);
        } catch (Fail f) {
            return json(f.status, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(500, map("error", String.valueOf(e)));
        }
    }

    Reply route(String m, String path, Map<String, String> q, Map<String, String> h, byte[] raw) {
        String base = "http://" + h.get("host");
        String[] s = path.replaceAll("^/+|/+$", "").split("/");
        String a = s.length > 1 ? s[1] : "", id = s.length > 2 ? s[2] : null, sub = s.length > 3 ? s[3] : null;
        if (path.equals("/config.json")) return json(200, config(base));
        if (path.equals("/manual.pdf")) return new Reply(200, "application/pdf", MANUAL);
        if (s[0].equals("avatars") && s.length == 3) {
            User u = users.get(s[1]);
            if (u == null || u.avatar == null) throw new Fail(404, map("error", "not_found"));
            return new Reply(200, "image/png", u.avatar);
        }
        if (!s[0].equals("api")) throw new Fail(404, map("error", "not_found"));
        String token = h.get("x-nexetic-auth");

        if (a.equals("auth") && m.equals("POST") && "login.json".equals(id)) return login(body(raw), base);
        if (a.equals("auth") && "logout".equals(id)) {
            tokens.remove(q.get("token"));
            return ok();
        }
        if (a.equals("auth") && "reset_password".equals(id)) {
            if (userByEmail(str(body(raw), "email")) == null) throw new Fail(404, map("error", "Couldn't find User"));
            return ok();
        }
        Token t = tokens.get(token);
        if (t == null) throw new Fail(401, map("error", "unauthorized"));
        User u = users.get(t.userId);
        if (a.equals("auth") && ("bind_device.json".equals(id) || "register_device".equals(id)))
            return deviceLogin(u, token, id.startsWith("bind"), body(raw));
        if (t.tmp) throw new Fail(401, map("error", "unauthorized"));
        Map<String, Object> b = body(raw);

        switch (a) {
            case "auth":
                if ("ping.json".equals(id)) return json(200, map("user", userJson(u, token)));
                break;
            case "profile":
                if (m.equals("GET")) return json(200, profileJson(u, base));
                if (m.equals("PATCH")) return updateProfile(u, h.get("content-type"), raw);
                break;
            case "preferences":
                if (m.equals("GET")) return json(200, u.prefs);
                if (m.equals("POST") && "update".equals(sub)) {
                    Device d = device(u, id);
                    d.localPreferences = form(raw).get("local_preferences[local]");
                    return ok();
                }
                break;
            case "users": {
                List<Object> list = new ArrayList<>();
                String ids = q.get("ids[]");
                for (User x : users.values())
                    if (ids == null || Arrays.asList(ids.split(",")).contains(x.id)) list.add(profileJson(x, base));
                return json(200, list);
            }
            case "devices":
                if (m.equals("GET")) {
                    List<Object> list = new ArrayList<>();
                    String ids = q.get("ids[]");
                    for (Device d : devices.values())
                        if (d.userId.equals(u.id) && (ids == null || Arrays.asList(ids.split(",")).contains(d.id)))
                            list.add(deviceJson(d));
                    return json(200, list);
                }
                if (m.equals("PATCH") && id != null) {
                    Device d = device(u, id);
                    if (b.get("backup_status") != null) d.backupStatus = str(b, "backup_status");
                    if (b.get("display_name") != null) d.displayName = str(b, "display_name");
                    d.updatedAt = d.lastConnectionAt = stamp();
                    return ok();
                }
                break;
            case "drives":
                if (m.equals("GET")) {
                    List<Object> list = new ArrayList<>();
                    for (Drive d : drives.values())
                        if (d.userId.equals(u.id) && (q.get("device_id") == null || q.get("device_id").equals(d.deviceId)))
                            list.add(driveJson(d));
                    return json(200, list);
                }
                if (m.equals("POST")) return json(200, driveJson(createDrive(u, b)));
                break;
            case "nodes":
                return nodesRoute(m, u, id, sub, q, b);
            case "versions":
                if (m.equals("GET")) {
                    Node n = node(q.get("node_id"), u, false);
                    List<Object> list = new ArrayList<>();
                    for (int i = n.versions.size() - 1; i >= 0; i--) list.add(versionJson(n.versions.get(i)));
                    return json(200, list);
                }
                if (m.equals("POST") && "current".equals(sub)) {
                    Version v = versions.get(id);
                    if (v == null) throw new Fail(404, map("error", "not_found"));
                    Node n = node(v.nodeId, u, true);
                    addVersion(n, v.data, v.modifiedAt);
                    return ok();
                }
                break;
            case "shares":
                return sharesRoute(m, u, id, q, b);
            case "public_links":
                return linksRoute(m, u, id, q, b, base);
            case "uploads":
                if (m.equals("POST")) return json(200, uploadJson(startUpload(u, b)));
                if (m.equals("GET") && id != null) {
                    Upload up = uploads.get(id);
                    if (up == null || !up.userId.equals(u.id)) throw new Fail(404, map("error", "not_found"));
                    return json(200, uploadJson(up));
                }
                break;
            case "blocks":
                if (m.equals("POST")) {
                    Map<String, byte[]> parts = multipart(h.get("content-type"), raw);
                    if (parts.get("upload_id") == null || parts.get("offset") == null || parts.get("data") == null)
                        throw new Fail(422, map("errors", map("data", list("can't be blank"))));
                    return json(200, map("upload", block(u, text(parts.get("upload_id")), Long.parseLong(text(parts.get("offset"))),
                            parts.get("checksum") == null ? null : text(parts.get("checksum")), parts.get("data"))));
                }
                break;
            case "files":
                if (m.equals("GET") && "file".equals(sub)) {
                    Version v = versions.get(id);
                    if (v == null) throw new Fail(404, map("error", "not_found"));
                    Node n = node(v.nodeId, u, false);
                    String type = URLConnection.guessContentTypeFromName(n.name);
                    Reply r = new Reply(200, type == null ? "application/octet-stream" : type, v.data);
                    r.fileName = n.name.replace("\"", "");
                    return r;
                }
                break;
        }
        throw new Fail(404, map("error", "not_found"));
    }

    // ---------------------------------------------------------------- auth, profile, devices, drives

    Reply login(Map<String, Object> b, String base) {
        User u = userByEmail(str(b, "email", "login"));
        if (u == null || !u.password.equals(str(b, "password"))) throw new Fail(401, map("error", "invalid_credentials"));
        String deviceId = str(b, "device_id", "deviceId");
        if (deviceId != null && !deviceId.isEmpty()) {
            Device d = devices.get(deviceId);
            if (d == null || !d.userId.equals(u.id)) throw new Fail(404, map("error", "device_not_found"));
            return json(200, session(u, d));
        }
        List<Object> list = new ArrayList<>();
        for (Device d : devices.values()) if (d.userId.equals(u.id)) list.add(deviceJson(d));
        return json(207, map("tmp_token", newToken(u.id, null, true), "devices", list));
    }

    Reply deviceLogin(User u, String tmpToken, boolean bind, Map<String, Object> b) {
        Device d;
        if (bind) {
            d = devices.get(str(b, "device_id", "deviceId", "id"));
            if (d == null || !d.userId.equals(u.id)) throw new Fail(404, map("error", "device_not_found"));
        } else {
            d = new Device();
            d.userId = u.id;
            d.name = d.displayName = str(b, "name");
            d.type = str(b, "type", "device_type", "deviceType");
            d.serial = str(b, "serial_number", "serialNumber");
            if (d.serial == null) d.serial = "";
            d.createdAt = d.updatedAt = stamp();
            devices.put(d.id, d);
        }
        if (tokens.get(tmpToken).tmp) tokens.remove(tmpToken);
        return json(bind ? 200 : 201, session(u, d));
    }

    Map<String, Object> session(User u, Device d) {
        d.lastConnectionAt = stamp();
        return map("user", userJson(u, newToken(u.id, d.id, false)), "device", deviceJson(d));
    }

    String newToken(String userId, String deviceId, boolean tmp) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        String token = hex(bytes);
        Token t = new Token();
        t.userId = userId;
        t.deviceId = deviceId;
        t.tmp = tmp;
        tokens.put(token, t);
        return token;
    }

    Reply updateProfile(User u, String contentType, byte[] raw) {
        Map<String, Object> b = new HashMap<>();
        byte[] avatar = null;
        if (contentType != null && contentType.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(contentType, raw);
            for (Map.Entry<String, byte[]> e : parts.entrySet()) b.put(e.getKey(), text(e.getValue()));
            avatar = parts.get("avatar");
        } else {
            b = body(raw);
        }
        if (b.get("first_name") != null) u.firstName = str(b, "first_name");
        if (b.get("last_name") != null) u.lastName = str(b, "last_name");
        if (b.get("phone_number") != null) u.phone = str(b, "phone_number");
        if (b.get("locale") != null) u.locale = str(b, "locale");
        if (b.get("show_help_tips") != null) u.showHelpTips = bool(b.get("show_help_tips"));
        if (avatar != null) {
            u.avatar = avatar;
            u.avatarVersion++;
        }
        if (b.get("_delete_avatar") != null && bool(b.get("_delete_avatar"))) u.avatar = null;
        u.updatedAt = stamp();
        return ok();
    }

    Device device(User u, String id) {
        Device d = devices.get(id);
        if (d == null || !d.userId.equals(u.id)) throw new Fail(404, map("error", "device_not_found"));
        return d;
    }

    Drive createDrive(User u, Map<String, Object> b) {
        String kind = str(b, "kind"), deviceId = str(b, "device_id");
        if (deviceId != null) device(u, deviceId);
        for (Drive d : drives.values())
            if (d.userId.equals(u.id) && d.kind.equals(kind) && deviceId != null && deviceId.equals(d.deviceId)) return d;
        String name = str(b, "drive_name");
        return addDrive(u, name == null ? kind : name, kind, deviceId);
    }

    Drive addDrive(User u, String name, String kind, String deviceId) {
        Drive d = new Drive();
        d.userId = u.id;
        d.deviceId = deviceId;
        d.name = name;
        d.kind = kind;
        d.createdAt = d.updatedAt = stamp();
        Node root = new Node();
        root.userId = u.id;
        root.driveId = d.id;
        root.name = name;
        root.systemType = kind;
        root.createdAt = root.updatedAt = d.createdAt;
        nodes.put(root.id, root);
        d.nodeId = root.id;
        drives.put(d.id, d);
        return d;
    }

    void addUser(String email, String password) {
        User u = new User();
        u.email = email;
        u.password = password;
        u.firstName = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
        u.createdAt = u.updatedAt = stamp();
        u.prefs = map("file_storage_limit", 10 * GB, "file_size_limit", 104857600L, "file_share", true,
                "backup_enable", true, "backup_file_size_limit", 104857600L, "backup_excluded_file_types", list(),
                "backup_allow_to_modify_settings", true, "backup_maximum_speed", 0, "backup_allow_to_pause", true,
                "backup_excluded_paths_mobile", list(), "mobile_allow_offline_access", true, "errors_retry_count", 3,
                "errors_retry_interval", 60, "display_size_quota", 10 * GB, "allow_to_change_name", true);
        users.put(u.id, u);
        u.syncId = addDrive(u, "My Files", "sync", null).nodeId;
        u.trashId = addDrive(u, "Trash", "trash", null).nodeId;
    }

    User user(String email) {
        User u = userByEmail(email);
        if (u == null) throw new IllegalArgumentException("unknown user " + email);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(String.valueOf(email).trim())) return u;
        return null;
    }

    // ---------------------------------------------------------------- nodes

    Reply nodesRoute(String m, User u, String id, String sub, Map<String, String> q, Map<String, Object> b) {
        if (m.equals("GET") && id == null) {
            Node parent = node(q.get("parent_id"), u, false);
            List<Node> list = new ArrayList<>(children(parent.id));
            Collections.sort(list, new Comparator<Node>() {
                public int compare(Node x, Node y) {
                    if (x.isFile != y.isFile) return x.isFile ? 1 : -1;
                    int c = x.name.compareToIgnoreCase(y.name);
                    return c != 0 ? c : x.name.compareTo(y.name);
                }
            });
            if (q.get("name") != null) {
                List<Node> named = new ArrayList<>();
                for (Node n : list) if (n.name.equals(q.get("name"))) named.add(n);
                list = named;
            }
            int offset = q.get("offset") == null ? 0 : Integer.parseInt(q.get("offset"));
            int limit = q.get("limit") == null ? list.size() : Integer.parseInt(q.get("limit"));
            list = list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit));
            return json(200, nodeList(list, u));
        }
        if (m.equals("POST") && id == null) return json(200, nodeJson(createNode(u, b), u));
        if (m.equals("GET") && ("shared_by_me".equals(id) || "shared_with_me".equals(id) || "contacts".equals(id))) {
            List<Node> list = new ArrayList<>();
            for (Node n : nodes.values()) {
                if (isDeleted(n)) continue;
                if (id.equals("shared_by_me") && n.userId.equals(u.id) && !sharesOf(n).isEmpty()) list.add(n);
                if (id.equals("shared_with_me") && shareTo(n, u) != null && (parent(n) == null || shareFor(parent(n), u) == null))
                    list.add(n);
                if (id.equals("contacts") && n.userId.equals(u.id) && n.current != null && n.current.contact != null) list.add(n);
            }
            return json(200, nodeList(list, u));
        }
        if (m.equals("GET") && sub == null) return json(200, nodeJson(node(id, u, false), u));
        if (m.equals("GET") && "directory_properties".equals(sub)) {
            long[] p = props(node(id, u, false));
            return json(200, map("display_size", p[0], "total_files", p[1], "total_dirs", p[2]));
        }
        if (m.equals("PATCH") && sub == null) {
            updateNode(u, id, b);
            return ok();
        }
        if (m.equals("DELETE") && sub == null) {
            destroyNode(u, id);
            return ok();
        }
        if (m.equals("POST") && "copy".equals(sub)) {
            Node source = node(id, u, false), target = node(str(b, "parent_id"), u, true);
            Node copy = copy(source, target, free(target, source.name));
            touch(target);
            pushNode(target.id, "create", copy.id);
            return json(200, nodeJson(copy, u));
        }
        throw new Fail(404, map("error", "not_found"));
    }

    Node createNode(User u, Map<String, Object> b) {
        Node parent = node(str(b, "parent_id"), u, true);
        String name = checkName(str(b, "name"));
        if (clash(parent, name, null) != null) throw taken();
        Node n = new Node();
        n.isFile = bool(b.get("is_file"));
        n.systemType = str(b, "system_type");
        if (n.systemType == null) n.systemType = n.isFile ? "file" : "folder";
        n.name = name;
        n.createdAt = n.updatedAt = stamp();
        nodes.put(n.id, n);
        setParent(n, parent);
        parent.updatedAt = n.updatedAt;
        pushNode(parent.id, "create", n.id);
        return n;
    }

    void updateNode(User u, String id, Map<String, Object> b) {
        Node n = node(id, u, true);
        if (n.parentId == null) throw new Fail(403, map("error", "forbidden"));
        Node from = parent(n), target;
        String name = b.get("name") != null ? checkName(str(b, "name")) : n.name;
        if (bool(b.get("_delete"))) {
            target = nodes.get(users.get(n.userId).trashId);
            if (!isDeleted(n)) {
                n.trashedFrom = n.parentId;
                n.trashed = true;
            }
        } else {
            if (bool(b.get("_restore"))) {
                target = n.trashedFrom == null ? null : nodes.get(n.trashedFrom);
                if (target == null || inTrash(target))
                    throw new Fail(422, map("errors", map("parent_id", list("Unable to restore to original location"))));
            } else if (b.get("parent_id") != null) {
                target = node(str(b, "parent_id"), u, true);
                for (Node p = target; p != null; p = parent(p))
                    if (p == n) throw new Fail(422, map("errors", map("parent_id", list("is invalid"))));
            } else {
                target = from;
            }
            if (!inTrash(target)) {
                if (clash(target, name, n) != null) throw taken();
                n.trashed = false;
                n.trashedFrom = null;
            }
            n.name = name;
        }
        setParent(n, target);
        n.updatedAt = from.updatedAt = target.updatedAt = stamp();
        pushNode(from.id, "update", n.id);
        if (target != from) pushNode(target.id, "create", n.id);
    }

    void destroyNode(User u, String id) {
        Node n = node(id, u, true);
        if (n.parentId == null) throw new Fail(403, map("error", "forbidden"));
        Node parent = parent(n);
        kids.get(parent.id).remove(n);
        remove(n);
        touch(parent);
        pushNode(parent.id, "delete", n.id);
    }

    void remove(Node n) {
        for (Node c : new ArrayList<>(children(n.id))) remove(c);
        nodes.remove(n.id);
        kids.remove(n.id);
        for (Version v : n.versions) versions.remove(v.id);
        for (Share s : sharesOf(n)) {
            shares.remove(s.id);
            pushShare(s, "delete");
        }
        links.values().removeIf(l -> l.nodeId.equals(n.id));
        uploads.values().removeIf(up -> up.nodeId.equals(n.id));
    }

    Node copy(Node source, Node target, String name) {
        Node c = new Node();
        c.isFile = source.isFile;
        c.systemType = source.systemType;
        c.name = name;
        c.createdAt = c.updatedAt = stamp();
        nodes.put(c.id, c);
        setParent(c, target);
        for (Version v : source.versions) {
            Version w = newVersion(c, v.data, v.modifiedAt);
            if (v == source.current) c.current = w;
        }
        for (Node child : new ArrayList<>(children(source.id))) copy(child, c, child.name);
        return c;
    }

    /** Moves n under parent; the subtree takes the parent's owner and drive. */
    void setParent(Node n, Node parent) {
        if (n.parentId != null) kids.get(n.parentId).remove(n);
        n.parentId = parent.id;
        List<Node> list = kids.get(parent.id);
        if (list == null) kids.put(parent.id, list = new ArrayList<>());
        list.add(n);
        own(n, parent.userId, parent.driveId);
    }

    void own(Node n, String userId, String driveId) {
        n.userId = userId;
        n.driveId = driveId;
        for (Node c : children(n.id)) own(c, userId, driveId);
    }

    List<Node> children(String id) {
        List<Node> list = kids.get(id);
        return list == null ? Collections.<Node>emptyList() : list;
    }

    Node parent(Node n) {
        return n.parentId == null ? null : nodes.get(n.parentId);
    }

    Node node(String id, User u, boolean write) {
        Node n = id == null ? null : nodes.get(id);
        if (n == null) throw new Fail(404, map("error", "not_found"));
        if (!n.userId.equals(u.id)) {
            Share s = shareFor(n, u);
            if (s == null || (write && s.readOnly)) throw new Fail(403, map("error", "forbidden"));
        }
        return n;
    }

    Node clash(Node parent, String name, Node except) {
        if (inTrash(parent)) return null;
        for (Node c : children(parent.id)) if (c != except && c.name.equals(name)) return c;
        return null;
    }

    String free(Node parent, String name) {
        if (clash(parent, name, null) == null) return name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int k = 1; ; k++) if (clash(parent, stem + " (" + k + ")" + ext, null) == null) return stem + " (" + k + ")" + ext;
    }

    static String checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.equals(".") || name.equals("..") || name.length() > 255)
            throw new Fail(422, map("errors", map("name", list("is invalid")), "code", "name.invalid"));
        return name;
    }

    static Fail taken() {
        return new Fail(422, map("errors", map("name", list("taken"))));
    }

    boolean isDeleted(Node n) {
        for (Node p = n; p != null; p = parent(p)) if (p.trashed) return true;
        return false;
    }

    boolean inTrash(Node n) {
        return isDeleted(n) || n.id.equals(users.get(n.userId).trashId);
    }

    void touch(Node n) {
        n.updatedAt = stamp();
    }

    /** display size, files, folders below n. */
    long[] props(Node n) {
        long[] p = new long[3];
        for (Node c : children(n.id)) {
            if (c.isFile) {
                p[0] += c.current == null ? 0 : c.current.data.length;
                p[1]++;
            } else {
                long[] q = props(c);
                p[0] += q[0];
                p[1] += q[1];
                p[2] += q[2] + 1;
            }
        }
        return p;
    }

    long used(String userId) {
        long sum = 0;
        for (Node n : nodes.values()) if (n.userId.equals(userId)) for (Version v : n.versions) sum += v.data.length;
        return sum;
    }

    // ---------------------------------------------------------------- versions, uploads

    Upload startUpload(User u, Map<String, Object> b) {
        Node n = node(str(b, "node_id"), u, true);
        if (!n.isFile) throw new Fail(422, map("errors", map("node_id", list("is invalid"))));
        long size = Long.parseLong(String.valueOf(b.get("size")).trim());
        Map<String, Object> prefs = users.get(n.userId).prefs;
        long limit = ((Number) prefs.get("file_size_limit")).longValue();
        if (size > limit) throw new Fail(422, map("errors", map("size", "must be less than or equal to " + limit)));
        if (used(n.userId) + size > ((Number) prefs.get("display_size_quota")).longValue())
            throw new Fail(422, map("errors", map("size", "You have exceeded the disk quota.")));
        Upload up = new Upload();
        up.userId = u.id;
        up.nodeId = n.id;
        up.data = new byte[(int) size];
        up.modifiedAt = str(b, "version_modified_at");
        up.createdAt = up.updatedAt = iso(System.currentTimeMillis() / 1000);
        up.expiresAt = iso(System.currentTimeMillis() / 1000 + 86400);
        uploads.put(up.id, up);
        if (size == 0) finish(up);
        return up;
    }

    Map<String, Object> block(User u, String uploadId, long offset, String checksum, byte[] data) {
        Upload up = uploads.get(uploadId);
        if (up == null || !up.userId.equals(u.id)) throw new Fail(404, map("error", "not_found"));
        if (up.versionId != null) return uploadJson(up);
        if (offset < 0 || offset + data.length > up.data.length)
            throw new Fail(422, map("errors", map("offset", list("is invalid"))));
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        if (checksum != null && !checksum.trim().equals(String.valueOf(crc.getValue())))
            throw new Fail(422, map("errors", map("checksum", "is incorrect")));
        System.arraycopy(data, 0, up.data, (int) offset, data.length);
        up.received.put(offset, data.length);
        long total = 0;
        for (int len : up.received.values()) total += len;
        up.state = "upload_in_progress";
        up.updatedAt = iso(System.currentTimeMillis() / 1000);
        if (total < up.data.length) return uploadJson(up);
        up.state = "upload_completed";
        Map<String, Object> reply = uploadJson(up);
        finish(up);
        return reply;
    }

    void finish(Upload up) {
        Node n = nodes.get(up.nodeId);
        Version v = addVersion(n, up.data, up.modifiedAt);
        up.versionId = v.id;
        up.state = "process_completed";
    }

    /** A new current version of file n; bumps the node and its parent and tells the parent's topic. */
    Version addVersion(Node n, byte[] data, String modifiedAt) {
        Version v = newVersion(n, data, modifiedAt);
        n.current = v;
        n.updatedAt = v.createdAt;
        if (parent(n) != null) parent(n).updatedAt = v.createdAt;
        pushNode(n.parentId, "update", n.id);
        return v;
    }

    Version newVersion(Node n, byte[] data, String modifiedAt) {
        Version v = new Version();
        v.nodeId = n.id;
        v.data = data;
        v.createdAt = stamp();
        v.modifiedAt = modifiedAt == null ? v.createdAt : modifiedAt;
        try {
            v.checksum = hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (n.name.toLowerCase().endsWith(".vcf")) v.contact = vcard(data);
        n.versions.add(v);
        versions.put(v.id, v);
        return v;
    }

    /** The contact of a vCard: FN, N, TEL, EMAIL, ADR, BDAY, ORG, TITLE, PHOTO. */
    static Map<String, Object> vcard(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8).replaceAll("\r?\n[ \t]", "");
        List<String> tel = new ArrayList<>(), mail = new ArrayList<>(), adr = new ArrayList<>(), org = new ArrayList<>(), title = new ArrayList<>();
        Map<String, Object> c = map("first_name", null, "full_name", null, "last_name", null, "phone_numbers", tel,
                "emails", mail, "addresses", adr, "birthday", null, "occupations", title, "organizations", org, "photo", null);
        for (String line : text.split("\r?\n")) {
            int i = line.indexOf(':');
            if (i < 0) continue;
            String key = line.substring(0, i).split(";")[0].toUpperCase(), value = line.substring(i + 1).trim();
            key = key.substring(key.indexOf('.') + 1);
            if (key.equals("FN")) c.put("full_name", value);
            else if (key.equals("N")) {
                String[] n = value.split(";", -1);
                c.put("last_name", n[0]);
                c.put("first_name", n.length > 1 ? n[1] : "");
            } else if (key.equals("TEL")) tel.add(value);
            else if (key.equals("EMAIL")) mail.add(value);
            else if (key.equals("ADR")) adr.add(value.replace(';', ' ').trim().replaceAll(" +", " "));
            else if (key.equals("BDAY")) c.put("birthday", value);
            else if (key.equals("ORG")) org.add(value.replace(';', ' ').trim());
            else if (key.equals("TITLE")) title.add(value);
            else if (key.equals("PHOTO")) c.put("photo", value.substring(value.indexOf(',') + 1));
        }
        return c;
    }

    // ---------------------------------------------------------------- shares, public links

    Reply sharesRoute(String m, User u, String id, Map<String, String> q, Map<String, Object> b) {
        if (m.equals("GET")) {
            Node n = node(q.get("node_id"), u, false);
            List<Object> list = new ArrayList<>();
            for (Share s : sharesOf(n)) if (n.userId.equals(u.id) || s.userId.equals(u.id)) list.add(shareJson(s));
            return json(200, list);
        }
        if (m.equals("POST")) {
            List<Object> list = new ArrayList<>();
            for (Object nodeId : (List<?>) b.get("node_ids")) {
                Node n = node(String.valueOf(nodeId), u, false);
                if (!n.userId.equals(u.id) || n.parentId == null) throw new Fail(403, map("error", "forbidden"));
                for (Object userId : (List<?>) b.get("user_ids")) {
                    if (!users.containsKey(String.valueOf(userId))) throw new Fail(404, map("error", "Couldn't find User"));
                    Share s = shareTo(n, users.get(String.valueOf(userId)));
                    boolean created = s == null;
                    if (created) {
                        s = new Share();
                        s.nodeId = n.id;
                        s.ownerId = u.id;
                        s.userId = String.valueOf(userId);
                        s.createdAt = stamp();
                        shares.put(s.id, s);
                    }
                    s.readOnly = bool(b.get("read_only"));
                    s.updatedAt = stamp();
                    list.add(shareJson(s));
                    touch(n);
                    pushShare(s, created ? "create" : "update");
                    pushNode(n.parentId, "update", n.id);
                }
            }
            return json(200, list);
        }
        Share s = id == null ? null : shares.get(id);
        if (s == null || !(s.ownerId.equals(u.id) || (m.equals("DELETE") && s.userId.equals(u.id))))
            throw new Fail(404, map("error", "not_found"));
        Node n = nodes.get(s.nodeId);
        if (m.equals("PATCH")) {
            s.readOnly = bool(b.get("read_only"));
            s.updatedAt = stamp();
            pushShare(s, "update");
        } else if (m.equals("DELETE")) {
            shares.remove(s.id);
            touch(n);
            pushShare(s, "delete");
            pushNode(n.parentId, "update", n.id);
        } else {
            throw new Fail(404, map("error", "not_found"));
        }
        return ok();
    }

    Reply linksRoute(String m, User u, String slug, Map<String, String> q, Map<String, Object> b, String base) {
        if (m.equals("GET") && slug == null) {
            Node n = node(q.get("node_id"), u, false);
            List<Object> list = new ArrayList<>();
            for (Link l : links.values()) if (l.nodeId.equals(n.id)) list.add(linkJson(l));
            return json(200, list);
        }
        if (m.equals("POST") && slug == null) {
            Node n = node(str(b, "node_id"), u, false);
            if (!n.userId.equals(u.id) || n.parentId == null) throw new Fail(403, map("error", "forbidden"));
            Link l = new Link();
            l.nodeId = n.id;
            l.userId = u.id;
            l.slug = slug();
            l.createdAt = stamp();
            editLink(l, b);
            links.put(l.slug, l);
            touch(n);
            pushNode(n.parentId, "update", n.id);
            return json(200, linkJson(l));
        }
        Link l = slug == null ? null : links.get(slug);
        if (l == null || !l.userId.equals(u.id)) throw new Fail(404, map("error", "not_found"));
        if (m.equals("GET")) return json(200, linkJson(l));
        if (m.equals("PATCH")) {
            editLink(l, b);
            return ok();
        }
        if (m.equals("DELETE")) {
            links.remove(slug);
            Node n = nodes.get(l.nodeId);
            touch(n);
            pushNode(n.parentId, "update", n.id);
            return ok();
        }
        throw new Fail(404, map("error", "not_found"));
    }

    void editLink(Link l, Map<String, Object> b) {
        if (b.containsKey("expires_at")) {
            String at = str(b, "expires_at");
            Instant when = at == null || at.isEmpty() ? null : instant(at);
            if (when != null && when.isBefore(Instant.now()))
                throw new Fail(422, map("errors", map("expires_at", list("can't be in the past"))));
            l.expiresAt = at == null || at.isEmpty() ? null : at;
        }
        if (b.containsKey("password")) l.password = str(b, "password") == null || str(b, "password").isEmpty() ? null : str(b, "password");
        if (b.containsKey("comment")) l.comment = str(b, "comment") == null || str(b, "comment").isEmpty() ? null : str(b, "comment");
        if (b.containsKey("read_only")) l.readOnly = bool(b.get("read_only"));
        l.updatedAt = stamp();
    }

    static Instant instant(String s) {
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception e1) {
            try {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
            } catch (Exception e2) {
                try {
                    return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC);
                } catch (Exception e3) {
                    return null;
                }
            }
        }
    }

    String slug() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return links.containsKey(sb.toString()) ? slug() : sb.toString();
    }

    List<Share> sharesOf(Node n) {
        List<Share> list = new ArrayList<>();
        for (Share s : shares.values()) if (s.nodeId.equals(n.id)) list.add(s);
        return list;
    }

    Share shareTo(Node n, User u) {
        for (Share s : shares.values()) if (s.nodeId.equals(n.id) && s.userId.equals(u.id)) return s;
        return null;
    }

    /** The share that gives u access to n: on n or on a folder above it. */
    Share shareFor(Node n, User u) {
        for (Node p = n; p != null; p = parent(p)) {
            Share s = shareTo(p, u);
            if (s != null) return s;
        }
        return null;
    }

    // ---------------------------------------------------------------- JSON shapes

    Map<String, Object> config(String base) {
        return map("BASE_URL", base, "MESSAGING_URL", base.replaceFirst("^http", "ws") + "/messaging", "TENANT", "default",
                "CLOUD", false, "DEFAULT_LOCALE", "en", "HELP_TITLE", "Knowledge base", "HELP_LINK", base + "/help",
                "SUPPORT_EMAIL", "support@example.com", "VERSION", "1.0.0", "DIGEST", 0,
                "WIN_CLIENT_LINK", "", "MAC_CLIENT_LINK", "", "IOS_CLIENT_LINK", "", "ANDROID_CLIENT_LINK", "",
                "MANUAL_LINK", base + "/manual.pdf");
    }

    Map<String, Object> userJson(User u, String token) {
        return map("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "email", u.email, "locale", u.locale,
                "role_id", "user", "show_help_tips", u.showHelpTips, "db_auth", true, "phone_number", u.phone, "token", token);
    }

    Map<String, Object> profileJson(User u, String base) {
        return map("id", u.id, "email", u.email, "first_name", u.firstName, "last_name", u.lastName,
                "phone_number", u.phone, "locale", u.locale, "role_id", "user", "group_id", "default",
                "avatar_url", u.avatar == null ? null : base + "/avatars/" + u.id + "/" + u.avatarVersion + ".png",
                "status", "active", "show_help_tips", u.showHelpTips, "blocked", false, "created_at", u.createdAt,
                "update_at", u.updatedAt, "display_size", used(u.id));
    }

    Map<String, Object> deviceJson(Device d) {
        long[] p = new long[3];
        for (Drive dr : drives.values())
            if (d.id.equals(dr.deviceId)) {
                long[] q = props(nodes.get(dr.nodeId));
                p[0] += q[0];
                p[1] += q[1];
            }
        return map("id", d.id, "user_id", d.userId, "name", d.name, "display_name", d.displayName,
                "serial_number", d.serial, "device_type", d.type, "client_version", "2.1.1", "status", d.status,
                "files_size", p[0], "files_count", p[1], "backup_status", d.backupStatus, "created_at", d.createdAt,
                "updated_at", d.updatedAt, "last_connection_at", d.lastConnectionAt, "local_preferences", d.localPreferences);
    }

    Map<String, Object> driveJson(Drive d) {
        long[] p = props(nodes.get(d.nodeId));
        return map("id", d.id, "user_id", d.userId, "device_id", d.deviceId, "node_id", d.nodeId, "drive_name", d.name,
                "drive_type", d.kind, "kind", d.kind, "files_size", p[0], "files_count", p[1],
                "created_at", d.createdAt, "updated_at", d.updatedAt);
    }

    List<Object> nodeList(List<Node> list, User viewer) {
        List<Object> out = new ArrayList<>();
        for (Node n : list) out.add(nodeJson(n, viewer));
        return out;
    }

    Map<String, Object> nodeJson(Node n, User v) {
        long[] p = n.isFile ? new long[]{n.current == null ? 0 : n.current.data.length, 0, 0} : props(n);
        boolean root = n.parentId == null, owner = n.userId.equals(v.id), deleted = isDeleted(n);
        boolean hasShares = !sharesOf(n).isEmpty(), hasLinks = false;
        for (Link l : links.values()) hasLinks |= l.nodeId.equals(n.id);
        Share s = owner ? null : shareFor(n, v);
        boolean write = owner || (s != null && !s.readOnly);
        Map<String, Object> perms = map("is_previewable", true, "is_editable", write && !root, "is_deletable", write && !root,
                "is_restorable", owner && deleted, "is_hard_deletable", owner && !root, "is_shareable", owner && !root && !deleted,
                "is_writable", write);
        return map("id", n.id, "parent_id", n.parentId, "user_id", n.userId, "drive_id", n.driveId, "name", n.name,
                "is_file", n.isFile, "system_type", n.systemType, "size", p[0], "display_size", p[0],
                "total_files", p[1], "total_dirs", p[2], "is_deleted", deleted, "is_shared", hasShares || s != null,
                "has_shares", hasShares, "has_my_shares", shareTo(n, v) != null, "has_public_links", hasLinks,
                "origin", null, "key", null, "created_at", n.createdAt, "updated_at", n.updatedAt,
                "current_version", n.current == null ? null : versionJson(n.current), "permissions", perms);
    }

    Map<String, Object> versionJson(Version v) {
        return map("id", v.id, "size", v.data.length, "checksum", v.checksum,
                "meta_data", v.contact == null ? null : map("contact", v.contact), "created_at", v.createdAt,
                "updated_at", v.createdAt, "modified_at", v.modifiedAt, "is_infected", false);
    }

    Map<String, Object> uploadJson(Upload up) {
        return map("id", up.id, "node_id", up.nodeId, "version_id", up.versionId, "size", up.data.length,
                "state", up.state, "type", "file", "expires_at", up.expiresAt, "created_at", up.createdAt,
                "updated_at", up.updatedAt);
    }

    Map<String, Object> shareJson(Share s) {
        return map("id", s.id, "node_id", s.nodeId, "user_id", s.userId, "owner_id", s.ownerId, "read_only", s.readOnly,
                "message", null, "created_at", s.createdAt, "updated_at", s.updatedAt);
    }

    Map<String, Object> linkJson(Link l) {
        return map("id", l.id, "slug", l.slug, "node_id", l.nodeId, "user_id", l.userId, "system_user_id", l.userId,
                "passwordless", l.password == null, "read_only", l.readOnly, "expires_at", l.expiresAt,
                "comment", l.comment, "created_at", l.createdAt, "updated_at", l.updatedAt);
    }

    // ---------------------------------------------------------------- helpers

    /** Second-precision UTC time, one second later than the last one handed out, so every change gets its own. */
    String stamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000, lastStamp + 1);
        return iso(lastStamp);
    }

    static String iso(long seconds) {
        return Instant.ofEpochSecond(seconds).toString();
    }

    static Reply json(int status, Object body) {
        try {
            return new Reply(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replies to requests whose client result is a String: a JSON string reads both as JSON and as text. */
    static Reply ok() {
        return json(200, "ok");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(byte[] raw) {
        if (raw.length == 0 || raw[0] != '{') return map();
        try {
            Object o = JSON.readValue(raw, Object.class);
            return o instanceof Map ? (Map<String, Object>) o : map();
        } catch (IOException e) {
            throw new Fail(400, map("error", "bad_json"));
        }
    }

    static Map<String, String> form(byte[] raw) {
        Map<String, String> f = new HashMap<>();
        for (String part : new String(raw, StandardCharsets.UTF_8).split("&")) {
            int i = part.indexOf('=');
            if (i < 0) continue;
            try {
                f.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                f.put(part.substring(0, i), part.substring(i + 1));
            }
        }
        return f;
    }

    /** Parts of a multipart/form-data body by name (a repeated name keeps the last part). */
    static Map<String, byte[]> multipart(String contentType, byte[] raw) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new Fail(400, map("error", "not_multipart"));
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[raw.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(raw, 0, data, 2, raw.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    static String str(Map<String, Object> b, String... keys) {
        for (String k : keys) if (b.get(k) != null) return String.valueOf(b.get(k));
        return null;
    }

    static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equals(String.valueOf(o)) || "1".equals(String.valueOf(o));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static final byte[] MANUAL = ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 144]/Contents 4 0 R"
            + "/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>>endobj\n"
            + "4 0 obj<</Length 44>>stream\nBT /F1 18 Tf 20 70 Td (User manual) Tj ET\nendstream endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
}
