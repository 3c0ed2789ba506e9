/*
 * Fills a ListView with rows built from a list of Item objects and lets each row send one of two
 * signed JSON POST requests. Section and entry items use different layouts. A cross tap sends that
 * row's code from CouponScan.uniqueList to the reserve endpoint, and a returned reservation is
 * inserted after the tapped row in three parallel lists. A delete tap sends the row's reservation
 * id as a cancellation and, on success, removes that row from those lists. Both requests sign a
 * timestamp, request fields and the session salt with SHA-1, and show their result in a short
 * popup.
 */
package com.renravo.Adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renravo.AppControler;
import com.renravo.CouponScan;
import com.renravo.EntryItem;
import com.renravo.Item;
import com.renravo.R;
import com.renravo.SectionItem;
import com.renravo.SessionClass;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item list is kept by reference, so the inserts and removals made by the response handlers
 * also change the list the caller passed in.
 */
public class PlueListAdapter extends BaseAdapter {
    Activity context;
    private final List<Item> list;
    /**
     * Static, so every adapter instance and getReservationId share the list from the most recent
     * constructor call; the delete listener reads the id for row n at index n.
     */
    static List<String> reservation_id;
    /**
     * Cross taps do nothing unless both counters are zero; the response handlers in this class
     * only ever set them back to zero.
     */
    public static int cancelPending = 0;
    public static int validatePending = 0;

    /**
     * Set false as soon as a cross tap sends a reserve request, and true after a cancellation
     * succeeds.
     */
    public static Boolean aBoolean = false;

    ImageView cancel;
    TextView messages;
    AppControler appControler;
    AsyncHttpClient client;
    public ImageView delete, cross;
    View rowView;
    /**
     * Static and replaced by each constructor call, so all instances inflate rows with the
     * inflater of the last context given.
     */
    public static LayoutInflater inflater = null;
    String signature, source, device_id, modelsource;
    StringEntity entity = null;
    PopupWindow popupWindow;
    SessionClass sessionClass;
    ProgressDialog progressDialog;
    /**
     * Unix time in seconds; it is sent as TransRef and is also part of the signed text, so both
     * must come from this one value.
     */
    long trasfer;

    public PlueListAdapter(Activity context,
                           List<Item> pluname, List<String> reservation_id) {
        super();
        this.context = context;
        this.list = pluname;
        this.reservation_id = reservation_id;
        sessionClass = new SessionClass(context);
        // Stores the list's toString form, such as [a, b], not a JSON array.
        sessionClass.setResrvationid(reservation_id.toString());
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Saves the current items through SessionClass under "0"; getView repeats this so the
        // saved copy follows later inserts and removals once the list redraws.
        sessionClass.saveArray(list, "0");

    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int i) {
        // Always null, so callers must read rows from the list they passed in.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Item i = this.list.get(position);

        if (i != null) {
            // Section rows use snippet_item1 and show the SectionItem title; all other items are
            // cast to EntryItem and shown with scanrecordlayout.
            if (i.isSection()) {

                final SectionItem si = (SectionItem) i;
                rowView = inflater.inflate(R.layout.snippet_item1, null);
                TextView sectionView = rowView.findViewById(R.id.plucode);
                delete = rowView.findViewById(R.id.delete);
                cross = rowView.findViewById(R.id.cross);
                sectionView.setText(si.getTitle());

            } else {
                final EntryItem ei = (EntryItem) i;
                rowView = inflater.inflate(R.layout.scanrecordlayout, null);
                final TextView title = rowView.findViewById(R.id.plucode);
                delete = rowView.findViewById(R.id.delete);
                cross = rowView.findViewById(R.id.cross);

                if (title != null) {

                    title.setText(ei.title);

                }

            }
        }
        sessionClass.saveArray(list, "0");


        // The listener captures position, so it indexes uniqueList with the row's index at the
        // time the row was built.
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("signature--->value" + position + "--->" + cancelPending);
                if (validatePending == 0) {
                    if (cancelPending == 0) {
                        // Either way the code at the same index of CouponScan.uniqueList is
                        // posted, so uniqueList must hold at least position + 1 entries.
                        if (position == 0) {
                            PostNewData(CouponScan.uniqueList.get(position), position);
                        } else {
                            PostNewData(CouponScan.uniqueList.get(position), position);
                        }

                        // Reset right after the request is queued, before any response arrives.
                        aBoolean = false;

                    }
                }


            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("signature--->value" + reservation_id.size() + "--->" + position);
                // Either way the reservation id at this row's index is cancelled, so
                // reservation_id must stay aligned with the rows.
                if (list.size() == 1) {
                    CancelData(reservation_id.get(position), position);
                } else {
                    CancelData(reservation_id.get(position), position);
                }


            }
        });

        return rowView;
    }

    /**
     * Type "1" shows green text without the icon, "2" red text without the icon, and any other
     * value red text with the icon. The popup closes on a cancel tap or after 2000 ms.
     */
    private void ShowMessage(String message, String type) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.codeexpired, rowView.findViewById(R.id.expire));
        cancel = popupView.findViewById(R.id.cancel);
        ImageView icon = popupView.findViewById(R.id.icon);
        final PopupWindow popupWindow = new PopupWindow(context);
        messages = popupView.findViewById(R.id.messages);
        messages.setText(message);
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
        popupWindow.setContentView(popupView);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // Centered on screen, with no offset.
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.setFocusable(true);
        popupWindow.update();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });
        // The delayed dismiss runs on the looper of the thread that showed the popup.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                popupWindow.dismiss();
            }
        }, 2000);
    }

    /**
     * Builds a reserve request for one unique code; position is the tapped row, and a reservation
     * is inserted after it.
     */
    public void PostNewData(String unicode, final int position) {
        trasfer = getTimeStamp();
        device_id = getDeviceId();
        client = new AsyncHttpClient();
        TimeZone tz = TimeZone.getDefault();
        // Formatted in the device's default time zone. The same string is sent in the timestamp
        // header and begins the signed text, so both use this one value.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());

        JSONObject object = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject object1 = new JSONObject();
            object1.put("UniqueCode", unicode);
            object1.put("CampaignCode", "");
            // Codes always holds exactly one entry, the code being reserved.
            jsonArray.put(0, object1);
            object.put("PosRef", device_id);
            object.put("StoreRef", "654321");
            object.put("InternalPosRef", "");
            object.put("UserRef", "");
            object.put("Codes", jsonArray);
            object.put("TransRef", trasfer);
            object.put("OperatorRef", "");
            object.put("RetryCounter", "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            entity = new StringEntity(object.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Joins StoreRef, PosRef, TransRef, the unique code and RetryCounter in that order; with
        // device id d1, TransRef 1000 and code X it is 654321d11000X0.
        modelsource = "654321" + device_id + String.valueOf(trasfer) + unicode + "0";
        source = nowAsISO + modelsource + sessionClass.getPrefSalt();
        // The SHA-1 hex is upper-cased, giving 40 characters for the signature header.
        signature = encryptPassword(source).toUpperCase();
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());


        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        System.out.println("signature" + "https://proxy.coupons.example:5000/v3/reserve" + object);
        client.post(context, "https://proxy.coupons.example:5000/v3/reserve", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Stored in a field shared by both request types, so later callbacks dismiss
                // whichever dialog was created last.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                System.out.println("signature---1" + String.valueOf(object));
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                System.out.println("Responce-->" + s);
                JSONObject object1;
                JSONArray array;
                try {
                    object1 = new JSONObject(s);
                    // Cleared once the body parses as JSON, before the reservation fields are
                    // read.
                    validatePending = 0;
                    array = object1.getJSONArray("Reservations");
                    // Only the first entry of Reservations is examined; any others are ignored.
                    if (array.getJSONObject(0).has("ReservationId")) {

                        // Inserting at position + 1 in uniqueList, reservation_id and the item
                        // list keeps all three index-aligned, so later taps on a row read its own
                        // code and id.
                        CouponScan.uniqueList.add((position + 1), array.getJSONObject(0).getString("UniqueCode"));
                        reservation_id.add((position + 1), array.getJSONObject(0).getString("ReservationId"));

                        // The new row is an EntryItem titled with the PLU taken from ExtParam.
                        list.add((position + 1), (new EntryItem(array.getJSONObject(0).getJSONObject("ExtParam").getString("PLU"))));
                        notifyDataSetChanged();
                        System.out.println("Sizes" + list.size() + "-->" + CouponScan.uniqueList.size() + "-->" + reservation_id.size());
                    } else if (array.getJSONObject(0).has("RejectMessage")) {
                        if (array.getJSONObject(0).getString("RejectMessage").equalsIgnoreCase("Code is depleted.")) {
                            ShowMessage("\u0995\u09c1\u09aa\u09a8\u099f\u09bf \u09aa\u09c2\u09b0\u09cd\u09ac\u09c7 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7", "0");
                        } else if (array.getJSONObject(0).getString("RejectMessage").equalsIgnoreCase("The daily validations limit is reached/exceeded.")) {
                            ShowMessage("\u0995\u09c1\u09aa\u09a8\u099f\u09bf\u09b0 \u09b2\u09bf\u09ae\u09bf\u099f  \u09b6\u09c7\u09b7", "0");
                        } else if (array.getJSONObject(0).getString("RejectMessage").equalsIgnoreCase("\u09a6\u09cb\u0995\u09be\u09a8 \u09ac\u09a8\u09cd\u09a7")) {
                            ShowMessage("\u09ad\u09c7\u09aa \u09b0\u09a6\u09b8\u09a8 \u09b8\u09c0\u09ae\u09be \u09aa\u09be\u09c7 \u09b9\u09b0\u09c7\u09b0\u09c7", "0");
                        } else {
                            ShowMessage("\u0995\u09c1\u09aa\u09a8\u09c7\u09b0 \u0995\u09cb\u09a1\u099f\u09bf \u09b8\u09a0\u09bf\u0995 \u09a8\u09df", "0");
                        }
                    } else if (array.getJSONObject(0).has("CouponExpires")) {
                        ShowMessage("\u0995\u09c1\u09aa\u09a8\u099f\u09bf\u09b0 \u09ae\u09c7\u09af\u09bc\u09be\u09a6 \u09b6\u09c7\u09b7 \u09b9\u09df\u09c7\u099b\u09c7", "0");
                    } else {
                        ShowMessage("\u0995\u09c1\u09aa\u09a8\u09c7\u09b0 \u0995\u09cb\u09a1\u099f\u09bf \u09b8\u09a0\u09bf\u0995 \u09a8\u09df", "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                validatePending = 0;
                ShowMessage("\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u09b8\u0982\u09af\u09cb\u0997 \u09a6\u09c7\u0993\u09df\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u099a\u09cd\u099b\u09c7 \u09a8\u09be", "0");
                System.out.println("Responce-->error" + s);
                // Also dismissed in onFinish, so the dialog closes on every outcome.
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
     * Get the SHA-1 crypted password
     */
    private static String encryptPassword(String password) {
        // Remains an empty string when SHA-1 or UTF-8 is unavailable, and that value is then
        // returned.
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            // The text is hashed as UTF-8 bytes, so the server must hash the same bytes to get a
            // matching signature.
            crypt.update(password.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    /**
     * Writes two lowercase hex digits per byte, with negative bytes shown unsigned (byte -1 gives
     * ff), so a 20-byte SHA-1 digest becomes 40 characters.
     */
    private static String byteToHex(byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * Returns the shared static list itself, so changes made through it affect every adapter
     * instance.
     */
    public static List<String> getReservationId() {
        return reservation_id;
    }

    /**
     * Sends a cancellation for one reservation id; pos is the row that is removed when the request
     * succeeds.
     */
    public void CancelData(String reservationid, final int pos) {

        client = new AsyncHttpClient();
        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        System.out.println("reservationid" + reservationid);
        JSONObject object = new JSONObject();
        try {
            JSONObject object2 = new JSONObject();
            object2.put("ReservationId", reservationid);
            // Cancellations is sent as a single object holding one ReservationId.
            object.put("Cancellations", object2);
            object.put("RetryCount", "0");
            object.put("TotalValue", "0");
            object.put("Receipt", "");
            object.put("OptParams", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            entity = new StringEntity(object.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The signed fields here are the id between two "0" values, so for id R7 the text is 0R70.
        modelsource = "0" + reservationid + "0";
        source = nowAsISO + modelsource + sessionClass.getPrefSalt();

        signature = encryptPassword(source).toUpperCase();
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Liquid-Timestamp", nowAsISO);
        client.addHeader("X-Liquid-Signature", signature);
        client.addHeader("X-Liquid-AuthToken", sessionClass.getKeyToken());


        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        System.out.println("signature" + modelsource);
        client.post(context, "https://proxy.coupons.example:5000/v3/validate", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.show();
                System.out.println("signature---1" + String.valueOf(object));
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                System.out.println("Responce-->" + s);
                aBoolean = true;
                cancelPending = 0;
                // Type "2" shows the success text in red without the icon.
                ShowMessage("\u09ac\u09be\u09a4\u09bf\u09b2 \u09b9\u09df\u09c7\u099b\u09c7", "2");

                // Every branch removes index pos from both the item list and uniqueList, keeping
                // the two aligned.
                if (list.size() == 1) {

                    list.remove(pos);

                    CouponScan.uniqueList.remove(pos);


                } else {
                    if (pos == list.size() - 1) {
                        list.remove(pos);
                        CouponScan.uniqueList.remove(pos);
                    } else {
                        list.remove(pos);
                        CouponScan.uniqueList.remove(pos);
                    }

                }

                // Reservation ids are removed by matching value, not by pos.
                for (int i = 0; i < reservation_id.size(); i++) {
                    if (reservation_id.get(i).equalsIgnoreCase(reservationid)) {
                        reservation_id.remove(i);
                        System.out.println("reservation_idListRemove" + reservation_id.toString() + reservationid);
                    }
                }


                // When no rows remain, uniqueList is emptied as well.
                if (list.size() == 0) {
                    CouponScan.uniqueList.clear();
                }
                notifyDataSetChanged();

            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                cancelPending = 0;
                // Resets cancelPending and shows a server error popup; the progress dialog is
                // closed here and again in onFinish.
                ShowMessage("\u09b8\u09be\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u09b8\u0982\u09af\u09cb\u0997 \u09a6\u09c7\u0993\u09df\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u099a\u09cd\u099b\u09c7 \u09a8\u09be", "0");
                System.out.println("Responce-->error" + s);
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
     * The ANDROID_ID value is sent as PosRef and also appears in the reserve signature.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Whole seconds since the epoch; the fraction of a second is dropped by integer division.
     */
    public long getTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }


}
