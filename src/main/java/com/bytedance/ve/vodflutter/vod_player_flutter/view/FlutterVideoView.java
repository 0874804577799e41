/*
 * Builds the platform view's content in the constructor and then passes its surfaces to whatever
 * engine is attached. The view's lifecycle callbacks call render with the new surface when it is
 * created and with null when it is destroyed, and setPlayer pushes a surface that already exists,
 * so attach order does not matter: attach before the surface exists and the creation callback
 * delivers it, attach afterwards and setPlayer does. render does nothing while no engine is
 * attached. dispose detaches the engine and removes the view from the factory's registry.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ss.ttvideoengine.TTVideoEngine;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * The player's platform view: a container holding a TextureView, or a SurfaceView when the creation
 * params say {"isSurfaceView": true}. The engine set by setPlayer renders into that view's surface.
 */
public class FlutterVideoView implements PlatformView {
    private final int mViewId;
    private final FrameLayout mContainer;
    private final View mVideoView;
    @Nullable
    private TTVideoEngine mVideoEngine;

    FlutterVideoView(Context context, int viewId, Object args) {
        mViewId = viewId;
        mContainer = new FrameLayout(context);
        // Any args that is not a map, or a flag that is missing or not true, falls back to a
        // TextureView; Boolean.TRUE.equals also avoids a cast on a value that is not a Boolean.
        boolean surfaceView = args instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) args).get("isSurfaceView"));
        if (surfaceView) {
            SurfaceView view = new SurfaceView(context);
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    render(holder.getSurface());
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    // Clears the engine's surface while the holder's surface is being torn down,
                    // so the engine does not keep drawing into it.
                    render(null);
                }
            });
            mVideoView = view;
        } else {
            TextureView view = new TextureView(context);
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    // Each call wraps the texture in a new Surface; setPlayer makes its own
                    // wrapper around the same texture.
                    render(new Surface(surface));
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                    render(null);
                    // Returning true tells the TextureView to release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
                }
            });
            mVideoView = view;
        }
        mContainer.addView(mVideoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public View getView() {
        return mContainer;
    }

    @Override
    public void dispose() {
        // Only the reference is dropped; dispose does not call setSurface, so the engine is not
        // told that this view is gone.
        mVideoEngine = null;
        FlutterVideoViewFactory.remove(mViewId);
    }

    public View getVideoView() {
        return mVideoView;
    }

    public boolean isSurfaceView() {
        return mVideoView instanceof SurfaceView;
    }

    /** Sends the engine's output to this view's surface, now if it exists, else once it is created. */
    public void setPlayer(TTVideoEngine engine) {
        mVideoEngine = engine;
        if (isSurfaceView()) {
            Surface surface = ((SurfaceView) mVideoView).getHolder().getSurface();
            // A surface that exists but is not valid is sent as null, which clears the engine's
            // output until surfaceCreated sends the real one.
            render(surface != null && surface.isValid() ? surface : null);
        } else {
            SurfaceTexture texture = ((TextureView) mVideoView).getSurfaceTexture();
            // getSurfaceTexture is null until the texture is available; at that point
            // onSurfaceTextureAvailable makes the call instead.
            render(texture != null ? new Surface(texture) : null);
        }
    }

    /** The TextureView's current frame, or null while it has none. */
    @Nullable
    public Bitmap snapshot() {
        // Always null for a SurfaceView.
        return mVideoView instanceof TextureView ? ((TextureView) mVideoView).getBitmap() : null;
    }

    private void render(@Nullable Surface surface) {
        // With no engine attached, surface events are dropped rather than kept, so a later
        // setPlayer has to fetch the current surface again.
        if (mVideoEngine != null) {
            mVideoEngine.setSurface(surface);
        }
    }
}
