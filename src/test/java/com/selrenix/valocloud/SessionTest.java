/*
 * Robolectric tests that drive the app through a Phone helper against the server at Phone.HOST.
 * They cover the drawer's screens, the About screen, logging out by the user, and logging out
 * after the server rejects the token. Each test starts from a new Phone logged in as USER, and
 * screen() tells which fragment fills the main screen's container. The last test puts a global
 * RxJava schedule handler in place to count pending tasks, and it must remove that handler in a
 * finally block so later tests run without it.
 */
package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrenix.valocloud.activity.LoginActivity;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.UserProfileActivity;
import com.selrenix.valocloud.fragments.AboutFragment;
import com.selrenix.valocloud.fragments.AllContactsFragment;
import com.selrenix.valocloud.fragments.BinFragment;
import com.selrenix.valocloud.fragments.DeviceListFragment;
import com.selrenix.valocloud.fragments.MyFileListFragment;
import com.selrenix.valocloud.fragments.ShareFilesFragment;
import com.selrenix.valocloud.fragments.SharedByMeListFragment;
import com.selrenix.valocloud.utils.UserData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer, About, log out (by the user and on a 401). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Casts to MainActivity, so any other activity in front makes this throw ClassCastException,
     * and an empty container gives a NullPointerException from getClass.
     */
    private static Class<?> screen(Phone phone) {
        return ((MainActivity) phone.activity()).getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void drawerShowsTheUserAndOpensEachScreen() throws Exception {
        Phone phone = new Phone().login(USER, PASSWORD).finishPresentation().openDrawer();
        assertTrue(phone.shows(USER));
        assertTrue(phone.shows("anna"));
        // Each pair is a drawer label's string resource and the fragment class expected after
        // tapping that label; My files comes last, so the test ends back on it.
        Object[][] items = {{R.string.label_shared, ShareFilesFragment.class}, {R.string.title_my_devices, DeviceListFragment.class},
                {R.string.label_shared_by_me, SharedByMeListFragment.class}, {R.string.label_contacts, AllContactsFragment.class},
                {R.string.label_bin, BinFragment.class}, {R.string.label_my_files, MyFileListFragment.class}};
        for (Object[] item : items) {
            // The label is resolved to its text because drawer() finds the item by what it shows.
            phone.drawer(phone.app.getString((Integer) item[0]));
            assertEquals(item[1], screen(phone));
        }
        // The options image in the drawer header leads to the user profile screen, and the next
        // check expects exactly that activity.
        phone.openDrawer().click(R.id.optionsImageView);
        assertTrue(phone.activity() instanceof UserProfileActivity);
    }

    @Test
    public void aboutShowsTheVersionAndServer() throws Exception {
        Phone phone = new Phone().login(USER, PASSWORD).finishPresentation().openDrawer().click(R.id.optionsImageView)
                .click(R.id.layoutAboutApplication);
        assertEquals(AboutFragment.class, screen(phone));
        // The About screen must show both the version string and the server host the app talks to.
        assertTrue(phone.shows("2.1.1"));
        assertTrue(phone.shows(Phone.HOST));

        // Seven quick taps on the logo send the logs 2.5 s later; the user leaves About before that.
        for (int i = 0; i < 7; i++) {
            phone.click(R.id.logoImageView);
        }
        phone.back().later(2500);
        assertTrue(phone.outside.isEmpty());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndClearsThePhone() throws Exception {
        Phone phone = new Phone().login(USER, PASSWORD).finishPresentation().openDrawer().click(R.id.optionsImageView);
        // The token is read before logging out because logout empties it, and statusWith needs the
        // old value to ask the server.
        String token = UserData.getUserToken();
        // The logout button opens a confirmation, and only its btn_exit button actually logs out.
        phone.click(R.id.logoutButton).click(phone.app.getString(R.string.btn_exit)).waitForActivity(LoginActivity.class);
        assertTrue(phone.view(R.id.loginButton).isShown());
        assertFalse(UserData.isRememberMe());
        assertEquals("", UserData.getUserToken());
        // A 401 for the old token shows that the session ended on the server too, not only on the
        // phone.
        assertEquals(401, statusWith(token));
    }

    /** The status the server gives to a request that carries the token. */
    private static int statusWith(String token) throws Exception {
        // A plain connection outside the app; getResponseCode returns 4xx statuses such as 401
        // instead of throwing.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL("http://" + Phone.HOST + "/api/profile").openConnection();
        connection.setRequestProperty("X-Nexetic-Auth", token);
        return connection.getResponseCode();
    }

    /** A 401 from the server (the session ended elsewhere) logs out too; the next login binds the same phone again. */
    @Test
    public void unauthorizedAnswerLogsOutAndTheNextLoginBindsThePhoneAgain() throws Exception {
        Phone phone = new Phone().login(USER, PASSWORD).finishPresentation();
        // Ends the session on the server, as another client would, while the phone still holds the
        // token.
        Phone.server().call(USER, "GET", "/api/auth/logout?token=" + UserData.getUserToken(), null);
        phone.activity().finish();
        // Each request of the main screen that meets the 401 may log out, on Rx's threads; the user types after the last.
        final Set<Runnable> logouts = Collections.synchronizedSet(new HashSet<Runnable>());
        final Phone next = new Phone();
        // Every task scheduled on Rx's schedulers passes through this handler, so the set sees all
        // of them.
        RxJavaPlugins.setScheduleHandler(new Function<Runnable, Runnable>() {
            public Runnable apply(final Runnable task) {
                Runnable tracked = new Runnable() {
                    public void run() {
                        task.run();
                        // This is the wrapper added below, so removal matches; if task.run throws,
                        // the wrapper stays in the set.
                        logouts.remove(this);
                    }
                };
                // The task is added before it is returned, so it counts as pending before any
                // thread can run it.
                logouts.add(tracked);
                return tracked;
            }
        });
        try {
            // Waits for the login screen and an empty set, so no late logout can undo the login
            // typed next.
            next.launch().waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return next.activity() instanceof LoginActivity && logouts.isEmpty();
                }
            });
        } finally {
            // The handler is static, global state; clearing it here keeps it away from other tests
            // even if waitFor fails.
            RxJavaPlugins.setScheduleHandler(null);
        }
        next.type(R.id.passwordEditText, PASSWORD).click(R.id.loginButton).waitForActivity(MainActivity.class);
        // One device means the second login bound the phone to the device it already had, instead
        // of adding another.
        assertEquals(1, LoginTest.phoneDevices());
    }
}
