package com.selrenix.valocloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrenix.valocloud.activity.SplashActivity;
import com.selrenix.valocloud.database.requests.DataBaseSpiceService;
import com.selrenix.valocloud.download.AsyncJobSpiceService;
import com.selrenix.valocloud.greendao.GreenDaoSpiceService;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.requests.CustomSpringSpiceService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The phone's part that Robolectric leaves to whoever drives the app: the server on this machine, the
 * bound RoboSpice services, the permissions a user grants, the telephony id, the downloads that the
 * DownloadManager would do, the activity stack, and a main looper that runs while we wait.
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
            field.set(null, null);
        }
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (Class<? extends Service> spice : new Class[]{CustomSpringSpiceService.class, GreenDaoSpiceService.class,
                DataBaseSpiceService.class, AsyncJobSpiceService.class}) {
            Service service = Robolectric.buildService(spice).create().get();
            Intent intent = new Intent(app, spice);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, spice), service.onBind(intent));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(IMEI);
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

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public View view(int id) {
        View view = activity().getWindow().getDecorView().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + texts());
        }
        return view;
    }

    public Phone type(int id, String text) {
        ((TextView) view(id)).setText(text);
        return idle();
    }

    public Phone click(int id) {
        return click(view(id));
    }

    public Phone click(View view) {
        view.performClick();
        return idle();
    }

    /** Clicks the first shown view whose text is the given one (a row of a list, a dialog's button). */
    public Phone click(String text) {
        View view = find(activity().getWindow().getDecorView().getRootView(), text);
        for (View root : dialogRoots()) {
            view = view != null ? view : find(root, text);
        }
        if (view == null) {
            throw new AssertionError("no '" + text + "' on " + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return click(view);
    }

    private View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<View> dialogRoots() {
        List<View> roots = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** The texts the screen shows, its open dialogs included, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (activity() != null) {
            collect(activity().getWindow().getDecorView(), texts);
        }
        for (View root : dialogRoots()) {
            collect(root, texts);
        }
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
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

    /** Runs the main looper, as the phone would, until the condition holds; fails after 20 s. */
    public Phone waitFor(Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                idle();
                if (condition.call()) {
                    return this;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out; the screen shows " + texts());
    }

    /** Lets the app run for a while. */
    public Phone pause(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        return this;
    }

    public Phone idle() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public Phone back() {
        activity().onBackPressed();
        return idle();
    }

    /**
     * Plays Android's part with the activities: starts what the app started, brings back the one below when
     * the front one finishes, and hands back the results of the ones started for a result.
     */
    private void follow() {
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
                    Object[] request = forResult.remove(finished.get());
                    if (request != null) {
                        shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(finished.get()).getResultCode(),
                                shadowOf(finished.get()).getResultIntent());
                    }
                    if (i == stack.size() && activity() != null) {
                        stopped.remove(activity());
                        stack.get(i - 1).restart().start().resume();
                    }
                    (stopped.remove(finished.get()) ? finished : finished.pause().stop()).destroy();
                    moved = true;
                }
            }
        }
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
            } else if (caller != null && !caller.isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
                stopped.add(caller);
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            if (resultWanted) {
                forResult.put(controller.get(), new Object[]{caller, intent});
            }
            controller.setup().visible();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Does the downloads that the app gave the DownloadManager, with their headers, into their destination,
     * and tells the app each one is complete.
     */
    public Phone download() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        for (long id = 1; id <= shadow.getRequestCount(); id++) {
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
