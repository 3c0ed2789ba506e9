/*
 * Scans coupon barcodes through a ZXing scanner view, or takes codes typed into a popup, and
 * reserves each code with a remote coupon service. Reserved codes collect in a list that the user
 * can then validate or cancel as one batch. Every request carries a timestamp header, an
 * upper-case hex SHA-1 signature built from that timestamp, request fields and a secret, and the
 * session token. Before a reserve from the scanner or a validate, an expired session triggers
 * RenewToken, which either stores a new token and replays the request or calls DeleteToken, which
 * logs out. A 15-second delayed check opens a camera error popup when the scanner view is not
 * focusable, and each popup that stops the preview resumes it when it closes.
 */
package com.renravo;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renravo.Adapter.PlueListAdapter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scanner view calls handleResult for each decoded barcode once setResultHandler(this) has run
 * in onResume; onCameraSelected restarts the camera with the picked id.
 */
public class CouponScan extends FragmentActivity implements ZXingScannerView.ResultHandler,
        CameraSelectorDialogFragment.CameraSelectorDialogListener {
    /**
     * Last ReservationId read from a reserve reply; it is inserted into reservation_id at the row
     * index computed for that reply.
     */
    String reservationid;
    private ZXingScannerView mScannerView;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so both sides must use
     * these same constants.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
    private static final String CAMERA_ID = "CAMERA_ID";
    static Camera cam = null;
    /**
     * StartCameraCheck reads showEnterPin, showPopup and MessagePopup to decide whether the camera
     * popup may open; each is null until its popup is first built and then keeps the latest
     * instance.
     */
    PopupWindow showPopup, showEnterPin, CameraPopup, MessagePopup;
    ImageView backimage, user_outlog, cancelCam, confirm_can, mapinfo, doctd, out_log, cancel, cross, right;
    LinearLayout scan_record, feedback_btn, scanenter, enterPin, listopen, feedbackbtn, btn_left;
    EditText enteragain;
    ListView listView;
    PlueListAdapter listAdapter;
    LinearLayout btnleft;
    RelativeLayout iconheader;
    ProgressDialog progressDialog;
    /**
     * Rows of the list popup: a SectionItem for the first reservation of a code and an EntryItem
     * for each later one, each labelled with its PLU, persisted through SessionClass.saveArray.
     */
    List<Item> strings;
    /**
     * Static, so one list is shared across instances; onCreate replaces it with a new empty list.
     * It holds the unique code of each row in strings at the same index.
     */
    public static List<String> uniqueList;
    /**
     * Reservation ids sent by ValidateData and CancelData; when it is empty at confirm time,
     * ConfirmCoupon refills it from PlueListAdapter.getReservationId().
     */
    List<String> reservation_id;
    /**
     * Shared by every request in this activity; each method adds its headers just before its own
     * call, and showPopup swaps in a new client.
     */
    AsyncHttpClient client;
    ImageView recordsetting, scansetting, louser_out;
    /**
     * The handler and runnable of the pending camera check; StartCameraCheck replaces both, and
     * every popup opener removes the runnable first.
     */
    Handler mHandler;
    Runnable runnable;
    SessionClass sessionClass;
    /**
     * Seconds since the epoch from getTimeStamp, sent as TransRef and included in the reserve
     * signature.
     */
    long trasfer;
    String uniCode;
    String plu;
    String device_id;
    String modelsource;
    /**
     * Body of the latest POST, rebuilt by PostNewData, ValidateData and CancelData. If building it
     * throws, the previous body stays in place.
     */
    StringEntity entity = null;
    /**
     * Upper-case hex signature and its source string from the latest signed request; each request
     * overwrites both.
     */
    String signature;
    String source;
    /**
     * Milliseconds since the epoch, truncated to whole seconds, as returned by getExpriedate and
     * getCurrentDate.
     */
    long expriedate = 0, currentdate = 0;
    TextView messages;

    private boolean mFlash;
    private boolean mAutoFocus;
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Camera id handed to startCamera; it is -1 until onCameraSelected stores a chosen id.
     */
    private int mCameraId = -1;
    /**
     * 1 while a reserve request is in flight; the manual entry button only posts when it is 0.
     */
    int flag = 0;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getActionBar().hide();
        client = new AsyncHttpClient();

        // A restored state brings back flash, autofocus, formats and camera id. A fresh start uses
        // flash off, autofocus on, all formats and id -1.
        if (state != null) {
            mFlash = state.getBoolean(FLASH_STATE, false);
            mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = state.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = state.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }
        sessionClass = new SessionClass(getApplicationContext());
        String da = sessionClass.getExpirydate().toString().replace("T", " ");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            sdf.parse(da);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Caches the session expiry as milliseconds since the epoch.
        expriedate = getExpriedate();

        setContentView(R.layout.activity_simple_scanner);
        System.out.println("expriedate-->" + getExpriedate() + "-->" + getCurrentDate() + sessionClass.getExpirydate());
        reservation_id = new ArrayList<>();
        // uniqueList is static, so this empties it for the new activity; strings is created empty
        // below.
        uniqueList = new ArrayList<String>();


        scansetting = findViewById(R.id.scansetting);
        feedback_btn = findViewById(R.id.feedback_btn);
        btnleft = findViewById(R.id.btnleft);
        user_outlog = findViewById(R.id.user_outlog);

        strings = new ArrayList<Item>();

        // The left button opens manual code entry and feedback_btn opens the list of reserved
        // codes; both popups cancel the pending camera check first.
        btnleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnterPin();

            }
        });

        feedback_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        scansetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inside = new Intent(getApplicationContext(), WebViews.class);
                startActivity(inside);
            }
        });

        user_outlog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionClass.logoutUser();
            }
        });

        ViewGroup contentFrame = findViewById(R.id.content_frame);
        // setupFormats runs after the view exists so it can push the chosen formats into it; with
        // a null view it would only fill mSelectedIndices.
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setupFormats();
        contentFrame.addView(mScannerView);
        // Schedules the first 15-second camera check for this screen.
        StartCameraCheck();

        // Builds a flash toggle overlay: a horizontal strip with the flash icon and an on/off
        // label, 50 px from the top and left of the content frame. It is added after the scanner
        // view so it draws on top of it.
        LinearLayout layout = new LinearLayout(this);
        // setup layout parameters
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(15, 8, 15, 8);
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        parms.leftMargin = 50;
        parms.topMargin = 50;
        layout.setLayoutParams(parms);
        layout.setBackgroundResource(R.drawable.backblack);
        contentFrame.addView(layout);

        final ImageView imageView = new ImageView(this);
        final TextView textView = new TextView(this);

        layout.addView(imageView);
        layout.addView(textView);

        imageView.setAdjustViewBounds(true);
        // Layout params exist only once the views have been added to the strip, which is why the
        // sizes are set after addView.
        imageView.getLayoutParams().height = 50;
        imageView.getLayoutParams().width = 50;

        textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        textView.setText("off");

        imageView.setImageResource(R.drawable.flash);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips mFlash, updates the label and applies the flash at once; onResume
                // and onCameraSelected reapply the same value after a camera restart.
                mFlash = !mFlash;
                if (mFlash) {
                    textView.setText("On");
                } else {
                    textView.setText("Off");
                }
                mScannerView.setFlash(mFlash);
            }
        });

        // An expired token at start renews with an empty type, so a successful renewal only
        // refreshes the session and replays neither a reserve nor a validate.
        if (getCurrentDate() > getExpriedate()) {
            RenewToken(sessionClass.getAuthkey(), "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register ourselves as a handler for scan results.
        mScannerView.setResultHandler(this);
        // Start camera on resume
        mScannerView.startCamera(mCameraId);
        // Flash and autofocus are set after startCamera so they apply to the camera just started;
        // onPause stops the camera, so this runs on every return to the screen.
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);

    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // These four values are what onCreate reads back; onCreate always calls setupFormats, so
        // mSelectedIndices is filled by the time this runs.
        state.putBoolean(FLASH_STATE, mFlash);
        state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        state.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        state.putInt(CAMERA_ID, mCameraId);
    }


    @Override
    public void handleResult(Result rawResult) {

        // A result arrived, so the pending camera check is dropped; StartCameraCheck below then
        // schedules a new one on a new handler.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
            mHandler.removeCallbacksAndMessages(CouponScan.class);
        }
        StartCameraCheck();
        // Only logged; the branch below compares the two values directly.
        long remaingtotaltime = getExpriedate() - getCurrentDate();
        System.out.println("remaingtotaltime" + remaingtotaltime);
        // uniCode must be set before the expiry branch, because RenewToken with type "0" replays
        // PostNewData(uniCode) after the new token is stored.
        uniCode = rawResult.getText();
        if (getCurrentDate() > getExpriedate()) {
            RenewToken(sessionClass.getAuthkey(), "0");
        } else if (rawResult.getText().toString() != null) {

            // After a result the scanner view delivers no further results until
            // resumeCameraPreview is called, which the popups do when they close.
            PostNewData(rawResult.getText().toString());

        } else {
            Toast.makeText(this, " পন ভকাড বেধ নয", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Dismisses the DialogFragment registered under the given tag; nothing happens when no
     * fragment has that tag.
     */
    public void closeDialog(String dialogName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment fragment = (DialogFragment) fragmentManager.
                findFragmentByTag(dialogName);
        if (fragment != null) {
            fragment.dismiss();
        }
    }


    @Override
    public void onCameraSelected(int cameraId) {
        // Same sequence as onResume: start the chosen camera, then reapply flash and autofocus to
        // it.
        mCameraId = cameraId;
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    /**
     * The KITKAT target covers setAccessibilityLiveRegion, which View has from API 19.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // No saved selection means every format: indices 0 to n-1 for the n entries of
        // ALL_FORMATS, so with 3 formats the list becomes [0, 1, 2].
        if (mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        // Each stored index maps back to a BarcodeFormat in ALL_FORMATS, so restored indices must
        // still lie within that list.
        for (int index : mSelectedIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        // The null check lets this run before the view exists; the indices are still filled and
        // later saved.
        if (mScannerView != null) {
            mScannerView.setFormats(formats);
            mScannerView.setAccessibilityLiveRegion(1024);
        }
    }

    /**
     * The camera is released on every pause. The on-screen list and its codes are emptied and that
     * empty list is saved, and the pending camera check is dropped so it cannot fire while the
     * activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();

        if (strings.size() > 0) {
            uniqueList.clear();
            strings.clear();
            sessionClass.saveArray(strings, "1");
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
            mHandler.removeCallbacksAndMessages(CouponScan.class);
        }
    }

    // Shows the camera error popup if the scanner view is still not focusable after 15 seconds
    public void StartCameraCheck() {

        // The Handler is created on the calling thread, so the runnable runs on that thread's
        // looper even though it is posted from the background thread below.
        mHandler = new Handler();

        // The thread only builds the runnable and posts it; any exception there is swallowed,
        // leaving no check scheduled.
        Thread background = new Thread() {
            public void run() {
                try {

                    runnable = new Runnable() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void run() {

                            // An unfocusable scanner view brings up the camera error popup. Only
                            // the first non-null popup of showEnterPin, showPopup and MessagePopup
                            // is tested: with showEnterPin built but closed, the camera popup
                            // opens whatever the other two show.
                            if (!mScannerView.isFocusable()) {
                                if (showEnterPin != null) {
                                    if (!showEnterPin.isShowing()) {
                                        CameraPopup();
                                    }

                                } else if (showPopup != null) {
                                    if (!showPopup.isShowing()) {
                                        CameraPopup();
                                    }

                                } else if (MessagePopup != null) {
                                    if (!MessagePopup.isShowing()) {
                                        CameraPopup();

                                    }
                                } else {
                                    CameraPopup();
                                }

                            }
                        }
                    };
                    // Delay of 15000 ms; removing the runnable before then cancels the check.
                    mHandler.postDelayed(runnable, 15000);

                } catch (Exception e) {

                }
            }
        };

        background.start();
    }


    public void PostNewData(String unicode) {

        // Seconds, not milliseconds: a clock at 1234567890123 ms gives 1234567890, sent as
        // TransRef and signed below.
        trasfer = getTimeStamp();
        device_id = getAndroidId();
        TimeZone tz = TimeZone.getDefault();
        // The same formatted time goes into the timestamp header and leads the signed source, so
        // both must come from this single format call.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());

        // One code per request: Codes holds a single object at index 0, StoreRef is the fixed
        // 654321 that also heads the signed fields, and PosRef is the device ANDROID_ID.
        JSONObject data = new JSONObject();
        try {

            JSONArray loginData = new JSONArray();
            JSONObject loginObj = new JSONObject();
            loginObj.put("UniqueCode", unicode);
            loginObj.put("CampaignCode", "");
            loginData.put(0, loginObj);
            data.put("PosRef", device_id);
            data.put("StoreRef", "654321");
            data.put("InternalPosRef", "");
            data.put("UserRef", "");
            data.put("Codes", loginData);
            data.put("TransRef", trasfer);
            data.put("OperatorRef", "");
            data.put("RetryCounter", "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            entity = new StringEntity(data.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Signature is the SHA-1 of timestamp + request fields + session salt
        modelsource = "654321" + (device_id) + String.valueOf(trasfer) + unicode + "0";


        // Worked example: device id abc, TransRef 1234567890 and code X1 give modelsource
        // 654321abc1234567890X10, the trailing 0 matching RetryCounter in the body.
        source = nowAsISO + modelsource + sessionClass.getPrefSalt();
        signature = encryptPassword(source);
        // encryptPassword returns lower-case hex and the header carries it in upper case, so 0a
        // becomes 0A.
        signature = signature.toUpperCase();


        // Headers go on the shared client rather than on this request, so they are set again
        // before each call with the current timestamp, signature and session token.
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());

        System.out.println("signature" + "https://proxy.coupons.example:5000/v3/reserve" + data);
        // Timeout of 50000 ms, as for every other request in this activity.
        client.setTimeout(50000);
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        client.post(getApplicationContext(), "https://proxy.coupons.example:5000/v3/reserve", entity, "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The check is dropped when the request starts so the camera popup does
                        // not open while the request runs; StartCameraCheck in onCreate has
                        // already set mHandler.
                        mHandler.removeCallbacks(runnable);
                        mHandler.removeCallbacksAndMessages(CouponScan.class);
                        progressDialog = new ProgressDialog(CouponScan.this);
                        progressDialog.setMessage("Please Wait...");
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(false);
                        progressDialog.show();
                        // Set before the reply arrives, so a second tap on the manual entry button
                        // is ignored until a reply or failure resets it.
                        flag = 1;

                    }

                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        System.out.println("Responce from --->" + content);
                        try {
                            // A reply without Reservations throws here and jumps to the catch,
                            // which clears flag and leaves the list untouched.
                            JSONObject response = new JSONObject(content);

                            JSONArray result = response.getJSONArray("Reservations");
                            // uniCode takes the code as the service returned it.
                            uniCode = result.getJSONObject(0).getString("UniqueCode");

                            // This clears the in-flight flag so manual entry can post again. It is
                            // cleared once Reservations has parsed, for a reply without it, or in
                            // onFailure.
                            flag = 0;
                            // A ReservationId marks an accepted code; without one the reply is a
                            // rejection handled in the else branch.
                            if (result.getJSONObject(0).has("ReservationId")) {

                                // The PLU comes from ExtParam.PLU; a missing ExtParam or PLU gives
                                // the placeholder label xxxxxxxx.
                                if (result.getJSONObject(0).has("ExtParam")) {
                                    if (result.getJSONObject(0).getJSONObject("ExtParam").has("PLU")) {
                                        plu = result.getJSONObject(0).getJSONObject("ExtParam").getString("PLU");
                                    } else {
                                        plu = "xxxxxxxx";
                                    }
                                } else {
                                    plu = "xxxxxxxx";
                                }

                                System.out.println("uniqueList --->" + uniqueList.size() + uniqueList.toString());
                                // strings, uniqueList and reservation_id are kept index for index. A
                                // code already in the list gets its new entry inserted right after
                                // the first matching position in all three. A new code gets a
                                // section header appended to the end of all three.
                                int index = uniqueList.size();
                                // Worked example with uniqueList [A, B]: a new A matches at i = 0,
                                // so its EntryItem and id go to index 1, giving [A, A, B]; another
                                // A again lands at 1, ahead of the earlier entry. A new C gets
                                // index 2 and is appended as a section. contains is
                                // case-sensitive, so a code differing only in case takes the
                                // append branch.
                                if (uniqueList.contains(result.getJSONObject(0).getString("UniqueCode"))) {
                                    for (int i = 0; i < uniqueList.size(); i++) {
                                        if (uniqueList.get(i).equalsIgnoreCase(result.getJSONObject(0).getString("UniqueCode"))) {
                                            index = i + 1;
                                            strings.add(i + 1, new EntryItem(plu));
                                            uniqueList.add(i + 1, result.getJSONObject(0).getString("UniqueCode"));
                                            break;
                                        }
                                    }
                                } else {
                                    strings.add(new SectionItem(plu));
                                    uniqueList.add(result.getJSONObject(0).getString("UniqueCode"));
                                }
                                // The rows are saved with "0" after a row is added; every call
                                // that saves the cleared list passes "1". showPopup reloads the
                                // rows from this store.
                                sessionClass.saveArray(strings, "0");
                                reservationid = result.getJSONObject(0).getString("ReservationId");

                                // The id is inserted at the same index as its row, so
                                // reservation_id stays aligned with strings for the adapter.
                                reservation_id.add(index, reservationid);
                                // After the add the list is non-empty, so each accepted code
                                // clears the entry field and opens the list popup.
                                if (reservation_id != null && reservation_id.size() > 0) {

                                    if (enteragain != null) {
                                        enteragain.setText("");
                                    }
                                    showPopup();
                                }

                            } else {
                                // A rejection clears the entry field and shows a red message with
                                // the error icon. RejectMessage texts are matched ignoring case,
                                // an expired coupon is recognised by a CouponExpires key, and any
                                // other reply gets the same message as an unrecognised
                                // RejectMessage.
                                if (enteragain != null)
                                    enteragain.setText("");

                                if (result.getJSONObject(0).has("RejectMessage")) {
                                    if (result.getJSONObject(0).getString("RejectMessage").equalsIgnoreCase("Code is depleted.")) {
                                        ShowMessage("কুপনটি পূর্বে ব্যবহার করা হয়েছে", "0");
                                    } else if (result.getJSONObject(0).getString("RejectMessage").equalsIgnoreCase("The daily validations limit is reached/exceeded.")) {
                                        ShowMessage("কুপনটির লিমিট  শেষ", "0");
                                    } else if ((result.getJSONObject(0).getString("RejectMessage").equalsIgnoreCase("দোকান বন্ধ"))) {
                                        ShowMessage("ভেপ রদসন সীমা পাে হরেরে", "0");
                                    } else {
                                        ShowMessage("কুপনের কোডটি সঠিক নয়", "0");
                                    }
                                } else if (result.getJSONObject(0).has("CouponExpires")) {
                                    ShowMessage("কুপনটির মেয়াদ শেষ হয়েছে", "0");
                                } else {
                                    ShowMessage("কুপনের কোডটি সঠিক নয়", "0");
                                }
                            }
                        } catch (JSONException e) {
                            // Parse failures also clear flag, so manual entry stays usable after a
                            // malformed reply.
                            flag = 0;
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        System.out.println("Error from --->" + content);
                        // A network or HTTP failure shows the connection message, clears flag and
                        // closes the dialog; onFinish closes it again.
                        ShowMessage("সাসার্ভারে সংযোগ দেওয়া সম্ভব হচ্ছে না", "0");
                        super.onFailure(e, content);
                        flag = 0;
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish runs after both success and failure, so the dialog closes on
                        // every path.
                        progressDialog.dismiss();

                    }
                });
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 lower-case hex characters; if the algorithm or
     * charset is unavailable it prints the error and returns an empty string.
     */
    static String encryptPassword(String password) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(password.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x on a byte prints its unsigned two-digit value: 10 gives 0a and -1 gives ff, so
            // the 20 digest bytes give 40 characters.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }


    private void showPopup() {
        // Cancels the camera check, since this full-screen popup covers the scanner until
        // scan_record closes it.
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacksAndMessages(CouponScan.class);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.content_scan_record_plu, findViewById(R.id.popupView));
        showPopup = new PopupWindow(this);
        showPopup.setContentView(popupView);
        showPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        mapinfo = popupView.findViewById(R.id.mapinfo);
        doctd = popupView.findViewById(R.id.doctd);

        showPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // Shown full screen with Gravity.FILL; focusable is set after showing, and update applies
        // that change to the open window.
        showPopup.showAtLocation(popupView, Gravity.FILL, 0, 0);
        showPopup.setFocusable(true);
        showPopup.update();

        // A new client without the headers added by earlier requests; each request adds its own
        // again.
        client = new AsyncHttpClient();
        listView = popupView.findViewById(R.id.listView);
        scan_record = popupView.findViewById(R.id.scanrecord);
        feedbackbtn = popupView.findViewById(R.id.feedback_btn);
        btn_left = popupView.findViewById(R.id.btnleft);
        louser_out = popupView.findViewById(R.id.louser_out);

        // The persisted list replaces the in-memory one only when rows exist.
        if (strings.size() > 0) {
            strings = sessionClass.loadArray();


            for (int i = 0; i < strings.size(); i++) {
            }
        }

        // The cancel and confirm icons use their active images only when there are rows; otherwise
        // the white variants are shown.
        if (strings != null && strings.size() > 0) {
            doctd.setImageResource(R.mipmap.cross);
            mapinfo.setImageResource(R.mipmap.right);
        } else {
            doctd.setImageResource(R.mipmap.white);
            mapinfo.setImageResource(R.mipmap.rightwhite);
        }

        // btn_left asks to cancel (ConfirmCoupon "1") and feedbackbtn asks to validate ("2"); with
        // no rows both taps are ignored.
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (strings != null && strings.size() > 0) {
                    ConfirmCoupon("1");
                }
            }
        });


        feedbackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (strings != null && strings.size() > 0) {
                    ConfirmCoupon("2");
                }
            }
        });


        recordsetting = popupView.findViewById(R.id.scansetting);
        scan_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to scanning closes the popup, resumes the preview and schedules a new
                // camera check.
                showPopup.dismiss();
                mScannerView.resumeCameraPreview(CouponScan.this);
                StartCameraCheck();


            }
        });

        recordsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inside = new Intent(getApplicationContext(), WebViews.class);
                startActivity(inside);
            }
        });

        louser_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionClass.logoutUser();
            }
        });

        // The adapter is built from the persisted rows plus reservation_id each time the popup
        // opens; with nothing persisted no adapter is set here and listAdapter keeps its previous
        // value.
        if (sessionClass.loadArray() != null) {
            if (sessionClass.loadArray().size() > 0) {
                strings = sessionClass.loadArray();
                listAdapter = new PlueListAdapter(this, strings, reservation_id);
                listView.setAdapter(listAdapter);

            }

        }


    }

    private void showEnterPin() {
        // Like showPopup, this drops the pending camera check because the manual entry popup
        // covers the scanner.
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacksAndMessages(CouponScan.class);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView1 = inflater.inflate(R.layout.enter_pin, findViewById(R.id.content_popup));

        showEnterPin = new PopupWindow();
        showEnterPin.setContentView(popupView1);
        showEnterPin.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        showEnterPin.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        showEnterPin.showAtLocation(popupView1, Gravity.FILL, 0, 0);
        showEnterPin.setFocusable(true);
        showEnterPin.update();

        listopen = popupView1.findViewById(R.id.listopen);
        scanenter = popupView1.findViewById(R.id.scanenter);
        enterPin = popupView1.findViewById(R.id.enterpin);
        iconheader = popupView1.findViewById(R.id.iconheader);
        backimage = popupView1.findViewById(R.id.scansetting);
        enteragain = popupView1.findViewById(R.id.enteragain);
        out_log = popupView1.findViewById(R.id.out_log);

        backimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inside = new Intent(getApplicationContext(), WebViews.class);
                startActivity(inside);
            }
        });

        listopen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnterPin.dismiss();
                showPopup();
            }
        });

        out_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionClass.logoutUser();
            }
        });

        // The header is enabled once the trimmed text exceeds 8 characters, for example at 9
        // characters. value is always true inside that branch, and nothing here disables the
        // header again when the text gets shorter.
        enteragain.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                if (enteragain.getText().toString().trim().length() > 8) {
                    boolean value = enteragain.getText().toString().length() > 8;
                    iconheader.setEnabled(value);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        enterPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input shows a toast. Otherwise the code is posted only if no reserve is in
                // flight, and the keyboard is hidden only when it is posted. Unlike handleResult,
                // no token expiry check comes before this post.
                if (!enteragain.getText().toString().isEmpty()) {

                    if (flag == 0) {

                        PostNewData(enteragain.getText().toString());

                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(enteragain.getWindowToken(), 0);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "দয়া করে কুপন কোডটি প্রবেশ করুন", Toast.LENGTH_LONG).show();
                }
            }
        });

        scanenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to scanning closes the entry popup, resumes the preview and schedules
                // a new camera check.
                showEnterPin.dismiss();
                mScannerView.resumeCameraPreview(CouponScan.this);
                StartCameraCheck();
            }
        });

    }

    /**
     * The count and the multi-id loop read the field reservation_id; the parameter is read only at
     * index 0 in the one-id case. Callers here pass the field itself, so both refer to the same
     * list.
     */
    public void ValidateData(List<String> reservationid) {


        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());


        JSONObject data = new JSONObject();
        try {
            JSONObject loginObj = new JSONObject();
            // One id sends Validations as a single object; any other count, zero included, sends
            // an array with one object per id in list order.
            if (reservation_id.size() == 1) {
                data.put("RetryCount", "0");
                loginObj.put("ReservationId", reservationid.get(0));
                loginObj.put("RebateValue", "0.000000");
                loginObj.put("TenderValue", "0");
                data.put("TotalValue", "0");
                data.put("Receipt", "");
                data.put("OptParams", "");
                data.put("Validations", loginObj);
            } else {
                JSONArray loginData = new JSONArray();
                for (int i = 0; i < reservation_id.size(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("ReservationId", reservation_id.get(i));
                    obj.put("RebateValue", "0.000000");
                    obj.put("TenderValue", "0");
                    loginData.put(i, obj);
                }
                data.put("Validations", loginData);
                data.put("RetryCount", "0");
                data.put("TotalValue", "0");
                data.put("Receipt", "");
                data.put("OptParams", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            entity = new StringEntity(data.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Worked example: one id R1 signs 0R10.00000000; ids R1 and R2 sign
        // 0R10.0000000R20.00000000, with seven zeros after each id plus a closing 0. These strings
        // differ from the 0.000000 rebate text in the body.
        if (reservation_id.size() == 1) {
            modelsource = "0" + (reservationid.get(0)) + "0.00000000";
        } else {
            String signedIds = "";
            for (int i = 0; i < reservation_id.size(); i++) {
                signedIds = signedIds + reservation_id.get(i) + "0.0000000";
            }
            modelsource = "0" + signedIds + "0";
        }


        // Timestamp, then the fields, then the session salt, hashed and upper-cased as in
        // PostNewData.
        source = nowAsISO + modelsource + sessionClass.getPrefSalt();
        signature = encryptPassword(source);
        signature = signature.toUpperCase();

        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());
        client.setTimeout(50000);
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        client.post(getApplicationContext(), "https://proxy.coupons.example:5000/v3/validate", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog = new ProgressDialog(CouponScan.this);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.show();
                // validatePending stays 1 while validation runs and is reset only when the reply
                // contains Results.
                PlueListAdapter.validatePending = 1;

            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                System.out.println("Validate Response-->" + content);
                try {
                    JSONObject response = new JSONObject(content);
                    // Only a reply with Results counts as validated: the adapter flags are reset,
                    // a green success message shows, the rows and codes are cleared and the empty
                    // list is saved. Any other JSON reply changes nothing.
                    if (response.has("Results")) {
                        PlueListAdapter.validatePending = 0;
                        PlueListAdapter.aBoolean = true;
                        ShowMessage("সফল হয়েছে", "1");
                        uniqueList.clear();
                        strings.clear();
                        sessionClass.saveArray(strings, "1");
                        // strings was just cleared, so this always picks the white icons.
                        if (strings != null && strings.size() > 0) {
                            doctd.setImageResource(R.mipmap.cross);
                            mapinfo.setImageResource(R.mipmap.right);
                        } else {
                            doctd.setImageResource(R.mipmap.white);
                            mapinfo.setImageResource(R.mipmap.rightwhite);
                        }
                        if (showPopup != null && showPopup.isShowing()) {
                            showPopup.dismiss();
                        }

                        System.out.println("strings Response-->" + strings);
                        // The adapter is notified after the rows are cleared and before
                        // reservation_id is emptied.
                        listAdapter.notifyDataSetChanged();
                        reservation_id.clear();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                System.out.println("Validate Error-->" + content);
                ShowMessage("সার্ভারে সংযোগ দেওয়া সম্ভব হচ্ছে না", "0");
                super.onFailure(e, content);
                progressDialog.dismiss();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same clearing as onPause, so no rows outlive the activity; it runs only when rows exist.
        if (strings.size() > 0) {
            uniqueList.clear();
            strings.clear();
            sessionClass.saveArray(strings, "1");
        }

    }

    /**
     * Mirrors ValidateData with a Cancellations key and no rebate or tender values. The count and
     * loop read the field reservation_id; the parameter is read only at index 0.
     */
    public void CancelData(List<String> reservationid) {

        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());

        JSONObject data = new JSONObject();

        try {
            JSONObject loginObj = new JSONObject();

            if (reservation_id.size() == 1) {
                data.put("RetryCount", "0");
                loginObj.put("ReservationId", reservationid.get(0));
                data.put("TotalValue", "0");
                data.put("Receipt", "");
                data.put("OptParams", "");
                data.put("Cancellations", loginObj);

            } else {
                JSONArray loginData = new JSONArray();
                for (int i = 0; i < reservation_id.size(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("ReservationId", reservation_id.get(i));
                    loginData.put(i, obj);
                }

                data.put("Cancellations", loginData);
                data.put("RetryCount", "0");
                data.put("TotalValue", "0");
                data.put("Receipt", "");
                data.put("OptParams", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            entity = new StringEntity(data.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Worked example: one id R1 signs 0R10; ids R1 and R2 are joined without separators into
        // 0R1R20.
        if (reservation_id.size() == 1) {
            modelsource = "0" + (reservationid.get(0)) + "0";
        } else {
            String signedIds = "";
            for (int i = 0; i < reservation_id.size(); i++) {
                signedIds = signedIds + reservation_id.get(i);
            }
            modelsource = "0" + signedIds + "0";
        }

        source = nowAsISO + modelsource + sessionClass.getPrefSalt();
        signature = encryptPassword(source);
        signature = signature.toUpperCase();

        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());
        client.setTimeout(50000);
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        client.post(getApplicationContext(), "https://proxy.coupons.example:5000/v3/validate", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog = new ProgressDialog(CouponScan.this);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.show();
                // cancelPending stays 1 while the cancellation is running.
                PlueListAdapter.cancelPending = 1;

            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                System.out.println("Cancel Response-->" + content);

                // A successful cancel is not checked against the reply body.
                PlueListAdapter.aBoolean = true;
                PlueListAdapter.cancelPending = 0;
                // Type 2 shows the text in red without the error icon.
                ShowMessage("বাতিল হয়েছে", "2");
                uniqueList.clear();
                strings.clear();
                sessionClass.saveArray(strings, "1");
                // The rows were just cleared, so the white icons are always chosen.
                if (strings != null && strings.size() > 0) {
                    doctd.setImageResource(R.mipmap.cross);
                    mapinfo.setImageResource(R.mipmap.right);
                } else {
                    doctd.setImageResource(R.mipmap.white);
                    mapinfo.setImageResource(R.mipmap.rightwhite);
                }
                if (showPopup != null && showPopup.isShowing()) {
                    showPopup.dismiss();
                }

                listAdapter.notifyDataSetChanged();
                reservation_id.clear();
            }

            @Override
            public void onFailure(Throwable e, String content) {
                System.out.println("Cancel Error-->" + content);
                ShowMessage("সার্ভারে সংযোগ দেওয়া সম্ভব হচ্ছে না", "0");
                super.onFailure(e, content);
                progressDialog.dismiss();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();

            }
        });
    }

    /**
     * Stops the preview while the camera error popup is centred on screen. Its close button
     * resumes the preview and schedules a new 15-second check, so the popup can return if the view
     * stays unfocusable.
     */
    private void CameraPopup() {
        mScannerView.stopCameraPreview();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.camera_error, findViewById(R.id.newone));
        cancelCam = popupView.findViewById(R.id.cancelCam);

        CameraPopup = new PopupWindow();
        CameraPopup.setContentView(popupView);
        CameraPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        CameraPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        CameraPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        CameraPopup.setFocusable(true);
        CameraPopup.update();


        cancelCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPopup.dismiss();
                mScannerView.resumeCameraPreview(CouponScan.this);
                StartCameraCheck();

            }
        });

    }

    private void ShowMessage(String message, String type) {
        // Stops the preview while the message shows; both the close button and the two-second
        // timer resume it.
        mScannerView.stopCameraPreview();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.codeexpired, findViewById(R.id.expire));
        cancel = popupView.findViewById(R.id.cancel);
        ImageView icon = popupView.findViewById(R.id.icon);
        messages = popupView.findViewById(R.id.messages);

        // Type 1 shows green text without the icon, type 2 red text without it, and any other type
        // red text with the icon visible.
        if (type.equalsIgnoreCase("1")) {
            messages.setTextColor(Color.parseColor("#00b33c"));
            icon.setVisibility(View.GONE);
        } else if (type.equalsIgnoreCase("2")) {
            icon.setVisibility(View.GONE);
            messages.setTextColor(Color.parseColor("#ff3333"));
        } else {
            icon.setVisibility(View.VISIBLE);
            messages.setTextColor(Color.parseColor("#ff3333"));
        }
        messages.setText(message);

        MessagePopup = new PopupWindow();
        MessagePopup.setContentView(popupView);
        MessagePopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        MessagePopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        MessagePopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        MessagePopup.update();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagePopup.dismiss();
                mScannerView.resumeCameraPreview(CouponScan.this);
            }
        });

        // Auto-close the message after two seconds
        Handler handler = new Handler();
        // The timer also closes an open camera popup. It reads MessagePopup when it fires, so if
        // another message opened within the two seconds, that newer popup is the one closed.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (CameraPopup != null && CameraPopup.isShowing()) {
                    CameraPopup.dismiss();
                }
                mScannerView.resumeCameraPreview(CouponScan.this);
                MessagePopup.dismiss();
            }
        }, 2000);


    }

    /**
     * A value of 1 builds a cancel confirmation with the cross image; any other value builds a
     * validate confirmation with the right image. The cross view serves as the confirm button in
     * both cases.
     */
    private void ConfirmCoupon(final String value) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.cancelletion, findViewById(R.id.canceld));
        confirm_can = popupView.findViewById(R.id.canc);

        final PopupWindow confirmPopup = new PopupWindow();
        cross = popupView.findViewById(R.id.cross);

        if (value.equalsIgnoreCase("1")) {
            cross.setImageResource(R.mipmap.cross);
        } else {
            cross.setImageResource(R.mipmap.right);
        }
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (value.equalsIgnoreCase("1")) {
                    // A cancel runs only when none is pending; an empty reservation_id is first
                    // refilled from the adapter's ids.
                    if (PlueListAdapter.cancelPending == 0) {
                        if (reservation_id.size() <= 0) {
                            reservation_id.clear();
                            for (int s = 0; s < PlueListAdapter.getReservationId().size(); s++) {

                                reservation_id.add(PlueListAdapter.getReservationId().get(s));
                            }
                            CancelData(reservation_id);
                        } else {
                            CancelData(reservation_id);
                        }
                    }
                } else {
                    // Validation also requires that none is pending and refills empty ids from the
                    // adapter. An expired token renews with type 1, so the validation is replayed
                    // with reservation_id after the new token is stored.
                    if (PlueListAdapter.validatePending == 0) {
                        if (reservation_id.size() <= 0) {
                            reservation_id.clear();
                            for (int s = 0; s < PlueListAdapter.getReservationId().size(); s++) {
                                reservation_id.add(PlueListAdapter.getReservationId().get(s));
                            }
                            if (getCurrentDate() > getExpriedate()) {
                                RenewToken(sessionClass.getAuthkey(), "1");
                            } else {
                                ValidateData(reservation_id);
                            }
                        } else {
                            if (getCurrentDate() > getExpriedate()) {
                                RenewToken(sessionClass.getAuthkey(), "1");
                            } else {
                                ValidateData(reservation_id);
                            }
                        }
                    }
                }
                // The confirmation closes after the tap even when a pending flag blocked the
                // request.
                confirmPopup.dismiss();
            }
        });

        confirmPopup.setContentView(popupView);
        confirmPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        confirmPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        confirmPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        confirmPopup.setFocusable(true);
        confirmPopup.update();

        confirm_can.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The other button only closes the confirmation.
                confirmPopup.dismiss();
            }
        });

    }

    /**
     * s is the stored auth key, sent as Authorization and stored again with the new session. type
     * selects the replay after a new token: 0 reposts uniCode, 1 validates reservation_id, and any
     * other value does nothing more.
     */
    public void RenewToken(final String s, final String type) {
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        // A 36-character nonce goes into both the signed source and the nonce header. The source
        // is the constant prefix, then the timestamp, then the nonce, with no session salt.
        String newString = getRandomString(36);
        source = "YOUR_APP_SECRET" + nowAsISO + newString;
        signature = encryptPassword(source);
        signature = signature.toUpperCase();

        client.addHeader("Authorization", s);
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());
        client.addHeader("X-Liquid-Nonce", newString);

        client.setTimeout(50000);

        client.get(getApplicationContext(), "https://proxy.coupons.example:5010/json/reply/GetAuthToken", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog = new ProgressDialog(CouponScan.this);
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
                    // A Challenge key, or a reply with neither key, ends the session through
                    // DeleteToken. With AuthToken the reply must also hold Expiration and Salt, or
                    // getString throws, the error is printed and no replay happens.
                    if (response.has("Challenge")) {
                        DeleteToken(sessionClass.getAuthkey());
                    } else if (response.has("AuthToken")) {
                        // The new expiry, token and salt are stored with the same auth key and the
                        // stored name; later expiry checks and signatures read these values.
                        sessionClass.createLoginSession(response.getString("Expiration"),
                                response.getString("AuthToken"),
                                response.getString("Salt"),
                                s,
                                sessionClass.getName());

                        if (type.equalsIgnoreCase("0")) {
                            // PostNewData and ValidateData read the freshly stored token and salt,
                            // so the replay must come after createLoginSession.
                            PostNewData(uniCode);
                        } else if (type.equalsIgnoreCase("1")) {
                            ValidateData(reservation_id);
                        }
                    } else {
                        DeleteToken(sessionClass.getAuthkey());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e, content);
                System.out.println("ErrorBlock-->" + content);
                ShowMessage("সার্ভারে সংযোগ দেওয়া সম্ভব হচ্ছে না", "0");
                // A failed renewal shows the connection message and also deletes the token.
                DeleteToken(sessionClass.getAuthkey());
                progressDialog.dismiss();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();
            }
        });
    }


    /**
     * 37 characters: the hyphen, ten digits and 26 lower-case letters.
     */
    private static final String ALLOWED_CHARACTERS = "-0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * SecureRandom draws each position independently and uniformly from ALLOWED_CHARACTERS, so a
     * length of 36 gives 37 to the power 36 possible strings.
     */
    static String getRandomString(final int sizeOfRandomString) {
        final Random random = new SecureRandom();
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    public void DeleteToken(String s) {

        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        String newString = getRandomString(36);
        // Unlike RenewToken, the signed source starts with the session salt, followed by the
        // timestamp and the nonce.
        source = sessionClass.getPrefSalt() + nowAsISO + newString;
        signature = encryptPassword(source);
        signature = signature.toUpperCase();


        client.addHeader("Authorization", s);
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-Nonce", newString);

        client.setTimeout(50000);

        client.get(getApplicationContext(), "https://proxy.coupons.example:5010/json/reply/DeleteToken", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog = new ProgressDialog(CouponScan.this);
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
                    // Any reply body that parses as JSON logs the user out; a body that does not
                    // parse is only printed, and the session stays.
                    sessionClass.logoutUser();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e, content);
                ShowMessage("সার্ভারে সংযোগ দেওয়া সম্ভব হচ্ছে না", "0");
                progressDialog.dismiss();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();

            }
        });

    }

    public String getAndroidId() {
        // ANDROID_ID from secure settings, used as PosRef and in the reserve signature.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public long getTimeStamp() {
        // Integer division drops the milliseconds, so 1234567890999 gives 1234567890.
        return System.currentTimeMillis() / 1000;
    }

    public long getCurrentDate() {
        Calendar c = Calendar.getInstance();
        // Formatting the current time to whole seconds and parsing it back drops the milliseconds,
        // so 12:00:00.750 becomes 12:00:00.000 and the value compares on the same basis as
        // getExpriedate. The a marker resolves the 12-hour hh field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        String formattedDate = dateFormat.format(c.getTime());
        Date date1 = null;
        try {
            date1 = dateFormat.parse(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        currentdate = date1.getTime();
        return currentdate;
    }

    public long getExpriedate() {
        TimeZone tz = TimeZone.getDefault();
        // The session expiry is parsed with a fraction and zone offset, then reformatted to whole
        // seconds in local time and parsed again, which gives a millisecond value with no
        // sub-second part.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ");
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        dateFormat1.setTimeZone(tz);
        df.setTimeZone(tz);
        Date date1 = null;
        if (sessionClass.getExpirydate() != null) {

            try {
                date1 = dateFormat1.parse(dateFormat1.format(df.parse(sessionClass.getExpirydate())));
                System.out.println("enable-->error" + date1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        expriedate = date1.getTime();
        return expriedate;
    }


}
