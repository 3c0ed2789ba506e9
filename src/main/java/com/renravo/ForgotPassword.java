/*
 * Shows a four-digit passcode screen. If no passcode is stored yet, the first four characters
 * entered become the passcode; otherwise they are compared with the stored one. A TextWatcher
 * fills one dot image per character typed. At the fourth character it either saves the code or
 * checks it, opening CouponScan on success and showing a toast on mismatch. A key listener empties
 * dots as the length drops, and two tappable views end the session through
 * SessionClass.logoutUser.
 */
package com.renravo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;

public class ForgotPassword extends Activity {
    int passlen=0;
    private Class<?> mClss;
    AsyncHttpClient client;
    SessionClass sessionClass;
    ImageView userlogout;
    private static final int ZXING_CAMERA_PERMISSION = 1;
    int CAMERA = 2;

   TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_forgot_password);
        getActionBar().hide();
        client = new AsyncHttpClient();
        sessionClass = new SessionClass(ForgotPassword.this);
        textView=findViewById(R.id.text);
        TextView button=findViewById(R.id.button_text);
        // The label is wrapped in a SpannableString so that one UnderlineSpan, covering index 0 to
        // the full length, underlines the whole text.
        SpannableString content = new SpannableString("পাসকোড ভুলে গেছেন?");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        button.setText(content);
        userlogout=findViewById(R.id.userlogout);
        // Both this label and the userlogout image call logoutUser. That call removes the session
        // keys and the stored passcode, then starts LoginActivity.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sessionClass.logoutUser();
            }
        });
        userlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sessionClass.logoutUser();
            }
        });
        // Chooses one of two prompt texts by whether a passcode is stored. The same null check
        // later decides whether the typed code is saved or compared.
        String sq = sessionClass.getPasscode();
        if(sq == null)
        {
            textView.setText("\u09a6\u09af\u09bc\u09be \u0995\u09b0\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u09ac\u09cd\u09af\u0995\u09cd\u09a4\u09bf\u0997\u09a4 4-\u09a1\u09bf\u099c\u09bf\u099f\u09c7\u09b0 \u0995\u09cb\u09a1 \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09c1\u09a8");
        }else
        {
            textView.setText("আপনার ব্যক্তিগত 4-সংখ্যার কোড টাইপ করুন");
        }
        final EditText enterpin=findViewById(R.id.enterpin);
        final ImageView dotone=findViewById(R.id.dotone);
        final ImageView dottwo=findViewById(R.id.dottwo);
        final ImageView dotthree=findViewById(R.id.dotthree);
        final ImageView dotfour=findViewById(R.id.dotfour);
        enterpin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each check fills exactly one dot, so typing 1, 2, 3 and then 4 characters fills
                // dots one to four in turn. Trimming means surrounding spaces do not count toward
                // the length.
                if(enterpin.getText().toString().trim().length()==1) {

                    dotone.setBackgroundResource(R.mipmap.filldot);
                }
                if(enterpin.getText().toString().trim().length()==2) {

                    dottwo.setBackgroundResource(R.mipmap.filldot);
                }
                if(enterpin.getText().toString().trim().length()==3) {

                    dotthree.setBackgroundResource(R.mipmap.filldot);
                }
                if(enterpin.getText().toString().trim().length()==4) {

                    dotfour.setBackgroundResource(R.mipmap.filldot);
                }
                // At length four the code is acted on. With no stored passcode, CouponScan is
                // opened and the trimmed input is stored, so the next visit takes the compare
                // branch.
                if(enterpin.getText().toString().trim().length()==4) {
                    String sq = sessionClass.getPasscode();
                    if(sq == null)
                    {
                        launchActivity();
                        sessionClass.createPasscode(enterpin.getText().toString().trim());
                    }else {
                        // Compares the stored passcode with the untrimmed input, ignoring case. A
                        // mismatch only shows a toast; the field and dots keep their state.
                        if (sessionClass.getPasscode().equalsIgnoreCase(enterpin.getText().toString())) {

                            launchActivity();
                        } else {
                            Toast.makeText(ForgotPassword.this, "পাসকোডটি ভুল হয়েছে", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }
        });

        // On key release, the current length decides which dot to empty. After deleting back to 3
        // characters the fourth dot is cleared, and at 0 the first one is. Returning false lets
        // the EditText still handle the key itself.
        enterpin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(keyEvent.getAction()==KeyEvent.ACTION_UP)
                {
                    passlen= enterpin.getText().length();
                    if(passlen==0)
                    {
                        dotone.setBackgroundResource(R.mipmap.dot);
                    }
                    else if (passlen==1)
                    {
                        dottwo.setBackgroundResource(R.mipmap.dot);
                    }
                    else if (passlen==2)
                    {
                        dotthree.setBackgroundResource(R.mipmap.dot);
                    }
                    else if (passlen==3)
                    {
                        dotfour.setBackgroundResource(R.mipmap.dot);
                    }
                }
                return false;
            }
        });
    }
    /**
     * Starts CouponScan on top of this activity without finishing it, so Back returns here.
     */
    public void launchActivity() {
        Intent intent = new Intent(ForgotPassword.this,CouponScan.class);
        startActivity(intent);
    }
}
