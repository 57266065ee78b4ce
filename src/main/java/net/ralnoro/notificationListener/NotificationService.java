package net.ralnoro.notificationListener;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * The system binds this service only after the user grants it notification access.
 */
public class NotificationService extends NotificationListenerService {

    private static final String TAG = "NotificationService";

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG,"onNotificationPosted: " + sbn.toString());
        Log.i(TAG,"getKey: "+sbn.getKey());
        Log.i(TAG,"getGroupKey: "+sbn.getGroupKey());
        // Only posted notifications are forwarded; removals are just logged.
        NotificationCommands.notifyListener(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG,"onNotificationRemoved:" + sbn.toString());
    }

}
