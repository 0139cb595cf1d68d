/*
 * Robolectric tests that drive the app's PIN code through a Phone helper and then check the stored
 * result in UserData. Each test first calls start, which logs in and sets the phone field that pin
 * and pinOptions use, so neither may run before it. pin turns a digit string into keypad clicks,
 * and the tests interleave those clicks with waits for the screen or text that should follow.
 * Fingerprint availability is set on Robolectric's shadows before start, before the app is
 * launched, so the app sees that setup from its first screen.
 */
package com.selrenix.valocloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.selrenix.valocloud.activity.LoginActivity;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.pincode.EnterPinActivity;
import com.selrenix.valocloud.activity.pincode.OptionPinCodeActivity;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

/** The PIN code, its lock screen and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Indexed by digit value, so the order must stay button_0 to button_9: KEYS[7] is button_7.
     */
    private static final int[] KEYS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
    private Phone phone;

    /**
     * Each character becomes an index by subtracting '0', so "1234" clicks button_1, button_2,
     * button_3 and button_4 in turn; any character other than 0 to 9 falls outside the array and
     * throws. Returns phone so a wait can follow.
     */
    private Phone pin(String digits) {
        for (char digit : digits.toCharArray()) {
            phone.click(KEYS[digit - '0']);
        }
        return phone;
    }

    private void start() throws Exception {
        phone = new Phone().loginToMyFiles(Phone.USER, Phone.PASSWORD);
    }

    /** From My files through the drawer's header to the profile, then its PIN code row. */
    private Phone pinOptions() {
        return phone.openDrawer().click(R.id.optionsImageView).click(R.id.layoutPinCode);
    }

    @Test
    public void setsChangesAndTurnsOffThePin() throws Exception {
        // Set before start, so the app never finds a fingerprint service; the assertion on
        // useTouchIdLinearLayout below depends on it.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        start();
        pinOptions().waitForActivity(OptionPinCodeActivity.class).click(R.id.turnOnPinTextView);
        pin("1234").waitForText(phone.app.getString(R.string.label_confirm_new_pin));
        // A confirmation that differs sends the flow back to the first entry and stores nothing,
        // as the empty PIN checked next shows.
        pin("1243").waitForText(phone.app.getString(R.string.label_enter_new_pin)); // not the same twice
        assertEquals("", UserData.getUserPin());
        // The whole entry and its confirmation are needed again before the turn-off button
        // appears.
        pin("1234");
        pin("1234").waitForText(phone.app.getString(R.string.btn_turn_off_pin));
        assertEquals("1234", UserData.getUserPin());
        assertFalse(phone.view(R.id.useTouchIdLinearLayout).isShown()); // this phone has no fingerprint service at all

        // With a PIN set, the options open only after the PIN.
        phone.back().click(R.id.layoutPinCode);
        phone.waitForActivity(EnterPinActivity.class);
        pin("1234");
        phone.waitForActivity(OptionPinCodeActivity.class).click(R.id.changePinTextView);
        // Changing needs the old PIN first; only then does the options screen ask for the new one
        // twice.
        phone.waitForActivity(EnterPinActivity.class).waitForText(phone.app.getString(R.string.label_enter_old_pin));
        pin("1234");
        phone.waitForActivity(OptionPinCodeActivity.class).waitForText(phone.app.getString(R.string.label_enter_new_pin));
        pin("5678");
        pin("5678").waitForText(phone.app.getString(R.string.btn_turn_off_pin));
        assertEquals("5678", UserData.getUserPin());

        // With a PIN set, the same view turns the PIN off, and the current PIN is asked for before
        // it is cleared.
        phone.click(R.id.turnOnPinTextView);
        phone.waitForActivity(EnterPinActivity.class);
        pin("5678");
        phone.waitForActivity(OptionPinCodeActivity.class).waitForText(phone.app.getString(R.string.title_turn_on_pin));
        assertEquals("", UserData.getUserPin());
    }

    @Test
    public void locksAfterMoreThanTenSecondsAway() throws Exception {
        start();
        // Stored straight into UserData instead of through the screens, so there is a PIN for the
        // lock screen to ask for.
        UserData.storeUserPin("1234");
        // Eight seconds stays under the limit and MainActivity stays in front; eleven goes over it
        // and the lock screen comes up.
        phone.away(8);
        assertTrue(phone.activity() instanceof MainActivity);
        phone.away(11);
        phone.waitForActivity(EnterPinActivity.class);
        // A wrong PIN must leave the lock screen in front, checked only after a pause of 1500.
        pin("1111").pause(1500);
        assertTrue(phone.activity() instanceof EnterPinActivity);
        pin("1234");
        phone.waitForActivity(MainActivity.class).waitForText(phone.app.getString(R.string.label_my_files));
    }

    @Test
    public void threeWrongPinsLogOut() throws Exception {
        start();
        UserData.storeUserPin("1234");
        phone.away(11);
        phone.waitForActivity(EnterPinActivity.class);
        // Two wrong entries keep the lock screen; the third, 3333, sends the user to the login
        // screen.
        pin("1111").pause(1500);
        pin("2222").pause(1500);
        pin("3333");
        phone.waitForActivity(LoginActivity.class).waitForText(phone.app.getString(R.string.btn_login));
        assertEquals("", UserData.getUserToken());
        assertEquals("", UserData.getUserPin()); // so the login screen is not locked
    }

    @Test
    public void unlocksWithTheFingerprintWhereThePhoneHasOne() throws Exception {
        // The fingerprint manager's shadow reports hardware and one enrolled fingerprint before
        // start, so the options screen offers the fingerprint switch.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        start();
        // Granted before the options open, since the fingerprint row is shown there.
        shadowOf(phone.app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        pinOptions().waitForActivity(OptionPinCodeActivity.class).click(R.id.turnOnPinTextView);
        pin("1234");
        pin("1234").waitForText(phone.app.getString(R.string.label_use_fingerprint));
        phone.click(R.id.useTouchIdSwitch);
        assertTrue(LocalSettings.isUseFingerPrint());

        phone.back().click(R.id.layoutPinCode);
        phone.waitForActivity(EnterPinActivity.class);
        assertTrue(phone.view(R.id.fingerPrintImageView).isShown());
        // A successful scan takes the place of the digits: the options open without any PIN typed.
        sensor.authenticationSucceeds();
        phone.waitForActivity(OptionPinCodeActivity.class);
    }
}
