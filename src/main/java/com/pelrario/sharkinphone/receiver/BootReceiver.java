/*
 * Restarts the video overlay service when this receiver gets a broadcast, but only if a saved flag
 * says it was running. The flag lives in private preferences named after the app name string.
 */
package com.pelrario.sharkinphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrario.sharkinphone.R;
import com.pelrario.sharkinphone.service.ServiceActions;
import com.pelrario.sharkinphone.service.UiGLService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //restarting the service if it was running before
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // A missing flag counts as false, so nothing starts until the flag has been saved as true.
        if (prefs.getBoolean("service_running", false)) {
            Intent serviceIntent = new Intent(context, UiGLService.class);
            serviceIntent.setAction(ServiceActions.startForegroundAction);
            context.startService(serviceIntent);
        }

    }
}
