package com.renravo;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.text.SimpleDateFormat;

/**
 * Class for managing utility functions 
 */
public final class Constants {
	// Google project id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    public static final String TAG2 = "VISAJINI";

    static Context mContext;
    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.example.user.visajini.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";
    
    /**
    * Notifies UI to display a message.
    * <p>
    * This method is defined in the common helper because it's used both by
    * the UI and the background service.
    *
    * @param context application's context.
    * @param message message to be displayed.
    */
   public static void displayMessage(Context context, String message) {
       // Receivers registered for DISPLAY_MESSAGE_ACTION read the text from EXTRA_MESSAGE.
       Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
       intent.putExtra(EXTRA_MESSAGE, message);
       context.sendBroadcast(intent);
   }
   
   /**
    * Stores the context in a static field. getDeviceId needs an instance built first, or mContext
    * is null.
    */
   public Constants(Context context)
   {
	   this.mContext = context;
   }

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * 86,400,000 ms, which still fits in an int.
     */
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

   	
   	/**
   	 * Accepts epoch seconds or milliseconds and returns a relative label, or null for a future or
   	 * non-positive time. Buckets are: under 1 minute, under 2 minutes, whole minutes up to 50, "an
   	 * hour ago" up to 90 minutes, whole hours below 24, then formatted dates.
   	 */
   	public static String getTimeAgo(long time) {
    	System.out.println("Today is " + time);

       // Values below 10^12 are read as seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms.
       if (time < 1000000000000L) {
           // if timestamp given in seconds, convert to millis
           time *= 1000;
       }

       long now = System.currentTimeMillis();
       if (time > now || time <= 0) {
           return null;
       }

       final long diff = now - time;
       if (diff < MINUTE_MILLIS) {
           return "just now";
       } else if (diff < 2 * MINUTE_MILLIS) {
           return "a minute ago";
       } else if (diff < 50 * MINUTE_MILLIS) {
           // Integer division truncates, so 125 seconds gives "2 minutes ago".
           return diff / MINUTE_MILLIS + " minutes ago";
       } else if (diff < 90 * MINUTE_MILLIS) {
           return "an hour ago";
       } else if (diff < DAY_MILLIS) {
           return diff / HOUR_MILLIS + " hours ago";
       } else if (diff < 48 * HOUR_MILLIS) {
           // Output follows the device's default locale and time zone.
           SimpleDateFormat format = new SimpleDateFormat("'Yesterday at' hh:mm aaa");

           return format.format(time);
       } else if(diff >48 * HOUR_MILLIS && diff / DAY_MILLIS <= 7)
       {
           SimpleDateFormat format = new SimpleDateFormat("EEEE 'at' hh:mm aaa");

           return format.format(time);
       } else if(diff / DAY_MILLIS > 7) {
           SimpleDateFormat format = new SimpleDateFormat("MMMM dd 'at' hh:mm aaa");

           return format.format(time);
       }

       else {
           return diff / DAY_MILLIS + " days ago";
       }
   }

    public static String getDeviceId()
    {
        // Get the deviceid
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
