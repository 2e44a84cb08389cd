package com.pelrario.sharkinphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelrario.sharkinphone.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UiGLServiceTest {

    @Before
    public void setUp() {
        Overlays.setUp();
    }

    @Test
    public void overlayLoopsTheSharkVideoUntilStopped() throws Exception {
        ServiceController<UiGLService> controller = Overlays.start(UiGLService.class);
        UiGLService service = controller.get();
        assertEquals(1, Overlays.windows().size());
        assertEquals(999, shadowOf(service).getLastForegroundNotificationId());

        Overlays.makeSurfaceAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Overlays.players.size());
        assertEquals(Overlays.asset("shark_video.mp4"), Overlays.players.get(0).getDataSource());
        assertEquals(State.STARTED, Overlays.players.get(0).getState());
        assertTrue(Overlays.rendererRunning());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Overlays.DURATION));
        assertEquals(State.END, Overlays.players.get(0).getState());
        assertEquals(2, Overlays.players.size());
        assertEquals(State.STARTED, Overlays.players.get(1).getState());

        service.onStartCommand(new Intent(service, UiGLService.class)
                .setAction(ServiceActions.stopForegroundAction), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(Overlays.windows().isEmpty());
        assertEquals(State.END, Overlays.players.get(1).getState());
        assertFalse(Overlays.rendererRunning());
    }

    @Test
    public void overlayWithoutNotificationWhenTurnedOff() {
        AppSettings.setNotification(RuntimeEnvironment.getApplication(), false);
        UiGLService service = Overlays.start(UiGLService.class).get();
        assertEquals(1, Overlays.windows().size());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }
}
