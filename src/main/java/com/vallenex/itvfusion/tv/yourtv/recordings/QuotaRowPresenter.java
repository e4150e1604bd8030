/*
 * Renders a quota row at full display width with a dotted divider, binding the quota pair into a
 * QuotaView. It keeps the last bound pair and the last created view holder. Callers can use
 * isUpdateRequired to test whether a new pair differs, then push it through update without
 * rebuilding the row.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.DotedDividerDrawable;

import java.util.Objects;

public class QuotaRowPresenter extends RowPresenter {
    private Pair<Long, Long> lastPair = null;
    private final LayoutInflater inflater;
    private final int displayWidth;
    /**
     * Only the most recently created holder is kept, so update reaches that one row alone.
     */
    private QuotaViewHolder viewHolder;

    public QuotaRowPresenter(Activity activity){
        Point point = new Point();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getSize(point);
        displayWidth = point.x;

        inflater = activity.getLayoutInflater();
        // Turning off the select effect stops leanback from dimming the row when it loses
        // selection.
        setSelectEffectEnabled(false);
    }

    @Override
    protected ViewHolder createRowViewHolder(ViewGroup parent) {
        final View rowView = inflater.inflate(R.layout.row_quota_view, parent, false);
        rowView.getLayoutParams().width = displayWidth;
        viewHolder = new QuotaViewHolder(rowView);
        return viewHolder;
    }

    @Override
    protected void onBindRowViewHolder(ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        QuotaRow row = (QuotaRow) item;
        QuotaViewHolder quotaViewHolder = (QuotaViewHolder)vh;
        lastPair = row.getQuotaPair();
        quotaViewHolder.quotaView.onBind(lastPair, row.isAllowFocus());
    }

    public void update(Pair<Long, Long> quotaPair, boolean allowFocus){
        // Does nothing until a view holder exists, and lastPair is then left unchanged.
        if(viewHolder != null && viewHolder.quotaView != null){
            lastPair = quotaPair;
            viewHolder.quotaView.onBind(lastPair, allowFocus);
        }
    }

    public boolean isUpdateRequired(Pair<Long, Long> quotaPair){
        // A null on either side always forces an update; with lastPair (5, 10), a new pair (5, 12)
        // needs an update while (5, 10) does not.
        return lastPair == null || quotaPair == null ||
                !Objects.equals(lastPair.first, quotaPair.first) || !Objects.equals(lastPair.second, quotaPair.second);
    }

    @Override
    protected boolean isClippingChildren() {
        return true;
    }

    private static class QuotaViewHolder extends RowPresenter.ViewHolder{
        private final QuotaView quotaView;

        QuotaViewHolder(View view) {
            super(view);
            this.quotaView = new QuotaView(view);
            View divider = view.findViewById(R.id.quota_divider);
            divider.setBackground(new DotedDividerDrawable(view.getContext()));
        }
    }
}
