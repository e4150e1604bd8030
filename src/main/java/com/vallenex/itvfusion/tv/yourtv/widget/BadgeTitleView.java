/*
 * A leanback title bar that keeps its own title visibility and centres the title text between the
 * badge and the orb view. Each override lets the superclass update first, then reapplies
 * mTitleVisibility. Because of this, the text stays hidden until showTitle(true) is called.
 * Whenever the title is made visible, a one-shot pre-draw listener reads the side views' widths
 * and sets the text's margins before that frame is drawn.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.TitleView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class BadgeTitleView extends TitleView {

    public static final String TAG = BadgeTitleView.class.getSimpleName();
    private TextView mTextView;
    private ImageView mBadgeView;
    /**
     * Starts INVISIBLE rather than GONE, so the hidden title still keeps its place in the layout.
     */
    private int mTitleVisibility = View.INVISIBLE;
    private View leftView;
    private View rightView;
    private boolean useAdditionalTitlePadding;
    private ViewTreeObserver.OnPreDrawListener onPredraw = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // The listener removes itself first, so the margins are computed once per registration
            // rather than on every frame.
            getViewTreeObserver().removeOnPreDrawListener(this);
            FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) mTextView.getLayoutParams();
            if (leftView.getVisibility() == View.VISIBLE) {
                if (useAdditionalTitlePadding) {
                    // Example: a 40 px left view with 24 px left padding gives 104 px with the
                    // extra padding, or 64 px without it. A hidden side view leaves its margin as
                    // it was.
                    l.leftMargin = leftView.getWidth() * 2 + getPaddingLeft();
                } else {
                    l.leftMargin = leftView.getWidth() + getPaddingLeft();
                }
            }
            if (rightView.getVisibility() == View.VISIBLE) {
                if (useAdditionalTitlePadding) {
                    // Example: a 40 px right view with 30 px right padding gives 40 + 10 = 50 px.
                    // Integer division drops any remainder of the padding.
                    l.rightMargin = rightView.getWidth() + getPaddingRight() / 3;
                } else {
                    l.rightMargin = rightView.getWidth();
                }
            }
            // When the left view is not visible, the left margin becomes the right view's width
            // so the title stays balanced.
            if (leftView.getVisibility() != View.VISIBLE) {
                l.leftMargin = rightView.getWidth();
            }
            mTextView.setLayoutParams(l);
            // Returning false cancels this draw pass, so the frame is drawn again with the new
            // margins instead of first showing the old ones.
            return false;
        }
    };

    public BadgeTitleView(Context context) {
        super(context);
        initViews();
    }

    public BadgeTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BadgeTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    public void updateComponentsVisibility(int flags) {
        super.updateComponentsVisibility(flags);
        updateTitleVisibility();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        updateTitleVisibility();
    }


    @Override
    public void setBadgeDrawable(Drawable drawable) {
        super.setBadgeDrawable(drawable);
        updateTitleVisibility();
    }

    public void showTitle(boolean showTitle) {
        mTitleVisibility = showTitle ? View.VISIBLE : View.INVISIBLE;
        updateTitleVisibility();
    }

    private void initViews() {
        // Runs after the superclass constructor has built the children, so these lookups can find
        // them.
        mTextView = findViewById(R.id.title_text);
        mBadgeView = findViewById(R.id.title_badge);
        final View statusRoot = findViewById(R.id.title_orb);

        final Resources resources = getContext().getResources();
        final Configuration config = resources.getConfiguration();
        // In right-to-left layouts the badge sits on the left. Swapping here keeps leftView and
        // rightView tied to the physical sides that the margin code assumes.
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            leftView = mBadgeView;
            rightView = statusRoot;
        } else {
            leftView = statusRoot;
            rightView = mBadgeView;
        }
    }

    /**
     * Each visible update registers the pre-draw listener again, so margins are recomputed after
     * any title, badge or component change.
     */
    private void updateTitleVisibility() {
        final int v = mTitleVisibility;
        mTextView.setVisibility(v);
        if (v == View.VISIBLE) {
            getViewTreeObserver().addOnPreDrawListener(onPredraw);
        }
    }

    public void setUseAdditionalTitlePadding(boolean useAdditionalTitlePadding) {
        this.useAdditionalTitlePadding = useAdditionalTitlePadding;
    }

    public TextView getTextView() {
        return mTextView;
    }
}
