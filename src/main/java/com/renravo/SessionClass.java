/*
 * Wraps one SharedPreferences file that holds login session values, a passcode, a registration id
 * and two free strings. Each value is written through a shared editor and committed at once.
 * Getters return null when a key was never written. logoutUser removes the login keys and
 * passcode, then starts LoginActivity, while destroy clears the whole file. saveArray and
 * loadArray keep a list of Item objects in the default preferences instead: the count goes under
 * Status_size, and each index stores a title under Status_i and a section flag under num_i.
 */
package com.renravo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SessionClass {

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREF_SALT = "user_name";
    /**
     * Keys are the stored strings, not the constant names: the expiry date lives under "unicode"
     * and the user id under "userid".
     */
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_TOKEN = "userid";
    private static final String EXPIRYDATE = "unicode";
    private static final String AUTHKEY = "authkey";
    private static final String REG_ID = "regId";
    private static final String TRANSFER = "transfer";
    private static final String NAME = "name";
    private static final String PASSCODE = "passcode";
    private static final String RESRVATIONID = "reservationId";
    // Constructor
    public SessionClass(Context context){
        this._context = context;
        // PREF_SALT names the preferences file here and is also the key under which
        // createLoginSession stores the salt.
        pref = _context.getSharedPreferences(PREF_SALT, PRIVATE_MODE);
        // One editor is kept for the object's lifetime. Every setter puts and commits through it,
        // so getters see a write as soon as the call returns.
        editor = pref.edit();
    }

    /**
     * Sets IsLoggedIn to true, which isLoggedIn and checkLogin read. The other five values are
     * stored as passed in.
     */
    public void createLoginSession(String expirydate, String userid,String salt,String authkey,String name){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_TOKEN, userid);
        editor.putString(NAME, name);
        editor.putString(PREF_SALT, salt);
        editor.putString(EXPIRYDATE,expirydate);
        editor.putString(AUTHKEY,authkey);
        editor.commit();
    }

    public void createPasscode(String passcode)
    {
        editor.putString(PASSCODE,passcode);
        editor.commit();
    }

    public void setRegId(String regId)
    {
        editor.putString(REG_ID,regId);
        editor.commit();
    }

    public void setTransfer(String transfer)
    {
        editor.putString(TRANSFER,transfer);
        editor.commit();
    }
    public String getRegId() {return  pref.getString(REG_ID, null);}

    /**
     * Stores a reservation id under its own key; the parameter name transfer has no link to the
     * TRANSFER key.
     */
    public void  setResrvationid(String transfer)
    {
        editor.putString(RESRVATIONID,transfer);
        editor.commit();
    }

    public String getTransfer(){
        return pref.getString(TRANSFER, null);}


    public String getResrvationid() {return pref.getString(RESRVATIONID, null);}


    public String getName(){
        return pref.getString(NAME, null);
    }


    public String getPrefSalt(){
        return pref.getString(PREF_SALT, null);
    }

    /**
     * Check login method wil check user login status
     * If false it will redirect user to login page
     * Else won't do anything
     * */
    public void checkLogin(){
        // Check login status
        if(!this.isLoggedIn()){
            System.out.println("Check Login IsLoggedIn");

            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK lets LoginActivity be started from a non-activity context, such as the
            // application context that SplashScreen and WebViews pass in.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _context.startActivity(i);
        }
    }
    /**
     * With type "1" the Status_i keys are only removed, yet Status_size still records the list
     * size. For example, saving three items with type "1" and then loading gives three items with
     * null titles. Any other type rewrites each index.
     */
    public boolean saveArray(List<Item> strings, String type)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor mEdit1 = sp.edit();
        mEdit1.putInt("Status_size",strings.size());
        if(type.equalsIgnoreCase("1"))
        {
            for(int i=0;i<strings.size();i++)
            {
                mEdit1.remove("Status_" + i);
            }
        }else
        {
            for(int i=0;i<strings.size(); i++)
            {
                mEdit1.remove("Status_" + i);

                Item j = strings.get(i);
                // A null element writes nothing for its index. Loading later reads a null title
                // there, and the item type comes from any num_i left by an earlier save.
                if(j!=null)
                {
                    // isSection decides the cast, so a section item must be a SectionItem and any
                    // other item an EntryItem, or a ClassCastException is thrown.
                    if (j.isSection()) {

                        SectionItem si = (SectionItem) j;
                        mEdit1.putString("Status_" + i, si.getTitle());
                        mEdit1.putString("num_" + i, "1");
                    } else {
                        EntryItem ei = (EntryItem) j;

                        mEdit1.putString("Status_" + i, ei.title);
                        mEdit1.putString("num_" + i, "0");
                    }
                }
            }
        }

        // Returns whether the commit succeeded; all removes and puts above land together or not at
        // all.
        return mEdit1.commit();
    }
    public List<Item> loadArray()
    {
        List<Item> strings = new ArrayList<Item>();

        SharedPreferences mSharedPreference1 = PreferenceManager.getDefaultSharedPreferences(_context);
        // A missing count reads as 0, so nothing saved yet gives an empty list.
        int size = mSharedPreference1.getInt("Status_size", 0);
        for(int i=0;i<size;i++)
        {
            // An index without a num_ entry loads as an entry.
            String s = mSharedPreference1.getString("num_"+i,null);

            if("1".equalsIgnoreCase(s))
            {
                strings.add(new SectionItem(mSharedPreference1.getString("Status_" + i,null)));
            }
            else
            {
                strings.add(new EntryItem(mSharedPreference1.getString("Status_" + i,null)));
            }
        }
        return strings;
    }


    public String getKeyToken(){
        return pref.getString(KEY_TOKEN, null);
    }

    public String getExpirydate(){
        return pref.getString(EXPIRYDATE, null);
    }

    public String getAuthkey(){
        return pref.getString(AUTHKEY, null);
    }

    public String getPasscode(){
        return pref.getString(PASSCODE, null);
    }

    /*
    Clear session details
    */
    public void logoutUser(){
        // Removing the login details from Shared Preferences
        editor.remove(KEY_TOKEN);
        // Removes the login keys and passcode but keeps name, regId, transfer, reservation id and
        // the list held in default preferences.
        editor.remove(PREF_SALT);
        editor.remove(EXPIRYDATE);
        editor.remove(IS_LOGIN);
        editor.remove(AUTHKEY);
        editor.remove(PASSCODE);
        editor.commit();
        System.out.println("logout SuccessFull");
        Intent i=new Intent(_context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This setFlags replaces the flags set above, leaving NEW_TASK with CLEAR_TASK. That
        // clears the existing task, so Back cannot return to screens behind LoginActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(i);


    }
    /*
    Clear session details
    */
    public void destroy(){
        // Clearing all data from Shared Preferences
        editor.clear();
        // Clears only this class's preferences file; the list written by saveArray is kept.
        editor.commit();

    }
    public boolean isLoggedIn(){
        // Defaults to false when the flag was never set or was removed by logoutUser.
        return pref.getBoolean(IS_LOGIN, false);
    }
}
