package com.pelrario.sharkinphone.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelrario.sharkinphone.R;
import com.pelrario.sharkinphone.service.ServiceActions;
import com.pelrario.sharkinphone.service.UiGLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void setServiceRunning(boolean running) {
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putBoolean("service_running", running).commit();
    }

    @Test
    public void bootRestartsTheSharkOverlayWhenItWasRunning() {
        setServiceRunning(true);
        Intent started = boot();
        assertEquals(UiGLService.class.getName(), started.getComponent().getClassName());
        assertEquals(ServiceActions.startForegroundAction, started.getAction());
    }

    @Test
    public void bootStartsNothingWhenItWasNotRunning() {
        assertNull(boot());
        setServiceRunning(false);
        assertNull(boot());
    }
}
