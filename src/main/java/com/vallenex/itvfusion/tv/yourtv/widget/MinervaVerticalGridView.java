/*
 * Extends the leanback vertical grid so that a RecyclerView child drawing order callback can
 * decide the order in which children are drawn. The callback is stored when it is set and checked
 * on each draw-order query. A return of -1 from it hands that position back to the grid's default
 * ordering.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

public class MinervaVerticalGridView extends VerticalGridView {

    /**
     * Kept here because getChildDrawingOrder reads it. While it is null, the grid's own order is
     * used for every child.
     */
    private RecyclerView.ChildDrawingOrderCallback childDrawingOrderCallback;

    public MinervaVerticalGridView(Context context) {
        super(context);
    }

    public MinervaVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MinervaVerticalGridView(Context context, AttributeSet attrs, int attributeSetId) {
        super(context, attrs, attributeSetId);
    }

    @Override
    public void setChildDrawingOrderCallback(RecyclerView.ChildDrawingOrderCallback childDrawingOrderCallback) {
        super.setChildDrawingOrderCallback(childDrawingOrderCallback);
        this.childDrawingOrderCallback = childDrawingOrderCallback;
    }

    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        int superRet = -1;
        if (childDrawingOrderCallback != null) {
            superRet = childDrawingOrderCallback.onGetChildDrawingOrder(childCount, i);
        }
        // Example: if the callback returns -1 for index 2, the grid's default order decides which
        // child is drawn at that position.
        return superRet == -1 ? super.getChildDrawingOrder(childCount, i) : superRet;
    }
}
