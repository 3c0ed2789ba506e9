/*
 * Robolectric tests that check ServerUtilities by its side effects: the boolean read back from the
 * "gcm_registrar" preferences and the broadcasts captured by the shadow application. Registering
 * must set the flag without broadcasting, and unregistering must clear it and broadcast the same
 * display message twice.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest {

    @Test
    public void registerMarksTheDeviceAndReportsSuccess() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ServerUtilities.register(app, "reg-1"));
        assertTrue(app.getSharedPreferences("gcm_registrar", Context.MODE_PRIVATE)
                .getBoolean("registered_on_server", false));
        // A successful register sends no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void unregisterClearsFlagAndTellsTheScreenTwice() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is already true before unregister runs.
        app.getSharedPreferences("gcm_registrar", Context.MODE_PRIVATE).edit()
                .putBoolean("registered_on_server", true).commit();
        ServerUtilities.unregister(app, "reg-1", 7, "token-1", 3);
        // The default here is true, so this passes only if false was actually stored, not if the
        // key was removed.
        assertFalse(app.getSharedPreferences("gcm_registrar", Context.MODE_PRIVATE)
                .getBoolean("registered_on_server", true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (Intent intent : sent) {
            assertEquals(Constants.DISPLAY_MESSAGE_ACTION, intent.getAction());
            assertEquals(app.getString(R.string.server_unregistered), intent.getStringExtra(Constants.EXTRA_MESSAGE));
        }
    }
}
