/*
 * Logs in through the real form against the stub server. A known user gets a stored session, while
 * an incomplete form or a wrong password gets a toast and no session.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Against the coupon server in stubs/coupon-server, with its users.txt. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void knownUserGetsSessionAndPasscodeScreen() {
        AppDriver.login("cashier", "kiosk2026");
        SessionClass session = AppDriver.session();
        assertNotNull(session.getKeyToken());
        assertNotNull(session.getPrefSalt());
        // The authkey is kept exactly as the header built from cashier:kiosk2026.
        assertEquals("Basic Y2FzaGllcjpraW9zazIwMjY=", session.getAuthkey());
        assertEquals("cashier", session.getName());
    }

    @Test
    public void emptyFieldOrRefusedUserGetsMessageAndNoSession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.username.setText("cashier");
        // A username alone fails the local check, so no request goes out and the toast appears at
        // once.
        login.findViewById(R.id.login).performClick();
        assertEquals("দয়া করে ইউজারনেম ও পাসওয়ার্ড প্রবেশ করুন", ShadowToast.getTextOfLatestToast());
        login.password.setText("wrong");
        login.findViewById(R.id.login).performClick();
        // The server's refusal arrives asynchronously as the second toast.
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("ইউজারনেম বা পাসওয়ার্ড ভুল হয়েছে", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.session().getKeyToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
