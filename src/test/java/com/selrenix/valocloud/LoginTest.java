/*
 * Drives the app from launch through login, its errors, a remembered session, password reset and
 * the presentation, and checks the screens as well as what the server and UserData hold
 * afterwards. phoneDevices reads the user's device list from the server and counts only the
 * entries whose serial_number equals Phone.IMEI. The remembered-session test stops the server
 * partway through and starts it again in a finally block, so a failing wait still leaves it
 * running for the tests after it.
 */
package com.selrenix.valocloud;

import static com.selrenix.valocloud.Phone.PASSWORD;
import static com.selrenix.valocloud.Phone.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.selrenix.valocloud.activity.LoginActivity;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.PresentationActivity;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.fragments.MyFileListFragment;
import com.selrenix.valocloud.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Start, log in, reset password, and the presentation. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The phone's devices on the server that carry this phone's IMEI. */
    static int phoneDevices() throws Exception {
        // Other phones' devices of the same user are not counted, so the login test's expected
        // count of 1 fails if this phone is registered twice or not at all.
        int count = 0;
        for (Object device : (List<?>) Phone.server().call(USER, "GET", "/api/devices", null)) {
            count += Phone.IMEI.equals(((Map<?, ?>) device).get("serial_number")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void noSessionOpensTheLoginScreen() throws Exception {
        Phone phone = new Phone().launch();
        assertTrue(phone.activity() instanceof LoginActivity);
        for (int id : new int[]{R.id.serverEditText, R.id.loginEditText, R.id.passwordEditText, R.id.loginButton}) {
            assertTrue(phone.view(id).isShown());
        }
    }

    @Test
    public void loginStoresTheSessionAndOpensThePresentation() throws Exception {
        Phone phone = new Phone().login(USER, PASSWORD);
        assertTrue(phone.activity() instanceof PresentationActivity);
        assertEquals(1, phoneDevices());
        // UserData keeps the ids of the user's sync and trash roots and of the user, as the server
        // reports them.
        assertEquals(Phone.server().rootId(USER, "sync"), UserData.getMyFilesNodeId());
        assertEquals(Phone.server().rootId(USER, "trash"), UserData.getTrashNodeId());
        assertEquals(Phone.server().userId(USER), UserData.getUserId());
        assertTrue(UserData.isRememberMe());
        phone.waitForJoined("users:" + UserData.getUserId(), true);
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheirErrors() throws Exception {
        Phone phone = new Phone().launch();
        phone.type(R.id.serverEditText, Phone.HOST).type(R.id.loginEditText, USER).click(R.id.loginButton);
        // The empty password is rejected without a server call, so the message is checked at once;
        // the wrong password below needs the server's answer and is waited for.
        assertTrue(phone.shows(phone.app.getString(R.string.msg_enter_password)));
        phone.type(R.id.passwordEditText, "wrong").click(R.id.loginButton);
        phone.waitForText(phone.app.getString(R.string.error_wrong_login_or_password));
        assertTrue(phone.activity() instanceof LoginActivity);
    }

    /** A remembered session pings the server and opens My files; with the server away it opens them still. */
    @Test
    public void rememberedSessionOpensMyFiles() throws Exception {
        // Logging in and finishing the presentation leaves a remembered session, so the next fresh
        // Phone launches straight into MainActivity.
        new Phone().login(USER, PASSWORD).finishPresentation().activity().finish();
        Phone again = new Phone().launch().waitForActivity(MainActivity.class);
        again.activity().finish();
        // Idling lets the finish run through before the server is stopped.
        again.idle();
        Phone.server().stop();
        try {
            new Phone().launch().waitForActivity(MainActivity.class);
        } finally {
            Phone.server().begin();
        }
    }

    @Test
    public void resetPasswordSendsTheLink() throws Exception {
        Phone phone = new Phone().launch();
        // The reset screen opens within MainActivity. Send with no email typed succeeds, while an
        // unknown address gives the does-not-exist error.
        phone.type(R.id.serverEditText, Phone.HOST).type(R.id.loginEditText, USER).click(R.id.forgotPasswordButton)
                .waitForActivity(MainActivity.class).click(R.id.sendLinkButton).waitForText(phone.app.getString(R.string.msg_recovery_link_was_sent));
        phone.type(R.id.emailTextView, "nobody@example.com").click(R.id.sendLinkButton)
                .waitForText(phone.app.getString(R.string.error_msg_username_does_not_exists));
    }

    /** The backup and mobile-data choices are kept and sent as preferences; the last page opens My files. */
    @Test
    public void presentationStoresTheChoicesAndOpensMyFiles() throws Exception {
        Phone phone = new Phone().login(USER, PASSWORD);
        phone.click(R.id.switchBackupPhotos).click(R.id.check_box_use_mobile_network_for_backup);
        assertTrue(((CheckBox) phone.view(R.id.check_box_use_mobile_network_for_backup)).isChecked());
        assertEquals(1, BackupStatusController.getSwitchImages());
        // The choices reach the server's device record only after the taps, so that record is
        // polled until it carries this phone's IMEI and its local preferences include
        // mobile_for_backup=true.
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.IMEI.equals(Phone.device().get("serial_number"))
                        && String.valueOf(Phone.device().get("local_preferences")).contains("mobile_for_backup=true");
            }
        });
        phone.finishPresentation();
        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(((MainActivity) phone.activity()).getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyFileListFragment);
    }
}
