/*
 * Checks the login form locally, then asks the coupon server for an auth token with one GET. A
 * click trims the username and refuses empty input with a toast; otherwise it builds the Basic
 * header and calls GetAuthToken. That method stamps the shared client with signing headers and
 * shows a blocking progress dialog while the request runs. A reply carrying AuthToken stores the
 * session and moves on; any other reply or failure leaves the user here with a toast.
 */
package com.renravo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. The username and password travel as a Basic Authorization header to
 * GetAuthToken, signed as CouponScan.RenewToken signs it; a token starts the session and opens
 * the passcode screen.
 */
public class LoginActivity extends Activity {
    /**
     * Created once in onCreate and reused, so each GetAuthToken call sets its headers again on the
     * same client.
     */
    AsyncHttpClient client;
    SessionClass sessionClass;
    EditText username, password;
    /**
     * Assigned in onStart of each request and dismissed in onFinish, which the library calls after
     * onSuccess or onFailure.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getActionBar().hide();
        client = new AsyncHttpClient();
        sessionClass = new SessionClass(getApplicationContext());
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is trimmed; a password of spaces passes the check and is sent
                // as typed.
                String name = username.getText().toString().trim();
                String pass = password.getText().toString();
                if (name.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "দয়া করে ইউজারনেম ও পাসওয়ার্ড প্রবেশ করুন", Toast.LENGTH_LONG).show();
                } else {
                    // For cashier and kiosk2026 the header becomes Basic Y2FzaGllcjpraW9zazIwMjY=,
                    // the value LoginActivityTest expects to find stored as the authkey.
                    String key = name + ":" + pass;
                    GetAuthToken("Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP), name);
                }
            }
        });
    }

    public void GetAuthToken(final String authkey, final String name) {
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        // The same timestamp string goes into both the signature and the X-Liquid-Timestamp
        // header, and the nonce likewise, so both must come from this one call.
        String nowAsISO = df.format(new Date());
        String newString = CouponScan.getRandomString(36);
        // The signature is the upper-cased result of encryptPassword over the fixed prefix, the
        // timestamp and the 36-character nonce, joined in that order.
        String signature = CouponScan.encryptPassword("YOUR_APP_SECRET" + nowAsISO + newString).toUpperCase();

        client.addHeader("Authorization", authkey);
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());
        client.addHeader("X-Liquid-Nonce", newString);
        // Requests get a 50-second timeout.
        client.setTimeout(50000);

        client.get(getApplicationContext(), "https://proxy.coupons.example:5010/json/reply/GetAuthToken", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog = new ProgressDialog(LoginActivity.this);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {
                    JSONObject response = new JSONObject(content);
                    // Only the AuthToken key decides success; Expiration and Salt are then read as
                    // required, and a missing one throws JSONException.
                    if (response.has("AuthToken")) {
                        sessionClass.createLoginSession(response.getString("Expiration"),
                                response.getString("AuthToken"),
                                response.getString("Salt"),
                                authkey,
                                name);
                        // finish removes the login screen, so Back from the passcode screen does
                        // not return here.
                        startActivity(new Intent(LoginActivity.this, ForgotPassword.class));
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, "ইউজারনেম বা পাসওয়ার্ড ভুল হয়েছে", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse only logs the trace: no toast, no session, and
                    // the user stays on this screen.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e, content);
                Toast.makeText(LoginActivity.this, "সার্ভারে সংযোগ দেওয়া সম্ভব হচ্ছে না", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success or failure, closing the dialog in both cases.
                progressDialog.dismiss();
            }
        });
    }
}
