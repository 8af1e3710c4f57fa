/*
 * Stores app settings in one private SharedPreferences file through static helpers: a background
 * index, two boolean flags and the OAuth access token of a twitter4j login. The token and its
 * secret are each passed through Crypto together with their own key name. A STATUS entry marks
 * that a token has been stored, and resetAccessToken removes all three entries together. Each
 * setter writes synchronously with commit.
 */
package jp.pritelin.mirai.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import twitter4j.auth.AccessToken;

public class PreferencesManager {
    static final String BACK_GROUND = "BACK_GROUND";
	static final String SELECT_MODE = "SELECT_MODE";
	static final String SELECT_MODEL= "SELECT_MODEL";
	static final String REQUEST_TOKEN = "REQUEST_TOKEN";
    static final String REQUEST_TOKEN_SECRET = "REQUEST_TOKEN_SECRET";
    static final String STATUS = "STATUS";

    /**
     * MODE_PRIVATE keeps the file readable only by this app; the other methods expect the
     * SharedPreferences returned here.
     */
    public static SharedPreferences getSharedPreference(Activity activity){
    	return activity.getSharedPreferences("Twitter_seting", Activity.MODE_PRIVATE);
    }

    public static boolean setSelectedBackGround(SharedPreferences sp, int pos){
    	Editor editor = sp.edit();
    	editor.putInt(BACK_GROUND, pos);
    	
    	// commit writes before returning and reports whether the write succeeded.
    	return editor.commit();
    }
    
    public static int getSelectedBackGround(SharedPreferences sp)
	{
		// An unset background reads as index 1.
		return sp.getInt(BACK_GROUND, 1);
	}

    public static boolean setSelectMode(SharedPreferences sp, boolean mode){
    	Editor editor = sp.edit();
    	editor.putBoolean(SELECT_MODE, mode);
    	
    	return editor.commit();
    }
    
    public static boolean getSelectMode(SharedPreferences sp)
	{
		return sp.getBoolean(SELECT_MODE, false);
	}

    public static boolean setSelectModel(SharedPreferences sp, boolean mode){
    	Editor editor = sp.edit();
    	editor.putBoolean(SELECT_MODEL, mode);
    	
    	return editor.commit();
    }
    
    public static boolean getSelectModel(SharedPreferences sp)
	{
		// Unlike SELECT_MODE, this flag reads as true when unset.
		return sp.getBoolean(SELECT_MODEL, true);
	}

    /***
     * アクセストークンを保存
     */
    public static boolean setAccessToken(SharedPreferences sp, AccessToken accessToken) throws Exception{
    	Editor editor = sp.edit();
    	// Each value is encrypted with its own key name, so getOAuthToken and getOAuthTokenSecret
    	// must pass the same name to Crypto.decrypt.
    	editor.putString(REQUEST_TOKEN, Crypto.encrypt(REQUEST_TOKEN, accessToken.getToken()));
        editor.putString(REQUEST_TOKEN_SECRET, Crypto.encrypt(REQUEST_TOKEN_SECRET, accessToken.getTokenSecret()));
        editor.putString(STATUS, "available");
        
        return editor.commit();
    }

    /***
     * アクセストークンを削除 (ログアウトの時用)
     */
    public static void resetAccessToken(SharedPreferences sp){
    	Editor editor = sp.edit();
    	editor.remove(REQUEST_TOKEN);
        editor.remove(REQUEST_TOKEN_SECRET);
        editor.remove(STATUS);
        
        // The result of commit is dropped here, so callers cannot tell whether the removal was
        // written.
        editor.commit();
    }

    /***
     * ログインしているかのステータスを返す
     */
    public static String getAccountLoginStatus(SharedPreferences sp){
    	// Holds "available" after setAccessToken and returns to the default after
    	// resetAccessToken.
    	return sp.getString(STATUS, "");
    }

    /***
     * OAuthのunique keyを返す関数
     */
    public static String  getOAuthToken(SharedPreferences sp) throws Exception{
    	return Crypto.decrypt(REQUEST_TOKEN, sp.getString(REQUEST_TOKEN, ""));
    }

    /***
     * OAuthのunique key Secretを返す関数
     */
    public static String  getOAuthTokenSecret(SharedPreferences sp)throws Exception{
    	return Crypto.decrypt(REQUEST_TOKEN_SECRET, sp.getString(REQUEST_TOKEN_SECRET, ""));
    }

}
