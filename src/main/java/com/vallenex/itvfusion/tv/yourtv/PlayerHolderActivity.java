/*
 * Base activity that borrows the app-wide player from AndroidTvApp while visible and shows its
 * video in a SurfaceView placed beneath the screen's other views. On each resume, takePlayer waits
 * until the enter animation has finished, and onPause hands the player back through holdPlayer and
 * drops it. Video is attached only once a player is held, the animation has finished and a surface
 * exists, so whichever of takePlayer or surfaceCreated comes last does the attach. Subclasses can
 * hook onTakePlayer and change the container id.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.player.PlayerHolder;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

import java.util.Locale;

public abstract class PlayerHolderActivity extends BaseTvActivity implements PlayerHolder, MinervaPlayerCallback {

    /**
     * Per-instance tag, suffixed in onCreate with the subclass's simple name.
     */
    private String TAG = "PlayerHolderActivity-";

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; null while no surface exists.
     */
    private Surface surface;

    /**
     * Reset on every resume, so takePlayer runs at most once per resume.
     */
    private boolean mEnterAnimationComplete;

    private MinervaPlayer mPlayer;

    private SurfaceHolder.Callback mSurfaceCallback;
    private SurfaceView mSurfaceView;
    private FrameLayout mVideoParent;
    private boolean mResumed;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG += getClass().getSimpleName();
        mResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEnterAnimationComplete = false;
        mResumed = true;
    }

    @Override
    protected void onPause() {
        ItvLog.d(TAG, "onPause()");
        mResumed = false;
        if (mPlayer != null) {
            AndroidTvApp.getInstance().holdPlayer(mPlayer, this);
            mPlayer.removePlayerListener(this);
            mPlayer = null;
        }

        super.onPause();
    }

    /**
     * Set to null after onPause().
     */
    @Override
    public MinervaPlayer getPlayer() {
        return mPlayer;
    }

    private void takePlayer() {
        mPlayer = AndroidTvApp.getInstance().takePlayer(this);
        // When the app has no player to give, this returns early and getPlayer stays null.
        if (mPlayer == null) {
            return;
        }
        mSurfaceView = findViewById(R.id.video_surface);
        // On later resumes the view added before is found by id, so the container is not added a
        // second time.
        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(this);
            mSurfaceView.setId(R.id.video_surface);
            mVideoParent = new FrameLayout(this);
            mVideoParent.setId(R.id.video_surface_container);
            mVideoParent.addView(mSurfaceView, 0);
            // video goes below the other children of the container
            ViewGroup vg = findViewById(getVideoContainerId());
            vg.addView(mVideoParent, 0);
        }
        mVideoParent.setVisibility(View.VISIBLE);
        // Registered only once, since the callback stays on the holder across later resumes.
        if (mSurfaceCallback == null) {
            mSurfaceCallback = createSurfaceCallback();
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.setFormat(PixelFormat.RGBA_8888);
            holder.addCallback(mSurfaceCallback);
        }

        showPlayback();

        onTakePlayer();

        // If the surface survived from an earlier resume, surfaceCreated will not fire again, so
        // the attach happens here.
        if (surface != null) {
            onSurfaceCreated();
        }
        mPlayer.addPlayerListener(this);
    }

    private SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surface = surfaceHolder.getSurface();
                onSurfaceCreated();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                ItvLog.d(TAG, String.format(Locale.ROOT, "surfaceChanged: (format: %d) (width: %d) (height: %d)", format, width, height));
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surface = null;
                ItvLog.d(TAG, "surfaceDestroyed");
            }
        };
    }

    protected void onTakePlayer() {
    }

    private void onSurfaceCreated() {
        ItvLog.d(TAG, "onSurfaceCreated");
        if (mPlayer != null && mEnterAnimationComplete && surface != null) {
            // A player still bound to another activity is suspended and attached to this one
            // before it receives the surface.
            if (mPlayer.getActivity() != this) {
                mPlayer.suspend(1);
                mPlayer.onAttach(this);
            }
            mPlayer.setVideoSurface(surface);
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        ItvLog.d(TAG, "onEnterAnimationComplete");
        // Ignored when the activity is not resumed, or when the animation was already handled
        // during this resume.
        if (!mEnterAnimationComplete && mResumed) {
            mEnterAnimationComplete = true;
            takePlayer();
        }
    }

    @Override
    public void onError(int playMode, int playError) {
        hidePlayback();
    }

    @Override
    public void onInfo(int playMode, int playInfoEvent, int playInfoData) {

    }

    @Override
    public void onPlayComplete() {
        if (mVideoParent != null) {
            mVideoParent.setVisibility(View.GONE);
        }
    }

    protected void hidePlayback() {
        if (mVideoParent == null) {
            return;
        }
        ItvLog.d(TAG, "hidePlayback()");
        ViewGroup.MarginLayoutParams lp = getMarginParams();
        // Instead of changing visibility, this moves the container's top-left corner to the last
        // pixel column and row of the screen, e.g. 1919 and 1079 on a 1920 by 1080 screen.
        lp.setMargins(mScrenWidth - 1, mScreenHeight - 1, 0, 0);
        mVideoParent.setLayoutParams(lp);
    }

    protected void showPlayback() {
        if (mVideoParent == null) {
            return;
        }
        ItvLog.d(TAG, "showPlayback()");
        ViewGroup.MarginLayoutParams lp = getMarginParams();
        lp.setMargins(0,0,0,0);
        mVideoParent.setLayoutParams(lp);
    }

    /**
     * Reuses the existing params when they already carry margins, otherwise builds new ones with
     * the same width and height; callers set them back on the view to apply the change.
     */
    private ViewGroup.MarginLayoutParams getMarginParams() {
        ViewGroup.LayoutParams params = mVideoParent.getLayoutParams();
        ViewGroup.MarginLayoutParams lp;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            lp = (ViewGroup.MarginLayoutParams) params;
        } else {
            lp = new ViewGroup.MarginLayoutParams(params.width, params.height);
        }
        return lp;
    }

    @Override
    public void onBackPressed() {
        // With a player held and no fragment on the back stack, the activity is finished, and
        // super.onBackPressed still runs afterwards.
        if (mPlayer != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
        super.onBackPressed();
    }

    protected int getVideoContainerId() {
        return R.id.container;
    }
}
