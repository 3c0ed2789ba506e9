/*
 * Declares the application class; it adds nothing to Android's Application.
 */
package com.renravo;

import android.app.Application;

public class AppControler extends Application {
}
