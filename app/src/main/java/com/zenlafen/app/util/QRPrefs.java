/*
 * Keeps the signed-in user's session and profile values as strings, plus a login flag, in the
 * private SharedPreferences file "qruser". Every setter writes through one shared editor and
 * commits synchronously before returning. Every string getter returns an empty string when its key
 * is absent, which callers such as ApiClient treat as unset.
 */
package com.zenlafen.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class QRPrefs {

    private static final String PREFS = "qruser";
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefs_edit = null;

    /**
     * Holds the instance returned by getInstance; because the constructor is public, other
     * instances over the same file can also exist.
     */
    private static QRPrefs instance =null;

    public QRPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // One editor is made here and reused by every setter; because each setter commits at once,
        // edits never pile up between calls.
        prefs_edit = prefs.edit();
    }

    /**
     * Creates the instance from the first caller's context; every later call returns that instance
     * and ignores the context passed in.
     */
    public static final QRPrefs getInstance(Context context){

        if(instance == null){
            instance =  new QRPrefs(context);
        }
        return instance;

    }

    public boolean loggedIn() {
        return prefs.getBoolean("loggedin",false);
    }
    public void setLoggedIn(boolean loggedin) {
        prefs_edit.putBoolean("loggedin",loggedin);
        prefs_edit.commit();
    }

    /**
     * Removes every key in the file, including the device token and the login flag, not only the
     * profile fields.
     */
    public void clearPrefs (){
        prefs_edit.clear();
        prefs_edit.commit();
    }
    //setter
    public void setDeviceToken(String deviceToken){

        prefs_edit.putString("device_token", deviceToken);
        prefs_edit.commit();
    }//getter
    public String getDeviceToken(){
        return prefs.getString("device_token","");
    }
    public void setToken(String token){
        prefs_edit.putString("token", token);
        prefs_edit.commit();
    }//getter
    public String getToken(){
        return prefs.getString("token","");
    }
    public void setId(String id){
        prefs_edit.putString("id", id);
        prefs_edit.commit();
    }//getter
    public String getId(){
        return prefs.getString("id","");
    }

    public void setSOS(String sos){
        prefs_edit.putString("sos", sos);
        prefs_edit.commit();
    }//getter
    public String getSOS(){
        return prefs.getString("sos","");
    }
    public void setSOS2(String sos){
        prefs_edit.putString("sos2", sos);
        prefs_edit.commit();
    }//getter
    public String getSOS2(){
        return prefs.getString("sos2","");
    }
    public void setSOS3(String sos3){
        prefs_edit.putString("sos3", sos3);
        prefs_edit.commit();
    }//getter
    public String getSOS3(){
        return prefs.getString("sos3","");
    }

    public void setEmail(String email){
        prefs_edit.putString("email", email);
        prefs_edit.commit();
    }//getter
    public String getEmail(){
        return prefs.getString("email","");
    }

    public void setPhone(String phone){
        prefs_edit.putString("phone", phone);
        prefs_edit.commit();
    }//getter
    public String getPhone(){
        return prefs.getString("phone","");
    }
    public void setName(String name){
        prefs_edit.putString("name", name);
        prefs_edit.commit();
    }//getter
    public String getName(){
        return prefs.getString("name","");
    }

    public void setImage(String image){
        prefs_edit.putString("image", image);
        prefs_edit.commit();
    }//getter
    public String getImage(){
        return prefs.getString("image","");
    }


    /**
     * The stored key is spelled "refferral_code"; changing that string makes values already saved
     * under it unreadable.
     */
    public void setRefferralCode(String refferral_code){
        prefs_edit.putString("refferral_code", refferral_code);
        prefs_edit.commit();
    }//getter
    public String getRefferralCode(){
        return prefs.getString("refferral_code","");
    }

}
