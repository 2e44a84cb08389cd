/*
 * Runs a foreground service that covers the screen with a system overlay looping a bundled shark
 * video. A start request adds the window once and may post a notification. The TextureView then
 * calls onSurfaceTextureAvailable, which records the size and hands the surface to playVideo. Each
 * time a clip completes, the player is freed and playVideo runs again on the same surface, picking
 * at random whether the view is mirrored. Setup failures rebuild the view through the handler, and
 * onDestroy or the surface callbacks free the player, renderer and asset descriptor.
 */
package com.pelrario.sharkinphone.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.pelrario.sharkinphone.PrankNotificationActivity;
import com.pelrario.sharkinphone.R;
import com.pelrario.sharkinphone.gl.VideoTextureRenderer;
import com.pelrario.sharkinphone.utils.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class UiGLService extends Service implements TextureView.SurfaceTextureListener {

    private LayoutInflater layoutInflater;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;
    private VideoTextureRenderer renderer;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    /**
     * Retry path for a failed player setup. After the renderer is released, the view is removed
     * and a freshly inflated one is added. This makes the TextureView create a new surface and
     * call onSurfaceTextureAvailable again. Errors during the rebuild are swallowed.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                windowManager.removeView(overlayView);
                overlayView = layoutInflater.inflate(R.layout.main, null);
                textureView = overlayView.findViewById(R.id.surface);
                textureView.setSurfaceTextureListener(UiGLService.this);
                windowManager.addView(overlayView, layoutParams);
            } catch (Exception e) {
            }
            return false;
        }
    });
    private Matrix transform;
    private AssetFileDescriptor videoFd;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * playVideo shuffles this list and plays its first entry, so with one name the same clip plays
     * every time.
     */
    private static final String[] videoAssets = {"shark_video.mp4"};
    private boolean needsRestart;
    private String currentVideo;
    private ArrayList<String> videoList;
    /**
     * Set in onPrepared and checked before stop in both teardown paths, so only a prepared player
     * is stopped.
     */
    private boolean prepared;
    /**
     * A value is picked at random for each clip. Only 180 changes anything: it mirrors the video,
     * while 90 and 360 leave it as is. So one clip in three is mirrored on average.
     */
    int[] rotations = new int[]{90, 180, 360};
    private boolean overlayShown;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        videoList = new ArrayList<String>(Arrays.asList(videoAssets));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The constant is on the left, so an intent with no action matches neither branch and
            // is simply ignored.
            if (ServiceActions.startForegroundAction.equals(intent.getAction())) {
                // Repeated start requests reuse the window already shown rather than stacking
                // overlays.
                if (!overlayShown) {
                    addOverlay();
                }
                showForegroundNotification();
            } else if (ServiceActions.stopForegroundAction.equals(intent.getAction())) {
                stopForeground(true);
                stopSelf();
            }
        } else {
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which lands in
        // the null-intent branch above.
        return START_STICKY;
    }

    private void showForegroundNotification() {
        //return if notifications are turned off in the settings
        if (!AppSettings.getNotification(this))
            return;
        Intent i = new Intent(this, PrankNotificationActivity.class);
        i.putExtra("com.pelrario.service.action.stopPrank", true);
        i.putExtra(ServiceActions.stopForegroundAction, true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent with these.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.tap_to_stop))
                .build();
        startForeground(999, notification);
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_lollipop : R.mipmap.ic_launcher;
    }

    @Override
    public void onDestroy() {
        try {
            // Pending rebuilds are cancelled first, so none can re-add the view after it is
            // removed.
            handler.removeCallbacksAndMessages(null);
            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                // stop is only called on a player that got as far as onPrepared.
                if (prepared) {
                    mediaPlayer.stop();
                    prepared = false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                videoFd.close();
            }
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        } catch (Exception e) {

        } finally {
            // Cleared in finally, so a later start request can add the window again whichever step
            // above throws.
            overlayShown = false;
        }
        super.onDestroy();
    }

    private void addOverlay() {
        overlayView = layoutInflater.inflate(R.layout.main, null);
        textureView = overlayView.findViewById(R.id.surface);
        textureView.setSurfaceTextureListener(this);

        // Full-screen, translucent system overlay that never takes focus and is pinned to
        // portrait, so the app underneath keeps its input.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        try {
            windowManager.addView(overlayView, layoutParams);
            overlayShown = true;
        } catch (Exception e) {
        }
    }

    private void startPlayback(SurfaceTexture surface) {
        if(textureView.isAvailable()) {
             playVideo(surface);
        }
    }

    private void playVideo(final SurfaceTexture st) {
        // The renderer outlives each clip: the completion loop reuses it, and only teardown or a
        // rebuild sets it to null.
        if (renderer == null) {
            renderer = new VideoTextureRenderer(this, st,
                    surfaceWidth, surfaceHeight);
        }
        // A fresh player is made for each clip, since the completion listener releases the
        // previous one.
        mediaPlayer = new MediaPlayer();
        transform = null;
        try {
            Collections.shuffle(videoList, new Random(System.nanoTime()));
            currentVideo = videoList.get(0);
            videoFd = getAssets().openFd(currentVideo);
            prepared = false;
            mediaPlayer.setDataSource(videoFd.getFileDescriptor(),
                    videoFd.getStartOffset(), videoFd.getLength());
            // Final so the completion listener can release this exact Surface before the next clip
            // wraps the texture in a new one.
            final Surface videoSurface = new Surface(renderer.getVideoTexture());
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    // Example: nextInt(3) returning 1 picks 180, so the view is mirrored.
                    // Returning 0 or 2 picks 90 or 360, and setTransform(null) restores the
                    // identity matrix.
                    int rotation = rotations[new Random().nextInt(rotations.length)];
                    Log.e("RV", "" + rotation);
                    if (rotation == 180) {
                        textureView.setTransform(createMirrorMatrix(true));
                    } else {
                        textureView.setTransform(transform);
                    }
                    mp.start();
                    prepared = true;

                }
            });
            mediaPlayer.prepareAsync();
            renderer.setSurfaceSize(surfaceWidth, surfaceHeight);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.e("Inside", "onCompleted");
                    if (mp != null) {
                        try {
                            mp.reset();
                            mp.release();
                            // Each loop wraps the renderer's texture in a new Surface, so the old
                            // one is released here.
                            videoSurface.release();
                            videoFd.close();
                            System.gc();
                        } catch (IOException e) {

                        }
                    }
                    // Loops the video on the same SurfaceTexture with the existing renderer,
                    // reshuffling and rerolling the mirror each time.
                    startPlayback(st);
                }
            });
        } catch (IOException e) {
            // A missing or unreadable asset is treated as fatal and throws out of the surface
            // callback.
            throw new RuntimeException(
                    "Could not open input video!:" + currentVideo);
        } catch (IllegalArgumentException e) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    videoFd.close();
                    System.gc();
                } catch (IOException e1) {
                }
            }
            // Other setup failures retry after 10 ms by rebuilding the view through the handler.
            handler.sendEmptyMessageDelayed(0, 10);

        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,
            int width, int height) {
        // A new surface has arrived, so any queued rebuild is cancelled.
        handler.removeCallbacksAndMessages(null);
        surfaceWidth = width;
        surfaceHeight = height;
        startPlayback(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
            int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                if (prepared) {
                    mediaPlayer.stop();
                    prepared = false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                videoFd.close();
            }
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            System.gc();
        } catch (Exception e) {

        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (needsRestart) {
            startPlayback(surface);
            needsRestart = false;
        }
    }

    private Matrix createMirrorMatrix(boolean horizontalOnly) {
        // The pivot comes from the display size, not the view's. With a 1080 x 1920 display the
        // pivot is (540, 960), so x = 0 maps to x = 1080.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Matrix transform = new Matrix();

        //mirrors the video horizontally, or flips it on both axes
        if (horizontalOnly) {
            transform.setScale(-1, 1, metrics.widthPixels / 2, metrics.heightPixels / 2);
        } else {
            transform.setScale(-1, -1, metrics.widthPixels / 2, metrics.heightPixels / 2);
        }
        return transform;
    }

}
