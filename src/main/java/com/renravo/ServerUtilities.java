package com.renravo;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

import static com.renravo.Constants.TAG2;

/**
 * Helper class used to track the device's registration state.
 */
public final class ServerUtilities {

  private static final int MAX_ATTEMPTS = 5;
  private static final int BACKOFF_MILLI_SECONDS = 2000;
  private static final Random random = new Random();

  /**
   * Marks this device as registered, retrying with an exponential backoff.
   */
  static boolean register(final Context context, final String regId) {
    Log.i(TAG2, "registering device (regId = " + regId + ")");

    // The first wait is 2000–2999 ms and doubles each round, for example 2500, 5000, 10000 and
    // 20000 ms.
    long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
    for (int i = 1; i <= MAX_ATTEMPTS; i++) {
      Log.d(TAG2, "Attempt #" + i + " to register");

      GCMRegistrar.setRegisteredOnServer(context, true);
      if (GCMRegistrar.isRegisteredOnServer(context)) {
        return true;
      }
      // The last attempt skips the sleep, so five attempts sleep four times.
      if (i == MAX_ATTEMPTS) {
        break;
      }
      try {
        Thread.sleep(backoff);
      } catch (InterruptedException e1) {
        // Activity finished before we complete - exit.
        Thread.currentThread().interrupt();
        // Restoring the interrupt flag lets callers still see the interruption after this returns
        // false.
        return false;
      }
      // increase backoff exponentially
      backoff *= 2;
    }
    String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
    Constants.displayMessage(context, message);
      return false;
  }

  /**
   * Marks this device as unregistered and notifies the UI.
   */
  static void unregister(final Context context, final String regId,int user_id,String token,int site_id) {

    // Clears the registered flag before the UI is told, and the message is broadcast twice.
    GCMRegistrar.setRegisteredOnServer(context, false);
    String message = context.getString(R.string.server_unregistered);
    Constants.displayMessage(context, message);
    Constants.displayMessage(context, message);
  }

}
