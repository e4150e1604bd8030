/*
 * Drives a "more content" indicator view through a repeating cycle. The first report of more
 * content shows it, it hides after 3 s, and it reappears 30 s later, for as long as the helper
 * stays enabled. The first scroll hides it and disables it for good. show and hide act only when a
 * view is attached, content was reported and the helper is enabled.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

public class VideoDetailsMoreIndicatorHelper{

    private View moreIndicatorView;
    private boolean hasMoreContent;
    private boolean hasContent;
    /**
     * Read from resources once; after onContentScrolled sets it false, nothing sets it true again.
     */
    private boolean enabled = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.show_details_screen_more_content_arrows);

    public VideoDetailsMoreIndicatorHelper() {
    }

    public void setIndicatorView(View view){
        moreIndicatorView = view;
    }

    public void onContentScrolled() {
        if (enabled) {
            hide(false);
            enabled = false;
        }
    }

    public void setHasMoreContent() {
        // Only the first call starts the cycle; later calls do nothing.
        if (!hasMoreContent) {
            hasMoreContent = true;
            show(true);
        }
    }

    public void setHasContent() {
        hasContent = true;
    }

    public void onDestroyView() {
        // Hiding before the view is dropped removes any pending show or hide runnable posted on
        // it.
        hide(false);
        moreIndicatorView = null;
    }

    private Runnable showRunnable = new Runnable(){
        @Override
        public void run(){
            show(true);
        }
    };
    private Runnable hideRunnable = new Runnable(){
        @Override
        public void run(){
            hide(true);
        }
    };

    private void show(boolean withAutoHide){
        if(moreIndicatorView != null && hasContent && enabled){
            // Both runnables are removed first, so at most one timer is pending: visible for 3 s,
            // gone for 30 s, and so on.
            moreIndicatorView.removeCallbacks(showRunnable);
            moreIndicatorView.removeCallbacks(hideRunnable);
            moreIndicatorView.setVisibility(View.VISIBLE);

            if(withAutoHide)
                moreIndicatorView.postDelayed(hideRunnable, 3000);
        }
    }

    private void hide(boolean withAutoShow){
        if(moreIndicatorView != null && hasContent && enabled){
            moreIndicatorView.removeCallbacks(hideRunnable);
            moreIndicatorView.removeCallbacks(showRunnable);
            moreIndicatorView.setVisibility(View.GONE);
            if(withAutoShow)
                moreIndicatorView.postDelayed(showRunnable, 30 * 1000);
        }
    }
}
