/*
 * Runs a delayed shark popup. A start request waits for the delay from settings, then builds a
 * RoarVideoOverlay, and may post a foreground notification. When the overlay reports it is done,
 * dismiss launches PrankNotificationActivity and stops the service, and onDestroy then takes the
 * overlay down. A stop request or a null intent stops the service instead.
 */
package com.pelrario.sharkinphone.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelrario.sharkinphone.PrankNotificationActivity;
import com.pelrario.sharkinphone.R;
import com.pelrario.sharkinphone.utils.AppSettings;

@SuppressLint("NewApi")
public class SharkPopupService extends Service {

    private MediaPlayer mediaPlayer;
    private Handler handler = new Handler();
    private RoarVideoOverlay overlay;
    private int delayMillis;

    /**
     * Called through the overlay's DismissListener. stopSelf leads to onDestroy, which dismisses
     * the overlay.
     */
    public void dismiss() {
        launchPrankActivity();
        stopSelf();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    //launch prank app
    private void launchPrankActivity() {
        Intent i = new Intent(this, PrankNotificationActivity.class);
        // Required to start an activity from a service context, which has no task of its own.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("intentfromservice", true);
        startActivity(i);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Read on every start request, so a changed setting applies to the next popup.
            delayMillis = AppSettings.getBarkDelayTime(this);

            if (intent.getAction().equals(ServiceActions.startForegroundAction)) {
                // Example: with a delay setting of 5000, the overlay appears five seconds after
                // the start request, while the notification is posted at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPopup(getApplicationContext());
                    }
                }, delayMillis);
                startForegroundNotification();
            } else if (intent.getAction().equals(ServiceActions.stopForegroundAction)) {
                stopForeground(true);
                stopSelf();
                handler.removeMessages(0);
            }
        } else {
            stopForeground(true);
            stopSelf();
            handler.removeMessages(0);
        }

        return START_STICKY;
    }

    private void startForegroundNotification() {
        //return if notifications are turned off in the settings
        if (!AppSettings.getNotification(this))
            return;

        Intent i = new Intent(this, PrankNotificationActivity.class);
        i.putExtra("intentfromservice", true);
        i.putExtra("com.pelrario.service.action.stopPrank", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT swaps in these extras if a matching PendingIntent already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.tap_to_stop))
                .build();
        // Id 888 differs from the 999 used by UiGLService, so each service keeps its own
        // notification.
        startForeground(888, notification);
    }

    private int getNotificationIcon() {
        // Lollipop and later get a separate white icon resource; older versions use the launcher
        // icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_lollipop : R.mipmap.ic_launcher;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startPopup(Context context) {
        // Only one overlay exists at a time: the previous one is dismissed before the new one is
        // built.
        if (overlay != null) {
            overlay.dismiss();
        }
        overlay = new RoarVideoOverlay(getApplicationContext(), new RoarVideoOverlay.DismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (overlay != null) {
            overlay.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
