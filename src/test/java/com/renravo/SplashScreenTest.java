package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private static String afterSplash() throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Thread.sleep(5500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutTokenOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), afterSplash());
    }

    @Test
    public void withTokenOpensPasscodeScreen() throws Exception {
        AppDriver.session().createLoginSession(AppDriver.expiry(60), "token-1", "salt-1", "Basic eDp5", "cashier");
        assertEquals(ForgotPassword.class.getName(), afterSplash());
    }
}
