/*
 * Forwards posted status-bar notifications to a JavaScript callback. A "listen" call from the web
 * side stores its callback context in a static field. notifyListener, being static, can be called
 * without a plugin instance; it turns each notification into a JSON object and sends it on that
 * context, keeping the context open. Nothing is sent before the first listen.
 */
package net.ralnoro.notificationListener;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cordova plugin that holds the JavaScript listener of NotificationService's notifications. */
public class NotificationCommands extends CordovaPlugin {
    private static final String TAG = "NotificationCommands";
    /** Static, so that the service reaches it; a later "listen" replaces it. */
    private static CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("listen")) {
            mCallbackContext = callbackContext;
            // No result is sent here; results reach this callback later, from notifyListener.
            return true;
        }
        // Returning false for any other action makes Cordova answer the call as an invalid action.
        return false;
    }

    public static void notifyListener(StatusBarNotification sbn) {
        if (mCallbackContext == null) {
            return;
        }
        try {
            Bundle extras = sbn.getNotification().extras;
            // Title and text use putOpt, so a missing extra leaves its key out instead of failing;
            // a notification without content text yields packageName, key, groupKey and title
            // only.
            JSONObject json = new JSONObject().put("packageName", sbn.getPackageName())
                    .put("key", sbn.getKey()).put("groupKey", sbn.getGroupKey())
                    .putOpt("title", extras.getCharSequence(Notification.EXTRA_TITLE))
                    .putOpt("text", extras.getCharSequence(Notification.EXTRA_TEXT));
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            // Keeping the callback lets one JavaScript callback receive every later notification,
            // not just the first.
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.e(TAG, "notifyListener", e);
        }
    }
}
