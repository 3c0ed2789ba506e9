/*
 * Holds permission name strings as constants under Manifest.permission, so code can refer to them
 * by field.
 */
package com.renravo;

public final class Manifest
{
    public static final class permission
    {

        public static final String C2D_MESSAGE = "com.renravo.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";

    }
}
