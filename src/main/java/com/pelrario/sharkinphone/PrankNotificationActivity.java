package com.pelrario.sharkinphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelrario.sharkinphone.service.ServiceActions;
import com.pelrario.sharkinphone.service.SharkPopupService;
import com.pelrario.sharkinphone.service.UiGLService;
import com.pelrario.sharkinphone.utils.AppSettings;

/**
 * The app's start: shows the settings and sets each prank going. Opened from a prank's
 * notification with the stopPrank extra, it stops both pranks.
 */
public class PrankNotificationActivity extends Activity {

    private EditText delay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prank_notification);

        CheckBox bark = findViewById(R.id.bark);
        bark.setChecked(AppSettings.getBarkState(this));
        bark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppSettings.setBarkState(PrankNotificationActivity.this, checked);
            }
        });
        CheckBox notification = findViewById(R.id.notification);
        notification.setChecked(AppSettings.getNotification(this));
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppSettings.setNotification(PrankNotificationActivity.this, checked);
            }
        });
        delay = findViewById(R.id.delay);
        delay.setText(String.valueOf(AppSettings.getBarkDelayTime(this) / 1000));

        findViewById(R.id.start_shark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setServiceRunning(true);
                sendAction(UiGLService.class, ServiceActions.startForegroundAction);
            }
        });
        findViewById(R.id.start_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String seconds = delay.getText().toString().trim();
                if (seconds.isEmpty()) {
                    delay.setError(getString(R.string.delay_missing));
                    return;
                }
                AppSettings.setBarkDelayTime(PrankNotificationActivity.this, Integer.parseInt(seconds) * 1000);
                sendAction(SharkPopupService.class, ServiceActions.startForegroundAction);
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPranks();
            }
        });

        if (getIntent().getBooleanExtra("com.pelrario.service.action.stopPrank", false)) {
            stopPranks();
        }
    }

    private void stopPranks() {
        setServiceRunning(false);
        sendAction(UiGLService.class, ServiceActions.stopForegroundAction);
        sendAction(SharkPopupService.class, ServiceActions.stopForegroundAction);
    }

    private void sendAction(Class<?> service, String action) {
        startService(new Intent(this, service).setAction(action));
    }

    // Read by BootReceiver to bring the shark overlay back after a reboot.
    private void setServiceRunning(boolean running) {
        getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit()
                .putBoolean("service_running", running).commit();
    }
}
