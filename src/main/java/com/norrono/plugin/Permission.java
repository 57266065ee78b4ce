package com.norrono.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin for runtime permission requests and notification listener access checks. Every
 * result is sent as OK with a boolean, so a denial never reaches the JavaScript error callback.
 */
public class Permission extends CordovaPlugin {
    private static final String TAG = "Permission";
    /**
     * Static, so only the most recent requestPermissions call receives a result; an earlier
     * pending callback is overwritten.
     */
    private static CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("requestPermissions")) {
            // With no arguments, each action falls through to return false, which Cordova reports
            // as an invalid action.
            if (args.length() > 0) {
                List<String> permission = new ArrayList<>();
                for(int i=0;i<args.length();++i){
                    permission.add(args.getString(i));
                }
                final String[] permissionArray = permission.toArray(new String[permission.size()]);
                mCallbackContext = callbackContext;
                this.requestPermissions(permissionArray,callbackContext);
                return true;
            }
        }else if(action.equals("hasPermission")){
            if(args.length() >0){
                this.hasPermission(args.getString(0),callbackContext);
                return true;
            }
        }else if(action.equals("hasNotificationAccess")){
            if(args.length() >0){
                this.hasNotificationAccess(args.getString(0),callbackContext);
                return true;
            }
        }else if(action.equals("showNotificationAccessSetting")){
            this.showNotificationAccessSetting(callbackContext);
            return true;
        }

        return false;
    }

    private void requestPermissions(String[] permission, CallbackContext callbackContext) {
        // The request code 0 is not read when the result comes back.
        cordova.requestPermissions(this, 0 ,permission);
    }

    @Override
    public void onRequestPermissionResult (int requestCode, String[] permissions, int[] grantResults) throws JSONException{

        // One denied entry, or an empty grantResults array (an interrupted request), makes it false.
        for(int r:grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
                return;
            }
        }
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, grantResults.length > 0));
    }

    private void hasPermission(String permission,CallbackContext callbackContext) {
        if(cordova.hasPermission(permission)){
            Log.i(TAG,permission+"....PERMISSION_GRANTED");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
        }else{
            Log.i(TAG,permission+"....PERMISSION_DENIED");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
        }
    }

    private void hasNotificationAccess(String packagePath,CallbackContext callbackContext) {
        // The value holds component names as "package/class", separated by colons.
        String listeners = Settings.Secure.getString(cordova.getActivity().getContentResolver(),"enabled_notification_listeners");
        // The setting is null when no listener has ever been enabled
        Log.i(TAG,String.valueOf(listeners));
        boolean hasPermission = false;
        // The trailing slash keeps "com.a" from matching "com.ab/Svc".
        if(listeners != null && listeners.contains(packagePath+"/")){
            hasPermission = true;
        }

        if(hasPermission){
            Log.i(TAG,"has NotificationAccess");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
        }else{
            Log.i(TAG,"no NotificationAccess");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
        }    
    }

    private void showNotificationAccessSetting(CallbackContext callbackContext) {
            Log.i(TAG,"showNotificationAccessSetting");
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // The outcome is not checked here; call hasNotificationAccess afterwards to see
            // whether access was granted.
            cordova.startActivityForResult(this, intent,0);
    }

}
