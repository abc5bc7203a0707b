/*
 * Drives RiderAlerts through the RiderAudio bridge methods, the way a bundled page would call
 * them. Orders alert once each until logout, saved settings shape the next channel and
 * notification, and the channel settings open from a bridge call or from a launch extra. It also
 * checks that the notification permission is requested once, and that alert calls from a foreign
 * page do nothing. Notifications are read back from the ShadowNotificationManager.
 */
package cn.callenor.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class RiderAlertsTest extends RiderTest {
    private ShadowNotificationManager notifications;

    /**
     * Routes to the login page after launch, because alert bridge calls are ignored unless a local
     * page is showing.
     */
    private void open() {
        launch(new Intent());
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        route(LOGIN);
    }

    /**
     * Every alert reuses notification id 1, so the first entry is the current alert; null means
     * none is posted.
     */
    private Notification latest() {
        return notifications.getAllNotifications().isEmpty() ? null : notifications.getAllNotifications().get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void newOrdersAlertOnceEach() throws Exception {
        open();
        bridge("notifyNewOrders", "[\"A1001\",\"A1002\"]");
        Notification first = latest();
        assertEquals(1, notifications.size());
        assertTrue(text(first).contains("A1001") && text(first).contains("A1002"));
        // The title carries the count of fresh numbers, here 2, and the text lists each one.
        assertTrue(first.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("2"));
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("hall", tap.getStringExtra("rider-alert"));
        assertEquals(RiderActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens RiderActivity with "hall", and the action sends "settings". Request codes
        // 1 and 2 keep the two PendingIntents apart.
        assertEquals("settings", shadowOf(first.actions[0].actionIntent).getSavedIntent().getStringExtra("rider-alert"));

        // Already alerted numbers in another order post nothing, and a non-array string fails to
        // parse and is dropped, so the same Notification object remains.
        bridge("notifyNewOrders", "[\"A1002\",\"A1001\"]");
        bridge("notifyNewOrders", "A1003");
        assertSame(first, latest());
        // A1001 was alerted earlier, while A1003 was never recorded because its earlier input
        // failed to parse. The replacement alert therefore lists A1003 alone.
        bridge("notifyNewOrders", "[\"A1001\",\"A1003\"]");
        assertEquals(1, notifications.size());
        assertEquals("A1003", text(latest()));
    }

    @Test public void settingsShapeTheNextAlert() throws Exception {
        open();
        Uri ring = Uri.parse("content://media/internal/audio/media/7");
        // A new ringtone and vibration turned off move the alert to a new channel. That channel
        // carries the URI, no vibration and high importance, and "repeat" makes the alert
        // insistent.
        bridge("configureOrderAlerts", ring.toString(), "repeat", false);
        bridge("notifyNewOrders", "[\"A1\"]");
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(latest().getChannelId());
        assertEquals(ring, channel.getSound());
        assertFalse(channel.shouldVibrate());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue((latest().flags & Notification.FLAG_INSISTENT) != 0);

        // An empty ringtone falls back to the default notification sound, and "once" leaves the
        // insistent flag clear.
        bridge("configureOrderAlerts", "", "once", true);
        bridge("notifyNewOrders", "[\"A2\"]");
        channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(latest().getChannelId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
        assertTrue(channel.shouldVibrate());
        assertEquals(0, latest().flags & Notification.FLAG_INSISTENT);
    }

    @Test public void logoutCancelsAndForgets() throws Exception {
        open();
        bridge("notifyNewOrders", "[\"A1\"]");
        // Logout cancels the alert and forgets alerted numbers, so A1 alerts again afterwards.
        bridge("stopOrderAlerts");
        assertNull(latest());
        bridge("notifyNewOrders", "[\"A1\"]");
        assertEquals("A1", text(latest()));
    }

    @Test public void settingsOpenTheChannelSettingsOnce() throws Exception {
        open();
        bridge("showAlertSettings");
        Intent sent = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, sent.getAction());
        assertEquals("cn.callenor.rider", sent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(sent.getStringExtra(Settings.EXTRA_CHANNEL_ID) != null);

        // A launch carrying the "settings" extra opens the channel settings once, and a later
        // pause and resume must not open them again.
        launch(new Intent().putExtra("rider-alert", "settings"));
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, nextStarted().getAction());
        controller.pause().resume();
        assertNull(nextStarted());
    }

    @Test public void notificationPermissionIsAskedOnce() {
        // Launching without the notification permission triggers a request with code 54.
        launchAsIs(new Intent());
        assertEquals(54, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(54, new String[0], new int[0]);
        controller.pause().resume();
        // getNextStartedActivity is read raw here, so a repeated permission request after the
        // result and a resume would show up and fail the test.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void alertCallsNeedALocalPage() throws Exception {
        open();
        // After routing to a foreign page, neither a notification nor a settings intent may
        // appear.
        route("https://other.example/");
        bridge("notifyNewOrders", "[\"A1\"]");
        bridge("showAlertSettings");
        assertNull(latest());
        assertNull(nextStarted());
    }
}
