/*
 * Draws fading shadows at the top and bottom of a menu grid so that they show only while rows lie
 * beyond the visible area. The constructors build the two gradient drawables through init.
 * onFinishInflate attaches those drawables to two child views and hooks a scroll listener on the
 * grid. updateShadows then toggles each shadow on every scroll.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.leanback.widget.LeanbackGridAccess;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class MainMenuFadingEdgesView extends FrameLayout {

    private View topShadow;
    private View bottomShadow;

    GradientDrawable topShadowDrawable;
    GradientDrawable bottomShadowDrawable;

    public MainMenuFadingEdgesView(Context context) {
        super(context);
        init();
    }

    public MainMenuFadingEdgesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainMenuFadingEdgesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int color = getContext().getResources().getColor(R.color.fastlane_background);

        topShadowDrawable = new GradientDrawable();
        // With the drawable's default top-to-bottom orientation, the top gradient fades from the
        // opaque background colour to transparent (0), and the bottom gradient is reversed, so
        // each shadow is darkest at its outer edge.
        topShadowDrawable.setColors(new int[] {color, 0});
        topShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        topShadowDrawable.setShape(GradientDrawable.RECTANGLE);

        bottomShadowDrawable = new GradientDrawable();
        bottomShadowDrawable.setColors(new int[] {0, color});
        bottomShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bottomShadowDrawable.setShape(GradientDrawable.RECTANGLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain both gradient views and the grid id, because a missing id
        // returns null and the following calls then throw.
        topShadow = this.findViewById(R.id.menu_top_gradient);
        bottomShadow = this.findViewById(R.id.menu_bottom_gradient);

        topShadow.setBackground(topShadowDrawable);
        bottomShadow.setBackground(bottomShadowDrawable);

        // Both shadows start hidden and stay hidden if the grid has no layout manager, since
        // updateShadows then does nothing.
        topShadow.setVisibility(View.GONE);
        bottomShadow.setVisibility(View.GONE);

        VerticalGridView mainMenuGrid = this.findViewById(com.vallenex.itvfusion.tv.yourtv.R.id.browse_headers);
        // The layout manager is captured once here, and every later scroll callback reuses that
        // instance.
        final RecyclerView.LayoutManager layoutManager = mainMenuGrid.getLayoutManager();

        updateShadows(layoutManager);

        mainMenuGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateShadows(layoutManager);
            }
        });
    }

    private void updateShadows(RecyclerView.LayoutManager layoutManager) {
        if (topShadow != null && bottomShadow != null && layoutManager != null) {
            // The top shadow shows whenever isItemFullyVisible reports item 0 as not fully shown.
            topShadow.setVisibility(LeanbackGridAccess.isItemFullyVisible(layoutManager, 0) ? GONE : VISIBLE);
            // With 5 items this checks position 4, while an empty grid checks 0 instead of -1.
            int lastVisiblePosition = (layoutManager.getItemCount() > 0) ? layoutManager.getItemCount() - 1 : 0;
            bottomShadow.setVisibility(LeanbackGridAccess.isItemFullyVisible(layoutManager, lastVisiblePosition) ? GONE : VISIBLE);
        }
    }
}
