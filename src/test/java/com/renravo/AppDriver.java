/*
 * Helpers the tests share for driving screens under Robolectric. Sessions are built straight in
 * SessionClass or through the real login. waitFor is how tests let asynchronous work finish: it
 * pumps the main looper until a condition holds. next, login and scanner chain screens by taking
 * the intent each one started and building that activity, and shown and find search every window's
 * view tree for a text.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Drives the app's screens as a user does: opens the activity that the last one started, types,
 * and runs the main looper while the coupon server answers.
 */
final class AppDriver {

    private AppDriver() {
    }

    /** An expiry as the coupon server writes it, minutes from now (negative: past). */
    static String expiry(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ")
                .format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    static SessionClass session() {
        return new SessionClass(RuntimeEnvironment.getApplication());
    }

    /** A session as a login leaves it, without the server. */
    static void loggedIn() {
        // An hour of validity, so tests built on it don't trigger token renewal.
        session().createLoginSession(expiry(60), "token-1", "salt-1", "Basic eDp5", "cashier");
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any looping, so an already-true one returns at once.
        // Each pass runs due main-looper work, where HTTP callbacks land, then sleeps 20 ms for
        // background threads, and fails after 20 seconds.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that `from` started, checked to be of the given type and opened. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // peek leaves the intent in place; the following get consumes it, so a later next on the
        // same activity sees the one after.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the started intent and
        // its extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(EditText field, String text) {
        // One character per append, so text watchers fire per keystroke as the passcode dots
        // expect.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /** What a device has and Robolectric lacks until told: an ANDROID_ID, a back and a front camera. */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals the id: 0 is the back camera, 1 the front.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Logs in through LoginActivity. */
    static ForgotPassword login(String user, String password) {
        device();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.username.setText(user);
        login.password.setText(password);
        login.findViewById(R.id.login).performClick();
        return next(login, ForgotPassword.class);
    }

    /** Logs in, creates a passcode and opens the scanner. */
    static CouponScan scanner() {
        // With no passcode stored, the first four digits typed become it.
        ForgotPassword passcode = login("cashier", "kiosk2026");
        type((EditText) passcode.findViewById(R.id.enterpin), "2468");
        return next(passcode, CouponScan.class);
    }

    /** The text view showing this text in any window (activity or popup), or null. */
    static TextView shown(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // Depth-first in child order; the first exact text match wins, with contentEquals
        // comparing the characters of any CharSequence.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
