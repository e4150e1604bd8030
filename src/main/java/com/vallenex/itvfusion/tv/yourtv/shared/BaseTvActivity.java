/*
 * Sets up a Leanback TV activity whose window background is driven by a shared BackgroundManager,
 * and routes remote-control keys. onCreate attaches the manager and records the screen size.
 * updateBackground drops any pending image request, resets the background to the default colour,
 * then subscribes to a new image promise whose result becomes the background bitmap.
 * appliedImageHash remembers which image is showing, so a repeated result is skipped until pause,
 * a colour change or destroy clears it. Key-up events are remapped first and then offered to a
 * chain of global shortcut handlers.
 */
package com.vallenex.itvfusion.tv.yourtv.shared;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.IntentWithKeyCodeHelper;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RemoteControllerKeyHandler;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public abstract class BaseTvActivity extends FragmentActivity {

    private static final String TAG = "BaseTvActivity";


    /**
     * The pending background image request; it is unsubscribed before being replaced and again in
     * onDestroy.
     */
    private Promise<ImagePromise.Result> bgPromise;
    private BackgroundManager mBackgroundManager;

    protected int mScrenWidth;
    protected int mScreenHeight;
    /**
     * Hash of the bitmap currently set on the manager; null means no known image, so the next
     * setBackgroundImage applies unconditionally.
     */
    private String appliedImageHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackgroundManager = BackgroundManager.getInstance(this);
        mBackgroundManager.attach(getWindow());

        DisplayMetrics metrics = getDisplayMetrics();
        mScrenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Forgetting the hash on pause makes the next arriving image be pushed to the manager
        // again, even if its hash is unchanged.
        appliedImageHash = null;
    }

    @Override
    protected void onDestroy() {
        // Nulling the manager turns later setBackgroundColor and setBackgroundImage calls into
        // no-ops, which covers callbacks that arrive after release.
        mBackgroundManager.release();
        mBackgroundManager = null;
        appliedImageHash = null;

        if (bgPromise != null) {
            bgPromise.unsubscribe(this);
            bgPromise = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The event is normalised and remapped before handling; the transformed key code, not the
        // keyCode parameter, drives every handler and is what reaches super.
        final KeyEvent orKeyEvent = BrandingRemoteKeyTransformer.transform(RemoteControllerKeyHandler.getKey(event));
        final int orKeycode = orKeyEvent.getKeyCode();
        // Handlers are tried in order and the first that returns true consumes the key. The guide
        // key is offered only when supportsNavigationToGuide() is true, and the intent helper is
        // skipped for SingleActivity.
        if (TvUtils.handleSearchKey(this, orKeycode) ||
                (supportsNavigationToGuide() && TvUtils.handleGuideKey(this, orKeycode)) ||
                TvUtils.handleHomeKey(this, orKeycode) ||
                TvUtils.handleVodKey(this, orKeycode) ||
                TvUtils.handleDvrKey(this, orKeycode) ||
                !(this instanceof SingleActivity) && IntentWithKeyCodeHelper.handleKeyEvent(orKeyEvent, this, 1)) {
            return true;
        }

        return super.onKeyUp(orKeycode, orKeyEvent);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // Only a long press of Back is intercepted, jumping straight home; every other key gets
        // the default behaviour.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                TvUtils.navigateHome(this);
                return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        return TvUtils.onSearchRequested(this);
    }

    public void updateBackground(CommonInfo info, ManagerHolder managerHolder) {

        // cancel existing request
        if (bgPromise != null) {
            bgPromise.unsubscribe(this);
        }

        bgPromise = ImageUtils.getBgPromise(managerHolder, info, getDisplayMetrics()); // new (un-subscribed) promise

        // Clearing before subscribing stops the previous image from lingering while the new one
        // loads, and resets the hash. If getBgPromise returns null, the default colour stays.
        clearBackground();

        if (bgPromise != null) {
            bgPromise.subscribe(mBackgroundCallback);
        }
    }

    /**
     * Bound to this activity. The image builder's hash lets setBackgroundImage skip a bitmap that
     * is already showing.
     */
    Promise.UICallback<ImagePromise.Result> mBackgroundCallback = new Promise.UICallback<ImagePromise.Result>(this) {
        @Override
        protected void onArrival(ImagePromise.Result result) {
            setBackgroundImage(result.bitmap, result.builder.getHash());
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "updateBackground failed to load image", e);
            clearBackground();
        }
    };


    public void clearBackground() {
        setBackgroundColor(getResources().getColor(R.color.common_background));
    }

    public void setBackgroundColor(int color) {
        ItvLog.d(TAG, "updateBackground setBackgroundColor()");
        if (mBackgroundManager != null) {
            mBackgroundManager.setColor(color);
        }

        appliedImageHash = null;
    }

    public void setBackgroundImage(Bitmap bg, String imageHash) {

        // Example: with image "a" applied, a second "a" result is skipped; after onPause sets the
        // hash to null, the same "a" is applied again.
        if (appliedImageHash == null || !appliedImageHash.equals(imageHash)) {

            ItvLog.d(TAG, "updateBackground setBackgroundImage(): " + bg.getWidth() + "x" + bg.getHeight() + " : " + imageHash);

            if (mBackgroundManager != null) {
                mBackgroundManager.setBitmap(bg);
                // The hash is recorded only when the manager exists, so nothing is remembered
                // after onDestroy.
                appliedImageHash = imageHash;
            }
        }
    }

    protected DisplayMetrics getDisplayMetrics() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Subclasses return false to stop the guide key from being handled in onKeyUp.
     */
    protected boolean supportsNavigationToGuide() {
        return true;
    }
}
