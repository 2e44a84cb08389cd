/*
 * Persists bark, notification and bark-delay settings in a private SharedPreferences file named by
 * the app_name string resource, and each setter and getter reopens that same file. Setters write
 * with commit, which saves synchronously on the calling thread; its boolean result is not checked.
 */
package com.pelrario.sharkinphone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrario.sharkinphone.R;

public class AppSettings {
    public static void setBark(Context context, boolean enabled) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        // This is the same "bark" key that setBarkState writes, so either setter changes what both
        // bark getters read.
        prefsEdit.putBoolean("bark", enabled);
        prefsEdit.commit();
    }

    public static boolean getBark(Context context) {
        // Returns false when "bark" was never written, while getBarkState returns true for that
        // same unset key.
        return context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("bark", false);
    }

    public static void setNotification(Context context, boolean enabled) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        prefsEdit.putBoolean("notification", enabled);
        prefsEdit.commit();
    }

    public static boolean getNotification(Context context) {
        // Notifications count as enabled until a value is stored.
        return context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("notification", true);
    }

    public static void setBarkDelayTime(Context context, int delayTime) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        prefsEdit.putInt("bark_delay_time", delayTime);
        prefsEdit.commit();
    }

    public static int getBarkDelayTime(Context context) {
        // Returns 30000 until setBarkDelayTime stores a value; no range check is applied on write
        // or read.
        return context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("bark_delay_time", 30000);
    }

    public static void setBarkState(Context context, boolean state) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        prefsEdit.putBoolean("bark", state);
        prefsEdit.commit();
    }

    public static boolean getBarkState(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("bark", true);
    }
}
