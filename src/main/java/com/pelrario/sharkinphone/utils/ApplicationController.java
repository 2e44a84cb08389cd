/*
 * Keeps the running Application object in a static field once onCreate runs.
 */
package com.pelrario.sharkinphone.utils;

import android.app.Application;

public class ApplicationController extends Application{
    public static final String TAG = ApplicationController.class.getSimpleName();

    private static ApplicationController instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only after super.onCreate returns.
        instance = this;
    }

}
