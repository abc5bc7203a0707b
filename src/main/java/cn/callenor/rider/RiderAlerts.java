package cn.callenor.rider;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * New-order alerts for the rider pages: one notification on a high-importance channel whose sound
 * and vibration follow the saved settings, for order numbers not alerted since the last logout.
 */
final class RiderAlerts {
    private static final String PREFS = "rider-alerts";
    private static final int NOTIFICATION = 1;

    private RiderAlerts() {}

    /** Asks once for the notification permission and creates the alert channel where missing. */
    static void start(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("asked", false)
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("asked", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 54);
        }
        channel(activity);
    }

    /**
     * Saves the settings. A channel's sound and vibration are fixed when it is created, so a new
     * ringtone or vibrate setting replaces the channel with one under a new id.
     */
    static void configure(Context context, String ringtone, String repeatMode, boolean vibrate) {
        SharedPreferences prefs = prefs(context);
        String sound = ringtone != null ? ringtone : "";
        SharedPreferences.Editor editor = prefs.edit().putString("ringtone", sound)
                .putString("repeat", repeatMode).putBoolean("vibrate", vibrate);
        if (!sound.equals(prefs.getString("ringtone", ""))
                || vibrate != prefs.getBoolean("vibrate", true)) {
            context.getSystemService(NotificationManager.class)
                    .deleteNotificationChannel(channelId(prefs));
            editor.putInt("channel", prefs.getInt("channel", 0) + 1);
        }
        editor.apply();
        channel(context);
    }

    /** orderNos is a JSON array of order numbers; only those not alerted before are notified. */
    static void submit(Context context, String orderNos) {
        SharedPreferences prefs = prefs(context);
        Set<String> alerted = new HashSet<>(prefs.getStringSet("alerted", Collections.emptySet()));
        List<String> fresh = new ArrayList<>();
        try {
            JSONArray values = new JSONArray(orderNos);
            for (int i = 0; i < values.length(); i++) {
                String number = values.getString(i);
                if (alerted.add(number)) fresh.add(number);
            }
        } catch (JSONException exception) {
            return;
        }
        if (fresh.isEmpty()) return;
        prefs.edit().putStringSet("alerted", alerted).apply();
        Notification notification = new Notification.Builder(context, channel(context))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("您有 " + fresh.size() + " 个新订单")
                .setContentText(String.join("、", fresh))
                .setAutoCancel(true)
                .setContentIntent(open(context, 1, "hall"))
                .addAction(new Notification.Action.Builder(
                        null, "提醒设置", open(context, 2, "settings")).build())
                .build();
        // Insistent: the sound repeats until the rider opens or dismisses the notification.
        if ("repeat".equals(prefs.getString("repeat", "once"))) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION, notification);
    }

    /** Cancels the alert and forgets the alerted numbers; the settings stay. */
    static void logout(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        prefs(context).edit().remove("alerted").apply();
    }

    /** Opens the system's settings for the alert channel. */
    static void settings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channel(context)));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(context, "无法打开通知设置", Toast.LENGTH_SHORT).show();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String channelId(SharedPreferences prefs) {
        return "orders-" + prefs.getInt("channel", 0);
    }

    /** Creates the channel from the saved settings where it is missing, and returns its id. */
    private static String channel(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = channelId(prefs);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel =
                    new NotificationChannel(id, "新订单提醒", NotificationManager.IMPORTANCE_HIGH);
            String ringtone = prefs.getString("ringtone", "");
            channel.setSound(ringtone.trim().isEmpty()
                            ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ringtone),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(prefs.getBoolean("vibrate", true));
            manager.createNotificationChannel(channel);
        }
        return id;
    }

    private static PendingIntent open(Context context, int request, String alert) {
        Intent intent = new Intent(context, RiderActivity.class).putExtra("rider-alert", alert)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, request, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
