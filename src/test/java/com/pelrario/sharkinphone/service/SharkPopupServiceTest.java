package com.pelrario.sharkinphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelrario.sharkinphone.PrankNotificationActivity;
import com.pelrario.sharkinphone.R;
import com.pelrario.sharkinphone.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SharkPopupServiceTest {

    @Before
    public void setUp() {
        Overlays.setUp();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void popupRoarsAfterTheDelayThenOpensTheActivity() throws Exception {
        ServiceController<SharkPopupService> controller = Overlays.start(SharkPopupService.class);
        SharkPopupService service = controller.get();
        assertEquals(888, shadowOf(service).getLastForegroundNotificationId());
        idleFor(29000);
        assertTrue(Overlays.windows().isEmpty());
        idleFor(1000);
        assertEquals(1, Overlays.windows().size());

        Overlays.makeSurfaceAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Overlays.players.size());
        assertEquals(Overlays.asset("shark_roar.mp4"), Overlays.players.get(0).getDataSource());
        assertEquals(State.STARTED, Overlays.players.get(0).getState());
        assertEquals(R.raw.roar, Overlays.players.get(1).getSourceResId());
        assertEquals(State.STARTED, Overlays.players.get(1).getState());
        // Calls that a device refuses in the player's state throw here too.
        Overlays.players.get(0).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);

        idleFor(Overlays.DURATION);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrankNotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("intentfromservice", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(Overlays.windows().isEmpty());
        assertEquals(State.END, Overlays.players.get(1).getState());
        assertFalse(Overlays.rendererRunning());
    }

    @Test
    public void noRoarSoundWhenTurnedOff() {
        AppSettings.setBarkState(RuntimeEnvironment.getApplication(), false);
        ServiceController<SharkPopupService> controller = Overlays.start(SharkPopupService.class);
        idleFor(30000);
        Overlays.makeSurfaceAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Overlays.players.size());
        assertEquals(State.STARTED, Overlays.players.get(0).getState());
        controller.destroy();
    }

    @Test
    public void aSecondStartReplacesTheFirstPopup() {
        ServiceController<SharkPopupService> controller = Overlays.start(SharkPopupService.class);
        controller.startCommand(0, 2);
        idleFor(30000);
        assertEquals(1, Overlays.windows().size());
        controller.destroy();
        assertTrue(Overlays.windows().isEmpty());
    }

    @Test
    public void stopCancelsThePendingPopup() {
        ServiceController<SharkPopupService> controller = Overlays.start(SharkPopupService.class);
        SharkPopupService service = controller.get();
        service.onStartCommand(new Intent(service, SharkPopupService.class)
                .setAction(ServiceActions.stopForegroundAction), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        idleFor(30000);
        assertTrue(Overlays.windows().isEmpty());
    }
}
