package com.selrenix.valocloud;

import com.selrenix.valocloud.activity.PresentationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): starts the stand-in server, launches the app as a phone would, types
 * the given e-mail and password into the login screen and presses the login button, goes through the
 * presentation of a first run, opens the drawer, and tells what the screen shows and where it drew it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone().login(System.getProperty("email", Phone.USER), System.getProperty("password", Phone.PASSWORD));
        System.out.println("Logged in: " + phone.activity().getClass().getSimpleName() + " shows " + phone.texts());
        if (phone.activity() instanceof PresentationActivity) {
            phone.finishPresentation();
        }
        phone.pause(1000);
        phone.openDrawer();
        System.out.println("The screen (" + phone.activity().getClass().getSimpleName() + ") shows " + phone.texts());
        System.out.println("It was drawn to " + phone.shot("screen"));
    }
}
