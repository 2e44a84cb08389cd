package com.pelrario.sharkinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrario.sharkinphone.service.ServiceActions;
import com.pelrario.sharkinphone.service.SharkPopupService;
import com.pelrario.sharkinphone.service.UiGLService;
import com.pelrario.sharkinphone.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrankNotificationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PrankNotificationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrankNotificationActivity.class, intent).setup().get();
    }

    private void assertStarted(Class<?> service, String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    private boolean serviceRunning() {
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("service_running", false);
    }

    private void assertBothStopped() {
        assertStarted(UiGLService.class, ServiceActions.stopForegroundAction);
        assertStarted(SharkPopupService.class, ServiceActions.stopForegroundAction);
        assertFalse(serviceRunning());
    }

    @Test
    public void launcherShowsTheSettingsAndStartsEachPrank() {
        Activity activity = launch();
        CheckBox bark = activity.findViewById(R.id.bark);
        CheckBox notification = activity.findViewById(R.id.notification);
        EditText delay = activity.findViewById(R.id.delay);
        assertTrue(bark.isChecked());
        assertTrue(notification.isChecked());
        assertEquals("30", delay.getText().toString());

        bark.performClick();
        notification.performClick();
        delay.setText("5");
        activity.findViewById(R.id.start_popup).performClick();
        assertStarted(SharkPopupService.class, ServiceActions.startForegroundAction);
        assertFalse(AppSettings.getBarkState(app));
        assertFalse(AppSettings.getNotification(app));
        assertEquals(5000, AppSettings.getBarkDelayTime(app));

        activity.findViewById(R.id.start_shark).performClick();
        assertStarted(UiGLService.class, ServiceActions.startForegroundAction);
        assertTrue(serviceRunning());
    }

    @Test
    public void stopButtonAndNotificationTapStopBothPranks() {
        Activity activity = launch();
        activity.findViewById(R.id.start_shark).performClick();
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.stop).performClick();
        assertBothStopped();

        activity.findViewById(R.id.start_shark).performClick();
        shadowOf(app).clearStartedServices();
        Intent tap = new Intent(app, PrankNotificationActivity.class)
                .putExtra("com.pelrario.service.action.stopPrank", true);
        Robolectric.buildActivity(PrankNotificationActivity.class, tap).setup();
        assertBothStopped();
    }

    @Test
    public void emptyDelayStartsNothing() {
        Activity activity = launch();
        EditText delay = activity.findViewById(R.id.delay);
        delay.setText("");
        activity.findViewById(R.id.start_popup).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(delay.getError());
    }
}
