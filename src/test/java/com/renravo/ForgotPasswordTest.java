/*
 * Exercises the passcode screen on a session made without the server. The tests cover creating a
 * passcode from the first four digits, checking a stored one, and leaving through the forgot link
 * or the logout icon. Progress is read from the dot backgrounds, by the drawable resource each was
 * created from.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Before
    public void loggedIn() {
        AppDriver.loggedIn();
    }

    private static int dot(ForgotPassword screen, int id) {
        // The resource id the background drawable came from, so filldot and dot can be told apart.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void firstFourDigitsBecomeThePasscode() {
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        EditText pin = (EditText) screen.findViewById(R.id.enterpin);
        AppDriver.type(pin, "12");
        assertEquals(R.mipmap.filldot, dot(screen, R.id.dotone));
        assertEquals(R.mipmap.filldot, dot(screen, R.id.dottwo));
        assertEquals(R.mipmap.dot, dot(screen, R.id.dotthree));
        pin.requestFocus();
        // A DEL down and up on the focused field removes the last digit, and dot two empties
        // again.
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("1", pin.getText().toString());
        assertEquals(R.mipmap.dot, dot(screen, R.id.dottwo));
        // Digits 1, 7, 3 and 9 make four, so 1739 is saved as the passcode and the scanner opens.
        AppDriver.type(pin, "739");
        assertEquals("1739", AppDriver.session().getPasscode());
        AppDriver.next(screen, CouponScan.class);
    }

    @Test
    public void storedPasscodeOpensScannerOnlyWhenRight() {
        AppDriver.session().createPasscode("4321");
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        EditText pin = (EditText) screen.findViewById(R.id.enterpin);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is captured only while the wrong code is typed and restored in finally, so a
        // thrown error can't leave it redirected.
        System.setOut(new PrintStream(log, true));
        try {
            AppDriver.type(pin, "1234");
        } finally {
            System.setOut(out);
        }
        // Checks that the stored 4321 never reaches the printed output.
        assertFalse("the stored passcode is logged", log.toString().contains("4321"));
        assertEquals("পাসকোডটি ভুল হয়েছে", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Clearing the field lets a fresh four digits be checked.
        pin.setText("");
        AppDriver.type(pin, "4321");
        AppDriver.next(screen, CouponScan.class);
    }

    @Test
    public void forgotLinkAndLogoutIconEndTheSession() {
        for (int id : new int[] {R.id.button_text, R.id.userlogout}) {
            // Called again on each pass because the previous click cleared the token and passcode.
            loggedIn();
            AppDriver.session().createPasscode("4321");
            ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
            screen.findViewById(id).performClick();
            Intent login = shadowOf(screen).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
            assertNull(AppDriver.session().getKeyToken());
            assertNull(AppDriver.session().getPasscode());
        }
    }
}
