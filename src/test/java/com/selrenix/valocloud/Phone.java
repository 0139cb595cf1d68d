package com.selrenix.valocloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.SplashActivity;
import com.selrenix.valocloud.backup.ButtonPlay;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.database.requests.DataBaseSpiceService;
import com.selrenix.valocloud.download.AsyncJobSpiceService;
import com.selrenix.valocloud.greendao.GreenDaoSpiceService;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.requests.CustomSpringSpiceService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.SpiceServiceAdapter;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * The phone's part that Robolectric leaves to whoever drives the app: the server on this machine, the
 * bound RoboSpice services, the permissions a user grants, the telephony id, the downloads that the
 * DownloadManager would do, the activity stack, and a main looper that runs while we wait. Also the user's
 * steps on the app's screens that the tests share, and what another client of the user does on the server.
 */
public class Phone {
    /** A loopback address of this machine (127.0.0.1 unless phone.host says another, so that runs can go side by side). */
    public static final String HOST = System.getProperty("phone.host", "127.0.0.1");
    public static final String USER = "anna@example.com", PASSWORD = "secret1";
    public static final String OTHER = "boris@example.com", OTHER_PASSWORD = "secret2";
    public static final String IMEI = "356938035643809";

    private static StubServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Long> downloaded = new HashSet<>();

    /** The server, started once on port 80 (the app keeps only the host for the websocket). */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer(HOST, 80, USER + ":" + PASSWORD, OTHER + ":" + OTHER_PASSWORD).begin();
        }
        return server;
    }

    /** A name no earlier test used: the server lives as long as the test run. */
    public static String unique(String prefix) {
        return prefix + " " + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** A JSON object of these keys and values. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The user's My files on the server. */
    public static String root() throws Exception {
        return server().rootId(USER, "sync");
    }

    /** Makes a folder as another client of the user would; returns its id. */
    public static String folder(String parentId, String name) throws Exception {
        return (String) ((Map<?, ?>) server().call(USER, "POST", "/api/nodes", map("parent_id", parentId, "name", name, "is_file", false))).get("id");
    }

    /** Uploads a file as another client of the user would (a new version where the name is taken); returns its id. */
    public static String file(String parentId, String name, String text) throws Exception {
        return (String) server().putFile(USER, parentId, name, text.getBytes()).get("id");
    }

    /** The folder's children on the server. */
    public static List<?> children(String parentId) throws Exception {
        return (List<?>) server().call(USER, "GET", "/api/nodes?parent_id=" + parentId, null);
    }

    /** The server's child of that name, or null. */
    public static Map<?, ?> child(String parentId, String name) throws Exception {
        for (Object node : children(parentId)) {
            if (name.equals(((Map<?, ?>) node).get("name"))) {
                return (Map<?, ?>) node;
            }
        }
        return null;
    }

    /** The bytes of the node's current version, as the server hands them out. */
    public static String content(Map<?, ?> node) throws Exception {
        return new String((byte[]) server().call(USER, "GET", "/api/files/" + ((Map<?, ?>) node.get("current_version")).get("id") + "/file", null));
    }

    /** The user shares the node with the other user. */
    public static void share(String nodeId, boolean readOnly) throws Exception {
        server().call(USER, "POST", "/api/shares", map("node_ids", Arrays.asList(nodeId),
                "user_ids", Arrays.asList(server().userId(OTHER)), "read_only", readOnly));
    }

    public static List<?> shares(String nodeId) throws Exception {
        return (List<?>) server().call(USER, "GET", "/api/shares?node_id=" + nodeId, null);
    }

    /** This phone as the server holds it. */
    public static Map<?, ?> device() throws Exception {
        return (Map<?, ?>) ((List<?>) server().call(USER, "GET", "/api/devices?ids[]=" + UserData.getDeviceId(), null)).get(0);
    }

    public Phone() throws Exception {
        server();
        // A new phone process: the app's singletons of the last test hold its dead context and services.
        WebSocketController.getInstance().close();
        for (String singleton : new String[]{"phoenix.WebSocketController.instance", "requests.RequestService.networkService",
                "greendao.GreenDaoController.sGreenDaoController", "database.requests.DataBaseService.networkService",
                "download.AsyncJobService.asyncJobSevice", "model.UserPreferences.instance"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName("com.selrenix.valocloud." + singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            Object instance = field.get(null);
            for (Field manager : instance == null ? new Field[0] : instance.getClass().getDeclaredFields()) {
                manager.setAccessible(true);
                if (manager.getType() == SpiceManager.class && ((SpiceManager) manager.get(instance)).isStarted()) {
                    ((SpiceManager) manager.get(instance)).shouldStop();
                }
            }
            field.set(null, null);
        }
        BackupStatusController.clearAll();
        ButtonPlay.pause();
        // What their threads posted to the main looper belongs to the last test.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (Class<? extends Service> spice : new Class[]{CustomSpringSpiceService.class, GreenDaoSpiceService.class,
                DataBaseSpiceService.class, AsyncJobSpiceService.class}) {
            Service service = Robolectric.buildService(spice).create().get();
            ((SpiceService) service).addSpiceServiceListener(new SpiceServiceAdapter() {
                @Override
                public void onRequestProcessed(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                    done.add(request.getSpiceRequest().getClass());
                }
            });
            bound.add(spice.getName());
            Intent intent = new Intent(app, spice);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, spice), service.onBind(intent));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(IMEI);
        // One shared storage, as on a phone: the public folders (Pictures, Download) lie under its root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Field fileProviderRoots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    /** Puts the phone on a network (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none) and broadcasts the change. */
    public Phone network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return idle();
    }

    /**
     * Hands a broadcast of the system's (boot, package replaced) to the receivers whose filter has its action, as
     * Android does; Robolectric registers the manifest's receivers for their actions only, so its own delivery
     * misses an intent that carries data.
     */
    public Phone broadcast(Intent intent) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(intent.getAction())) {
                receiver.broadcastReceiver.onReceive(app, intent);
            }
        }
        return idle();
    }

    /**
     * Takes a picture as the phone's camera would: writes the file into DCIM and puts it in the media store
     * (a new row, or the row of the file of that name, now changed). Returns the file.
     */
    public File picture(String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.SIZE, data.length);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
        if (app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Images.Media.DATA + " = ?", new String[]{file.getPath()}) == 0) {
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return file;
    }

    /**
     * The phone's media store of pictures: rows a gallery reads, with the files behind them. Like the phone's,
     * it tells of a new row by the row's own uri, beneath the collection, and of other changes by the collection's.
     */
    public static class Gallery extends ContentProvider {
        private static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            if (db != null) {
                db.close();
            }
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _size INTEGER, _display_name TEXT, title TEXT, _data TEXT,"
                    + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean item = uri.getLastPathSegment().matches("\\d+");
            return db.query("images", projection, item ? "_id = ?" : selection, item ? new String[]{uri.getLastPathSegment()} : args,
                    null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int count = db.update("images", values, selection, args);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = db.delete("images", selection, args);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Starts the app as the launcher does. */
    public Phone launch() {
        return start(new Intent(app, SplashActivity.class));
    }

    /** Starts an activity as Android starts a declared one, then follows what it starts. */
    public Phone start(Intent intent) {
        open(intent);
        follow();
        return this;
    }

    /** Launches the app and logs in through the login screen as a user would, then waits for the next screen. */
    public Phone login(String email, String password) throws Exception {
        launch();
        type(R.id.serverEditText, HOST);
        type(R.id.loginEditText, email);
        type(R.id.passwordEditText, password);
        click(R.id.loginButton);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(activity() instanceof com.selrenix.valocloud.activity.LoginActivity);
            }
        });
        return this;
    }

    /** Logs in from the app's start with the presentation already seen (the app's own stored choice) and waits for My files. */
    public Phone loginToMyFiles(String email, String password) throws Exception {
        Settings.setShowPresentation(false);
        return login(email, password).waitForText("My files");
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public View view(int id) {
        View view = activity().getWindow().getDecorView().findViewById(id);
        for (View root : dialogRoots()) {
            view = view != null ? view : root.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + texts());
        }
        return view;
    }

    /** The first shown view of that type, an open dialog's first (a date picker, the action bar). */
    public <T extends View> T view(Class<T> type) {
        List<View> found = new ArrayList<>();
        for (View root : dialogRoots()) {
            shown(root, type, found);
        }
        shown(activity().getWindow().getDecorView(), type, found);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " on " + texts());
        }
        return type.cast(found.get(0));
    }

    /** Adds the shown views of that type, the view and those in it, in order. */
    private static void shown(View view, Class<?> type, List<View> found) {
        if (view.isShown() && type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The text of the view with that id. */
    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public Phone type(int id, String text) {
        done.clear();
        ((TextView) view(id)).setText(text);
        return idle();
    }

    public Phone click(int id) {
        return click(view(id));
    }

    public Phone click(View view) {
        done.clear();
        view.performClick();
        return idle();
    }

    /** Clicks the first shown view whose text is the given one (a row of a list, a dialog's button). */
    public Phone click(String text) {
        List<View> shown = new ArrayList<>();
        for (View root : dialogRoots()) { // an open dialog covers the screen
            shown(root, TextView.class, shown);
        }
        shown(activity().getWindow().getDecorView(), TextView.class, shown);
        View view = null;
        for (int i = 0; i < shown.size() && view == null; i++) {
            view = text.equals(((TextView) shown.get(i)).getText().toString()) && clickable(shown.get(i)) ? shown.get(i) : null;
        }
        if (view == null) {
            throw new AssertionError("no '" + text + "' on " + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) { // a row of a list, as in a popup menu
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                done.clear();
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return idle();
            }
            view = (View) view.getParent();
        }
        return click(view);
    }

    /** Whether a tap on the view reaches a click listener: its own, an ancestor's or a list's. */
    private static boolean clickable(View view) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isClickable() || view.getParent() instanceof AdapterView) {
                return true;
            }
        }
        return false;
    }

    private List<View> dialogRoots() {
        List<View> roots = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                roots.add(root); // a popup menu
            }
        }
        return roots;
    }

    /** The texts the screen shows, its open dialogs included, in order. */
    public List<String> texts() {
        List<View> shown = new ArrayList<>();
        if (activity() != null) {
            shown(activity().getWindow().getDecorView(), TextView.class, shown);
        }
        for (View root : dialogRoots()) {
            shown(root, TextView.class, shown);
        }
        List<String> texts = new ArrayList<>();
        for (View view : shown) {
            if (((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    public boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the screen shows the text. */
    public Phone waitForText(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(text);
            }
        });
        return this;
    }

    /** The kinds of request the app's services have done since the user's last action (a click, typing, Back). */
    private final List<Class<?>> done = new CopyOnWriteArrayList<>();

    /** Waits until the app's services have done a request of one of those types since the user's last action, and the app has its answer. */
    public Phone waitForRequest(final Class<?>... types) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Class<?> type : types) {
                    if (done.contains(type)) {
                        return true;
                    }
                }
                return false;
            }
        });
        return idle(); // the answer was posted to the main looper before the request counted as done
    }

    /** Waits until the screen on top is of that type. */
    public Phone waitForActivity(final Class<? extends Activity> type) {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(activity());
            }
        });
    }

    /** Waits until the server has the app's websocket in the topic (joined) or no longer (not joined). */
    public Phone waitForJoined(final String topic, final boolean joined) {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return server().joined(topic) == joined;
            }
        });
    }

    /** Goes through the presentation's pages to its last one's start button. */
    public Phone finishPresentation() {
        for (int page = 1; page < 8; page++) {
            click(app.getString(R.string.btn_next));
        }
        return click(app.getString(R.string.btn_start));
    }

    /** Opens the drawer, without its slide, which Robolectric doesn't draw. */
    public Phone openDrawer() {
        ((MainActivity) activity()).getDrawerLayout().openDrawer(GravityCompat.START, false);
        return idle();
    }

    /** Opens the drawer, picks the row with that label (scrolled to where it is below the fold) and closes the drawer. */
    public Phone drawer(String label) {
        DrawerLayout drawer = ((MainActivity) activity()).getDrawerLayout();
        rowIn((RecyclerView) openDrawer().view(R.id.drawerRecyclerView), label);
        click(label);
        drawer.closeDrawer(GravityCompat.START, false);
        return idle();
    }

    /** The options menu as the action bar holds it. */
    public Menu menu() {
        return view(Toolbar.class).getMenu();
    }

    /** Taps the action bar's Search where its field is closed, and types the text into the field, as a user does. */
    public Phone search(String text) {
        SearchView search = view(SearchView.class);
        if (search.isIconified()) {
            click(search.findViewById(Resources.getSystem().getIdentifier("search_button", "id", "android")));
        }
        return type(Resources.getSystem().getIdentifier("search_src_text", "id", "android"), text);
    }

    /** The action bar's Up (Home) button. */
    public Phone up() {
        shadowOf(activity()).clickMenuItem(android.R.id.home);
        return idle();
    }

    /**
     * The row of a shown list (not the drawer's) that shows the text, or a line that starts with it and a comma
     * (a version's size), scrolled to as a user would; null if none.
     */
    public View row(String text) {
        List<View> lists = new ArrayList<>();
        shown(activity().getWindow().getDecorView(), RecyclerView.class, lists);
        for (View list : lists) {
            View row = list.getId() == R.id.drawerRecyclerView ? null : rowIn((RecyclerView) list, text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private View rowIn(RecyclerView list, String text) {
        View row = laidOut(list, text);
        if (row == null && list.canScrollVertically(-1)) {
            list.scrollToPosition(0);
            idle();
            row = laidOut(list, text);
        }
        for (; row == null && list.canScrollVertically(1); row = laidOut(list, text)) {
            list.scrollBy(0, list.getHeight() / 2 + 1);
            idle();
        }
        return row;
    }

    private static View laidOut(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean holds(View row, String text) {
        List<View> shown = new ArrayList<>();
        shown(row, TextView.class, shown);
        for (View view : shown) {
            String line = ((TextView) view).getText().toString();
            if (line.equals(text) || line.startsWith(text + ",")) {
                return true;
            }
        }
        return false;
    }

    /** Waits until a shown list has a row with the text (see row) and returns the row. */
    public View waitRow(final String text) {
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (row[0] = row(text)) != null;
            }
        });
        return row[0];
    }

    /** Waits until no shown list has a row with the text. */
    public Phone waitGone(final String text) {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(text) == null;
            }
        });
    }

    /** Opens the bottom sheet of the row with that name (its settings icon), once the row is there. */
    public Phone sheet(String name) {
        return click(waitRow(name).findViewById(R.id.imageSettings));
    }

    /** Runs the main looper, as the phone would, until the condition holds; fails after 60 s. */
    public Phone waitFor(Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                tick();
                if (condition.call()) {
                    return this;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out; the screen shows " + texts());
    }

    /** Lets phone time pass at once: its timers and delayed posts come due. */
    public Phone later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        return idle();
    }

    /** Lets the app run for a while. */
    public Phone pause(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            tick();
        }
        return this;
    }

    /** The phone's clock goes on while we wait (timers and delayed posts come due), then the looper runs. */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    public Phone idle() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public Phone back() {
        done.clear();
        activity().onBackPressed();
        return idle();
    }

    /**
     * Plays Android's part with the activities: starts what the app started, brings back the one below when
     * the front one finishes, and hands back the results of the ones started for a result.
     */
    private void follow() {
        serve();
        for (boolean moved = true; moved; ) {
            moved = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                moved = true;
            }
            for (int i = stack.size() - 1; i >= 0 && !moved; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    boolean covered = stopped.remove(finished.get());
                    if (!covered) {
                        finished.pause(); // before the one below resumes, as Android does
                    }
                    Object[] request = forResult.remove(finished.get());
                    if (request != null) {
                        shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(finished.get()).getResultCode(),
                                shadowOf(finished.get()).getResultIntent());
                    }
                    if (i == stack.size() && activity() != null) {
                        stopped.remove(activity());
                        stack.get(i - 1).restart().start().resume();
                    }
                    (covered ? finished : finished.stop()).destroy();
                    moved = true;
                }
            }
        }
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The services created above for their binder (RoboSpice's): a start finds them running already. */
    private final Set<String> bound = new HashSet<>();

    /**
     * Plays Android's part with the started services: creates one at its first start, hands it every start,
     * destroys it when it is stopped, and lists the running ones to ActivityManager.getRunningServices.
     */
    @SuppressWarnings("unchecked")
    private void serve() {
        try {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (bound.contains(name)) {
                    continue;
                }
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                }
                services.get(name).get().onStartCommand(intent, 0, services.size());
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            } else {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, name);
                running.add(info);
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The activities started for a result: the caller and the intent it started. */
    private final Map<Activity, Object[]> forResult = new HashMap<>();
    private final Set<Activity> stopped = new HashSet<>();

    private void open(Intent intent) {
        try {
            Activity caller = activity();
            boolean resultWanted = caller != null && shadowOf(caller).peekNextStartedActivityForResult() != null
                    && shadowOf(caller).getNextStartedActivityForResult().intent.filterEquals(intent);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> below : stack) {
                    below.get().finish();
                }
            }
            // The one on screen pauses, the new one comes up, then the one below stops (Android's order).
            ActivityController<? extends Activity> below = caller == null || stopped.contains(caller) ? null : stack.get(stack.size() - 1);
            if (below != null) {
                below.pause();
            }
            if (intent.getComponent() == null) {
                outside.add(intent);
                outsideCaller = resultWanted ? caller : null;
                if (below != null) {
                    below.stop();
                    stopped.add(caller);
                }
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            if (resultWanted) {
                forResult.put(controller.get(), new Object[]{caller, intent});
            }
            controller.setup().visible();
            if (below != null) {
                below.stop();
                stopped.add(caller);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intents the app handed to other apps (a viewer, a gallery, the camera); the last one covers the app. */
    public final List<Intent> outside = new ArrayList<>();
    private Activity outsideCaller;

    /** Installs another app whose activity takes the intents of this filter (resolveActivity then finds it). */
    public Phone install(String packageName, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return this;
    }

    /** The user leaves the app (Home) and comes back after that many seconds (they pass: the app reads the real clock). */
    public Phone away(long seconds) throws InterruptedException {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        pause(seconds * 1000);
        top.restart().start().resume();
        return idle();
    }

    /** Plays the other app's part for the last intent handed out: it finishes with this result, and the app comes back. */
    public Phone answer(int resultCode, Intent data) {
        if (outsideCaller != null) {
            shadowOf(outsideCaller).receiveResult(outside.get(outside.size() - 1), resultCode, data);
            outsideCaller = null;
        }
        stopped.remove(activity());
        stack.get(stack.size() - 1).restart().start().resume();
        return idle();
    }

    /**
     * Does the downloads that the app gave the DownloadManager, with their headers, into their destination,
     * and tells the app each one is complete.
     */
    public Phone download() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        final ShadowDownloadManager shadow = shadowOf(manager);
        waitFor(new Callable<Boolean>() { // the app asks for its download once its own checks are done
            public Boolean call() {
                return shadow.getRequestCount() > downloaded.size();
            }
        });
        for (long id = 0; id < shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || !downloaded.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
            for (Pair<String, String> header : shadowRequest.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            boolean ok = connection.getResponseCode() == 200;
            if (ok) {
                File file = new File(shadowRequest.getDestination().getPath());
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                shadowRequest.setTotalSize(file.length());
                shadowRequest.setBytesSoFar(file.length());
            }
            shadowRequest.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return idle();
    }

    /** Draws the screen to a PNG (needs @GraphicsMode(NATIVE) on the test) and returns its file. */
    public File shot(String name) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
