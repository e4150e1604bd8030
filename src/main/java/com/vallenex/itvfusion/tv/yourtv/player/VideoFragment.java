/*
 * Hosts video playback on a SurfaceView that lives in the activity layout, not in this fragment's
 * own view. onRootViewCreated finds that view once and registers an internal surface callback.
 * That callback forwards surface events to a client callback and tracks whether a surface exists.
 * A client set later through setSurfaceHolderCallback is told at once if the surface already
 * exists. When a resource flag allows it, video size changes resize the surface to fit its
 * container while keeping the video's aspect ratio.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.PlaybackOverlaySupportFragment;

import com.vallenex.itvfusion.tv.yourtv.R;

public class VideoFragment extends PlaybackOverlaySupportFragment {

    private static final String TAG = "VideoFragment";

    static final int SURFACE_NOT_CREATED = 0;
    static final int SURFACE_CREATED = 1;

    SurfaceHolder.Callback mMediaPlaybackCallback;
    /**
     * This is SURFACE_CREATED only while mVideoSurface is non-null, because onDestroyView clears
     * both together.
     */
    int mState = SURFACE_NOT_CREATED;
    SurfaceView mVideoSurface;
    private boolean mResizePlayerView;
    protected float videoAspectRatio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        mResizePlayerView = resources.getBoolean(R.bool.setting_player_resize_view);
        // A ratio of 0 lets the surface follow the video size. Any other value turns off resizing
        // in onVideoSizeChanged.
        videoAspectRatio = resources.getFraction(R.fraction.video_view_aspect_ratio, 1, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        setBackgroundType(BG_LIGHT);
        return root;
    }

    /**
     * Must be called once the activity layout holding video_surface exists. Until then the lookup
     * returns null, and a later call tries again.
     */
    public void onRootViewCreated() {
        setupVideoSurface();
    }

    private void setupVideoSurface() {
        // Already set up, so repeated calls do not add a second callback.
        if (mVideoSurface != null)
            return;

        mVideoSurface = getActivity().findViewById(R.id.video_surface);

        if (mVideoSurface == null)
            return;

        // When the view is GONE, the surface is treated as already created: the holder goes to any
        // client callback and the state is set without waiting for a system callback.
        if (mVideoSurface.getVisibility() == View.GONE) {
            if (mMediaPlaybackCallback != null) {
                mMediaPlaybackCallback.surfaceCreated(mVideoSurface.getHolder());
            }
            mState = SURFACE_CREATED;
        }
        mVideoSurface.getHolder().addCallback(mInternalCallback);
    }

    SurfaceHolder.Callback mInternalCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            if (mMediaPlaybackCallback != null) {
                mMediaPlaybackCallback.surfaceCreated(holder);
            }
            mState = SURFACE_CREATED;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mMediaPlaybackCallback != null) {
                mMediaPlaybackCallback.surfaceChanged(holder, format, width, height);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mMediaPlaybackCallback != null) {
                mMediaPlaybackCallback.surfaceDestroyed(holder);
            }
            mState = SURFACE_NOT_CREATED;
        }
    };

    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mMediaPlaybackCallback = callback;
        // A client registered after the surface exists would otherwise miss surfaceCreated, so it
        // is replayed here with the current holder.
        if (mMediaPlaybackCallback != null && mState == SURFACE_CREATED) {
            mMediaPlaybackCallback.surfaceCreated(mVideoSurface.getHolder());
        }
    }

    @Override
    protected void onVideoSizeChanged(int width, int height) {
        if (mResizePlayerView && videoAspectRatio == 0) {
            setSurfaceViewSize(width, height);
        }
    }

    private void setSurfaceViewSize(int videoWidth, int videoHeight) {
        if (videoWidth == 0 || videoHeight == 0)
            return;
        View surfaceContainer = (View)mVideoSurface.getParent();
        int containerWidth = surfaceContainer.getWidth(),
                containerHeight = surfaceContainer.getHeight();

        // The video size is used as is, so that its aspect ratio is kept when compared.
        int width = videoWidth;
        int height = videoHeight;


        ViewGroup.LayoutParams layoutParams = mVideoSurface.getLayoutParams();

        // Compares the container's aspect ratio with the video's by cross-multiplying. For
        // example, with a 1920x1080 container and 640x480 video, 1920*480 = 921600 > 640*1080 =
        // 691200, so the container is wider and the height fills it.
        if(containerWidth*height > width*containerHeight){
            layoutParams.height = containerHeight;
            // Multiplying before dividing keeps integer precision: 1080 * 640 / 480 = 1440.
            layoutParams.width = containerHeight * width/ height;
        } else {
            layoutParams.width = containerWidth;
            layoutParams.height = containerWidth * height/ width;
        }
        mVideoSurface.setLayoutParams(layoutParams);
    }

    public SurfaceView getSurfaceView() {
        return mVideoSurface;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that the next view looks the surface up again.
        mVideoSurface = null;
        mState = SURFACE_NOT_CREATED;
        super.onDestroyView();
    }

    public static Context getContext(Fragment fragment) {
        // API 23 and above use Fragment.getContext; older levels fall back to the activity.
        if (Build.VERSION.SDK_INT >= 23)
            return fragment.getContext();
        //noinspection deprecation
        return fragment.getActivity();
    }


}
