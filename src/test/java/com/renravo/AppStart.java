/*
 * Walks the app from its launch intent the way a user would and prints what each screen shows.
 * show builds an activity from an intent and dumps its visible texts. start follows the chain of
 * started activities, taking each screen's intent from the screen before, until one starts
 * nothing. On the login screen it can fill and submit the form from system properties and report
 * any toast.
 */
package com.renravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's start command runs it. Starts the launcher activity that the manifest
 * names under Robolectric, lets the splash run and prints each screen that comes up with the texts
 * it shows. With -Dlogin.user and -Dlogin.password (a user of stubs/coupon-server/users.txt) it
 * logs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws ClassNotFoundException {
        AppDriver.device();
        Activity splash = show(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renravo"));
        // The splash starts its successor asynchronously, so the walk waits for it before the loop
        // reads the first intent.
        AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity screen = splash;
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            screen = show(next);
            if (screen instanceof LoginActivity && System.getProperty("login.user") != null) {
                LoginActivity login = (LoginActivity) screen;
                login.username.setText(System.getProperty("login.user"));
                login.password.setText(System.getProperty("login.password", ""));
                System.out.println("   [login pressed as " + System.getProperty("login.user") + "]");
                login.findViewById(R.id.login).performClick();
                // Either outcome ends the wait: an opened screen continues the loop, while a toast
                // means nothing started and the loop ends after printing it.
                AppDriver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                        || ShadowToast.getLatestToast() != null);
                if (ShadowToast.getLatestToast() != null) {
                    System.out.println("   message: " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name from the intent; a component that isn't an Activity throws
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, or [] when it has none.
            System.out.println("   " + (text.getText().length() > 0 ? text.getText() : "[" + (text.getHint() != null ? text.getHint() : "") + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
