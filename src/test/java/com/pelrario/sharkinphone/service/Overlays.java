package com.pelrario.sharkinphone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.pelrario.sharkinphone.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the parts that Robolectric leaves out of the overlay tests: the compositor that makes a
 * TextureView available, and media of a known length. Every player made is kept in order.
 */
final class Overlays {
    static final int DURATION = 2000;
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    static void setUp() {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An asset is told apart by its offset in the resource table.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
    }

    static <T extends Service> ServiceController<T> start(Class<T> service) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), service)
                .setAction(ServiceActions.startForegroundAction);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    static DataSource asset(String name) throws IOException {
        return DataSource.toDataSource("offset "
                + RuntimeEnvironment.getApplication().getAssets().openFd(name).getStartOffset());
    }

    static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    static void makeSurfaceAvailable() {
        TextureView view = windows().get(0).findViewById(R.id.surface);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
    }

    static boolean rendererRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VideoTextureRenderer") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
