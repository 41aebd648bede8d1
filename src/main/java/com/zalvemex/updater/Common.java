/*
 * Signs a user in to the web service and collects the readers' PINs by serial, keeps the phone
 * number and password in the default shared preferences, and reads the app's version name.
 * authenticateManager sends username and password to /login; the answer comes back through a
 * UIHandler, which reports the transport error, then the service's own error, or else stores the
 * session id and hands the PINs on. Calls given no context reach the running application through
 * reflection on ActivityThread.
 */
package com.zalvemex.updater;

import android.content.Context;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Common {
    /**
     * Keys in the default shared preferences.
     */
    private static final String PREF_PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PREF_PASSWORD = "PASSWORD";

    public interface IAuthenticateManagerCallback {
        void onAuthenticateManager(int retCode, String message, Map<String, String> pins);
    }

    /**
     * Signs the user in to the web service. The callback gets 0, the message and the user's
     * readers' PINs by serial, or the web error (17, 18) or the service's error and its message.
     */
    public static void authenticateManager(String userName, String passWord, final IAuthenticateManagerCallback callback) throws Exception {
        // The app's domain_url resource is used only when no domain has been set yet, so a domain
        // set earlier wins.
        if (WebDataRequest.getDomainURL().length() == 0) {
            WebDataRequest.setDomainURL(getApplication().getString(R.string.domain_url));
        }
        JSONObject params = new JSONObject();
        params.put("username", userName);
        params.put("password", passWord);

        UIHandler handler = new UIHandler() {
            @Override
            public void returnToUI(Message msg) {
                WebData data = getData();
                // A transport failure is passed on with the web layer's code and message and no
                // PINs.
                if (data.getError() != 0) {
                    callback.onAuthenticateManager(data.getError(), data.getMessage(), null);
                    return;
                }
                try {
                    JSONObject answer = new JSONObject(data.getData());
                    if (answer.getInt("error") != 0) {
                        callback.onAuthenticateManager(answer.getInt("error"), answer.optString("message"), null);
                        return;
                    }
                    // The session id is kept in WebDataRequest for later requests.
                    WebDataRequest.setSessionId(answer.getString("session_id"));
                    Map<String, String> pins = new HashMap<String, String>();
                    // A missing "pins" object gives an empty map, not a failure.
                    JSONObject list = answer.optJSONObject("pins");
                    if (list != null) {
                        for (Iterator<String> keys = list.keys(); keys.hasNext(); ) {
                            String serial = keys.next();
                            pins.put(serial, list.getString(serial));
                        }
                    }
                    callback.onAuthenticateManager(0, answer.optString("message"), pins);
                } catch (Exception e) {
                    callback.onAuthenticateManager(17, "The answer of the web service could not be read.", null);
                }
            }
        };
        new WebDataRequest(WebDataRequest.getDomainURL() + "/login", params, handler, 0).post();
    }

    public static void savePhoneNumber(Context context, String phoneNumber) {
        // commit writes synchronously, before returning; its boolean result is not checked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_PHONE_NUMBER, phoneNumber).commit();
    }

    public static String getPhoneNumber(Context context) {
        // "" when no phone number has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PHONE_NUMBER, "");
    }

    public static void savePassword(Context context, String password) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_PASSWORD, password).commit();
    }

    public static String getPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PASSWORD, "");
    }

    /**
     * The app's version name from its manifest, "" when it can't be read.
     */
    public static String GetVersionName() {
        try {
            Context app = getApplication();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Covers both a failed reflection lookup and a missing package.
            return "";
        }
    }

    /**
     * The running application, for the calls that are given no context.
     */
    private static Context getApplication() throws Exception {
        // currentApplication is a static method, hence invoke(null); any reflection failure
        // propagates to the caller.
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
