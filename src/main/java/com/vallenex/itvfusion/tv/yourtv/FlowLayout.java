/*
 * Measures and places children in rows. onMeasure and onLayout use the same wrap rule, so the rows
 * counted for the size are the rows drawn. A row breaks only when it already holds a child and the
 * next child's margin box would pass the content width, so a child wider than the row gets a row
 * of its own. onLayout also records which child starts each row, and the two line-start getters
 * read that back. They return null before the first layout or when every child is GONE.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right and wraps them onto a new line when the width runs out
 * (genre chips, cast names, filter buttons). Children's margins keep them apart.
 */
public class FlowLayout extends ViewGroup {

    /** Index of the first child of each line, from the last layout. */
    private final List<Integer> mLineStarts = new ArrayList<>();

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getFirstLineStartView() {
        return mLineStarts.isEmpty() ? null : getChildAt(mLineStarts.get(0));
    }

    /**
     * The stored indices are positions as getChildAt counts them, GONE children included, so they
     * stay valid until children are added or removed.
     */
    public View getLastLineStartView() {
        return mLineStarts.isEmpty() ? null : getChildAt(mLineStarts.get(mLineStarts.size() - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED means there is no wrap limit, so all visible children measure as a single
        // row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the full spec with no width used, so on its own it
            // may ask for up to the whole width.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Example: with a content width of 300 and three children 120 wide including margins,
            // the rows are 240 and 120, and the reported width is the widest row, 240, plus
            // padding.
            if (lineWidth > 0 && lineWidth + w > maxWidth) {
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // Adds the height of the last row, which the loop never closes. With no visible children
        // the height stays 0 and only padding is asked for.
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mLineStarts.clear();
        // The right limit of the content area comes from the bounds actually given, not from the
        // measure spec.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // This is true for the first child of every row, including the very first child
            // placed.
            if (x == getPaddingLeft()) {
                mLineStarts.add(i);
            }
            // Margins offset the child inside its slot, while x advances by the full margin box.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    /**
     * Measure and layout cast every child's params to MarginLayoutParams. Params that fail this
     * check are converted through generateLayoutParams(ViewGroup.LayoutParams) when the child is
     * added.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are copied when the given params have them. Otherwise only width and height
        // carry over, and the margins start at 0.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
