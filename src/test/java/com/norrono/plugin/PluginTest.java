/*
 * Robolectric tests that drive the plugins through a real Cordova PluginManager built from the
 * project's plugin.xml, with a mocked web view that receives every result. exec sends a call under
 * a fresh callback id and returns that id. results then reads back from the mock every result sent
 * for that id, so each assertion compares a whole ordered transcript. The tests cover permission
 * checks and requests, notification-listener access and its settings screen, and notifications
 * posted to NotificationService reaching a listening callback.
 */
package com.norrono.plugin;

import static android.content.pm.PackageManager.*;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Xml;
import java.io.FileReader;
import java.util.List;
import net.ralnoro.notificationListener.NotificationService;
import org.apache.cordova.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.SEND_SMS"};
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    /**
     * Mocked so that results can capture every sendPluginResult call per callback id.
     */
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private PluginManager pluginManager;
    private int calls;

    @Before
    public void setUp() throws Exception {
        var xml = Xml.newPullParser();
        // The path is relative to the working directory, so the tests must run where plugin.xml
        // sits.
        xml.setInput(new FileReader("plugin.xml"));
        var config = new ConfigXmlParser();
        config.parse(xml);
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
    }

    private String exec(String service, String action, String... args) {
        // Pre-incrementing calls gives each call a new id; the third call uses "id3", and the same
        // id is returned.
        pluginManager.exec(service, action, "id" + ++calls, new JSONArray(List.of(args)).toString());
        return "id" + calls;
    }

    /** The results that the callback got, each as "STATUS [kept ]message", joined by ", ". */
    private String results(String callbackId) {
        ArgumentCaptor<PluginResult> captor = ArgumentCaptor.forClass(PluginResult.class);
        // atLeast(0) lets verification pass when nothing was sent, so an empty string means no
        // result yet.
        verify(webView, atLeast(0)).sendPluginResult(captor.capture(), eq(callbackId));
        // getStatus returns the ordinal, which indexes Status.values() back to its name, such as
        // OK.
        return captor.getAllValues().stream().map(result -> PluginResult.Status.values()[result.getStatus()]
                + (result.getKeepCallback() ? " kept " : " ") + result.getMessage()).collect(joining(", "));
    }

    @Test
    public void hasPermission() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0]);
        assertEquals("OK true", results(exec("Permission", "hasPermission", PERMISSIONS[0])));
        assertEquals("OK false", results(exec("Permission", "hasPermission", PERMISSIONS[1])));
        assertEquals("INVALID_ACTION \"Invalid action\"", results(exec("Permission", "hasPermission")));
    }

    @Test
    public void requestPermissionsNeedsEveryGrant() throws Exception {
        // Both granted should give true, the second denied false, and an empty grant array false.
        for (int[] grants : new int[][] {{PERMISSION_GRANTED, PERMISSION_GRANTED}, {PERMISSION_GRANTED, PERMISSION_DENIED}, {}}) {
            String callbackId = exec("Permission", "requestPermissions", PERMISSIONS);
            // No result is expected until the permission request is answered.
            assertEquals("", results(callbackId));
            var request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(PERMISSIONS, request.requestedPermissions);
            // An empty grant array is paired with an empty permission array, so the two lengths
            // match.
            cordova.onRequestPermissionResult(request.requestCode, grants.length > 0 ? PERMISSIONS : new String[0], grants);
            // The first grant is always PERMISSION_GRANTED here, so the outcome hinges on there
            // being grants and on the second one.
            assertEquals("OK " + (grants.length > 0 && grants[1] == PERMISSION_GRANTED), results(callbackId));
        }
    }

    @Test
    public void notificationAccessNeedsTheWholePackage() {
        String pkg = activity.getPackageName();
        assertEquals("OK false", results(exec("Permission", "hasNotificationAccess", pkg)));
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                pkg + "/" + NotificationService.class.getName());
        assertEquals("OK true", results(exec("Permission", "hasNotificationAccess", pkg)));
        // Dropping the last character must not match, so the check has to compare whole package
        // names, not prefixes.
        assertEquals("OK false", results(exec("Permission", "hasNotificationAccess", pkg.substring(0, pkg.length() - 1))));

        exec("Permission", "showNotificationAccessSetting");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void postedNotificationsReachTheListener() throws Exception {
        var service = Robolectric.buildService(NotificationService.class).create().get();
        // Posted before any listener exists, so it must not show up in the results.
        post(service, "Before listen", null);
        String listener = exec("NotificationCommands", "listen");
        JSONObject hello = post(service, "Hello", "World"), noText = post(service, "No text", null);
        // A removal must send nothing, which the exact transcript below checks.
        service.onNotificationRemoved(mock(StatusBarNotification.class));
        // Both results are kept, and they arrive in posting order.
        assertEquals("OK kept " + hello + ", OK kept " + noText, results(listener));
    }

    /** Posts to the service; returns the JSON that the listener is to get. */
    private JSONObject post(NotificationService service, String title, String text) throws JSONException {
        var notification = new Notification.Builder(activity, "c").setContentTitle(title).setContentText(text);
        // ++calls gives each notification a distinct id, so their keys differ.
        var sbn = new StatusBarNotification("app", "app", ++calls, null, 0, 0, notification.build(),
                Process.myUserHandle(), null, 0);
        service.onNotificationPosted(sbn);
        // Text goes through putOpt to match the plugin omitting a null text, as the "No text" post
        // does.
        return new JSONObject().put("packageName", "app").put("key", sbn.getKey()).put("groupKey", sbn.getGroupKey())
                .put("title", title).putOpt("text", text);
    }
}
