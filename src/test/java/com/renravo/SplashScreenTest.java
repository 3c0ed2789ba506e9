/*
 * Robolectric tests of where the splash screen navigates: to LoginActivity with no prior setup,
 * and to ForgotPassword once AppDriver.loggedIn() has run first.
 */
package com.renravo;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private static SplashScreen splash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Nothing may start during setup, so any activity checked afterwards was launched later.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        return splash;
    }

    @Test
    public void withoutTokenOpensLogin() {
        AppDriver.next(splash(), LoginActivity.class);
    }

    @Test
    public void withTokenOpensPasscodeScreen() {
        AppDriver.loggedIn();
        AppDriver.next(splash(), ForgotPassword.class);
    }
}
