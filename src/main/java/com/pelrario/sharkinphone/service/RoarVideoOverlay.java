/*
 * Shows a full-screen system overlay that plays a bundled shark video once, optionally with a roar
 * sound, and tells its DismissListener when the clip ends or the window can't be added.
 * Construction adds the window at once. The TextureView then calls onSurfaceTextureAvailable,
 * which records the size and hands the surface to playVideo. playVideo connects a MediaPlayer to
 * the renderer's video texture and prepares it asynchronously, so playback begins in onPrepared.
 * The owner must call dismiss to remove the window and free the players, renderer and asset
 * descriptor; the surface callbacks free the player and renderer when the view's surface goes
 * away.
 */
package com.pelrario.sharkinphone.service;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.pelrario.sharkinphone.R;
import com.pelrario.sharkinphone.gl.VideoTextureRenderer;
import com.pelrario.sharkinphone.utils.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class RoarVideoOverlay implements TextureView.SurfaceTextureListener {

    private LayoutInflater layoutInflater;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;
    private VideoTextureRenderer renderer;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private MediaPlayer roarPlayer;
    /**
     * Retry path for a failed player setup. Releasing the renderer and re-adding a freshly
     * inflated view makes the TextureView build a new surface, which fires
     * onSurfaceTextureAvailable and starts playback again. The handler is bound to the looper of
     * the thread that constructs this object, and errors during the rebuild are swallowed.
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
                textureView.setSurfaceTextureListener(RoarVideoOverlay.this);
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
    private DismissListener listener;
    private Context context;
    /**
     * playVideo shuffles this list and plays its first entry, so with one name the same clip
     * always plays.
     */
    private static final String[] videoAssets = {"shark_roar.mp4"};
    private boolean needsRestart;
    private String currentVideo;
    private ArrayList<String> videoList;
    /**
     * Guards stop() in both teardown paths, because stop is only called on a player that reached
     * onPrepared.
     */
    private boolean prepared;
    private boolean overlayShown;

    /**
     * Creating an instance is what shows the overlay. If the window can't be added, the listener
     * is called before the constructor returns.
     */
    public RoarVideoOverlay(Context context, DismissListener listener) {
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        videoList = new ArrayList<String>(Arrays.asList(videoAssets));
        if (!overlayShown) {
            addOverlay();
        }
    }

    public void dismiss() {
        try {
            // Drops any pending rebuild so a queued retry can't re-add the view after it has been
            // removed.
            handler.removeCallbacksAndMessages(null);
            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
            }
            releaseRoar();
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
        } catch (Exception e) {

        } finally {
            // Reset in finally, so the flag is cleared whichever step above throws.
            overlayShown = false;
        }
    }

    private void addOverlay() {
        overlayView = layoutInflater.inflate(R.layout.main, null);
        textureView = overlayView.findViewById(R.id.surface);
        textureView.setSurfaceTextureListener(this);

        // Full-screen, translucent system overlay that never takes focus, so the app underneath
        // keeps its input while the video plays on top. The window is pinned to portrait.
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
            // With no window, nothing can ever play, so the owner is told at once to wrap up.
            listener.onDismiss();
        }
    }

    private void startPlayback(SurfaceTexture surface) {
        // Skips playback if the surface was torn down before playback was asked for.
        if (textureView.isAvailable()) {
            playVideo(surface);
        }
    }

    private void playVideo(final SurfaceTexture st) {
        // The renderer is kept across calls and is built with the size recorded in
        // onSurfaceTextureAvailable, so that callback must run first.
        if (renderer == null) {
            renderer = new VideoTextureRenderer(context, st,
                    surfaceWidth, surfaceHeight);
        }
        mediaPlayer = new MediaPlayer();
        transform = null;
        try {
            // Seeded with the clock so each run gets a fresh order.
            Collections.shuffle(videoList, new Random(System.nanoTime()));
            currentVideo = videoList.get(0);
            videoFd = context.getAssets().openFd(currentVideo);
            prepared = false;
            mediaPlayer.setDataSource(videoFd.getFileDescriptor(),
                    videoFd.getStartOffset(), videoFd.getLength());
            // The player decodes into the renderer's own texture rather than directly into the
            // view's surface.
            mediaPlayer.setSurface(new Surface(renderer.getVideoTexture()));
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // transform is set to null before preparing, so this resets the view to the
                    // identity matrix.
                    textureView.setTransform(transform);
                    mp.start();
                    // The roar plays alongside the video only when the bark setting is on.
                    if (AppSettings.getBarkState(context)) {
                        playRoar();
                    }
                    prepared = true;
                }
            });
            // Returns at once; playback starts later, in onPrepared.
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
                            mediaPlayer = null;
                            videoFd.close();
                            System.gc();
                        } catch (IOException e) {

                        }
                    }
                    listener.onDismiss();
                }
            });
        } catch (IOException e) {
            // A missing or unreadable asset is treated as fatal.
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

    private void playRoar() {
        // MediaPlayer.create prepares the raw resource synchronously, so start can follow straight
        // away.
        roarPlayer = MediaPlayer.create(context, R.raw.roar);
        roarPlayer.start();

    }

    public void releaseRoar() {
        if (roarPlayer != null) {
            roarPlayer.release();
            roarPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,
            int width, int height) {
        // A usable surface has arrived, so any queued rebuild is cancelled.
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

    public interface DismissListener {
        public void onDismiss();
    }
}
