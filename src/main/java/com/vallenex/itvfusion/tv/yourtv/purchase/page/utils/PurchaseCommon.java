/*
 * Turns remote/keyboard focus off and on again for a fragment's view tree, and also offers a
 * screen-size lookup and an image download helper. On pause it remembers the focused view, clears
 * focus and disables every focusable descendant. On resume it re-enables those views, empties the
 * list and asks the remembered view to take focus again. The list is kept between the two calls,
 * so pause and resume must be paired on the same tree.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class PurchaseCommon {
    final private static String TAG = PurchaseCommon.class.getSimpleName();

    /**
     * Holds the views disabled by the last pause and is only emptied on resume. Resume needs this:
     * its own walk no longer finds them, because pause made them non-focusable.
     */
    final private List<View> focusableViews = new ArrayList<>();
    private View previousFocus;


    public void onFragmentFocusResume(ViewGroup rootView) {
        if (rootView != null) {
            setEnableView(rootView, true);
            focusableViews.clear();
        }
        // previousFocus is never reset, so a second resume without a new pause refocuses the same
        // view.
        if (previousFocus != null) {
            previousFocus.requestFocus();
        }
    }

    public void onFragmentFocusPause(ViewGroup rootView){
        if (rootView != null) {
            previousFocus = rootView.findFocus();
            rootView.clearFocus();
            setEnableView(rootView, false);
        }
    }

    /**
     * Depth-first walk that adds each focusable descendant, not the root itself, once; contains()
     * keeps out views already held from an earlier walk.
     */
    private void findFocusableViews(ViewGroup view) {
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = view.getChildAt(i);
            if(child.isFocusable() && !focusableViews.contains(child)) {
                focusableViews.add(child);
            }

            if (child instanceof ViewGroup) {
                findFocusableViews((ViewGroup) child);
            }
        }
    }

    /**
     * Applies the flag both to views found now and to any still held from the last pause.
     */
    private void setEnableView(ViewGroup view, boolean isEnable) {
        findFocusableViews(view);
        for (View v : focusableViews) {
            v.setEnabled(isEnable);
            v.setFocusable(isEnable);
        }
    }

    /**
     * Pixel size of the activity's default display, for example 1920x1080.
     */
    public Size getWindowSize(Activity activity){
        Display mDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();

        mDisplay.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        return new Size(width, height);
    }

    public void downloadImage(ItvEdgeManager manager, long mediaId, Size size, final Promise.UICallback<ImagePromise.Result> callback){
        String width = Integer.toString(size.getWidth());
        String height = Integer.toString(size.getHeight());

        // For mediaId 42 and a 300x200 size this yields the images base URL followed by
        // "/42/300/200".
        String url = manager.getImagesUrl() + "/" + mediaId + "/" + width + "/" + height;
        ItvLog.d(TAG, "Downloading Image URL: " + url);

        ImagePromise.forURL(url)
                .subscribe(callback);
    }


}
