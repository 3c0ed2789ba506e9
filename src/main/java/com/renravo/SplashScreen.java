/*
 * Shows a splash layout for five seconds, then opens the passcode screen when a user id token is
 * stored, or LoginActivity otherwise, finishing itself either way. Before that it builds and
 * prints a sample JSON body. When an expiry date is stored, it also parses that date and prints it
 * next to the current local time. Neither printed result affects where navigation goes.
 */
package com.renravo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
    SessionClass sessionClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_splash_screen);
        sessionClass=new SessionClass(getApplicationContext());
        TimeZone tz = TimeZone.getDefault();
        // The stored expiry value must match this pattern, with seven fraction digits and a zone
        // offset. Otherwise parse throws ParseException, which is only printed.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        dateFormat.setTimeZone(tz);
        df.setTimeZone(tz);
        try {
            JSONObject object=new JSONObject();
            JSONObject vehicle=new JSONObject();
            object.put("last_lat","24.5350356");
            object.put("last_lng","46.7006809");
            vehicle.put("make","Honda");
            vehicle.put("model","Accord");
            vehicle.put("year","2015");
            vehicle.put("plate_number","xxa1234");
            // The two objects are spliced into one string through their toString output, then
            // parsed back into js, which is only printed.
            String objectValue = "{\"service_provider_account\":"+object+",\"vehicle\":"+vehicle+"}";
            JSONObject js = new JSONObject(objectValue);

            System.out.println("ObjectValue-->"+objectValue+"--->"+js);

        }catch (JSONException e)
        {

        }
        Calendar calendar = Calendar.getInstance();
        Date currentLocalTime = calendar.getTime();
        if(sessionClass.getExpirydate()!=null)
        {
            try {
                Date date1 = df.parse(sessionClass.getExpirydate());
                String localTime = dateFormat.format(currentLocalTime);
                String localTime1 = dateFormat.format(date1);
                System.out.println("enable-->"+localTime+ "error"+localTime1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        getActionBar().hide();

        // The wait runs on its own thread so the splash layout can show meanwhile. Any exception,
        // including an interrupted sleep, is swallowed, and the screen then stays without
        // navigating.
        Thread background = new Thread() {
            public void run() {

                try {
                    // Thread will sleep for 5 seconds
                    sleep(5 * 1000);
                    // A stored KEY_TOKEN marks a prior login here; IS_LOGIN is not consulted.
                    if(sessionClass.getKeyToken()!=null) {
                        Intent i = new Intent(getBaseContext(), ForgotPassword.class);
                        startActivity(i);
                        finish();
                    }else
                    {
                        Intent i = new Intent(getBaseContext(), LoginActivity.class);
                        startActivity(i);
                        finish();
                    }

                } catch (Exception e) {

                }
            }
        };

        // start thread
        background.start();
    }
}
