/*
 * Overlays a translucent dark panel that lists player analytics entries as label and value rows in
 * a vertical list that cannot take focus. setData copies the entries into the adapter, which
 * redraws the whole list. setShow fades the panel in from GONE or out from VISIBLE, using one
 * shared animator. Any running fade is ended before a new one starts, and hiding also empties the
 * list as the fade-out begins.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerAnalyticsView extends FrameLayout {
    private AnalyticsAdapter analyticsAdapter;
    private RecyclerView recyclerView;

    public PlayerAnalyticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PlayerAnalyticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PlayerAnalyticsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        // The first two hex digits give the alpha, so the dark background stays partly
        // see-through.
        setBackgroundColor(Color.parseColor("#77181818"));
        final View root = inflate(getContext(), R.layout.view_player_analytics, this);

        recyclerView = root.findViewById(R.id.analytics_recycler);
        // The list never takes focus, so D-pad focus does not land on the overlay's rows.
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);

        analyticsAdapter = new AnalyticsAdapter(new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(analyticsAdapter);
    }

    /**
     * Holds the most recent fade so that the next setShow call can end it before starting another.
     */
    private ValueAnimator valueAnimator;

    /**
     * Passes the entries straight to the adapter, which copies them. A null list would throw
     * inside addAll.
     */
    public void setData(List<PlayerAnalyticsEntry> analyticsEntries) {
        if (analyticsAdapter != null) {
            analyticsAdapter.setItems(analyticsEntries);
        }
    }

    public void setShow(boolean show) {
        if (valueAnimator != null) {
            // end() jumps a running fade to its final alpha and fires its end listener. An
            // unfinished fade-out therefore sets GONE here, before the visibility checks below
            // run.
            valueAnimator.end();
        }

        if (show) {
            // Only a GONE panel fades in. A VISIBLE panel is left as it is, and an INVISIBLE one
            // matches neither branch.
            if (getVisibility() == GONE) {
                setVisibility(VISIBLE);

                // Alpha runs from 0 to 1 over ValueAnimator's default duration.
                valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                valueAnimator.start();
            }
        } else {
            if (getVisibility() == VISIBLE) {
                valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                // GONE is set only when the fade finishes, so the panel stays visible while its
                // alpha drops.
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }
                });
                valueAnimator.start();
                // The rows are cleared as the fade-out starts, so the panel fades with no entries
                // showing.
                setData(Collections.emptyList());
            }
        }
    }

    private static class AnalyticsAdapter extends RecyclerView.Adapter<AnalyticsAdapter.ViewHolder> {

        /**
         * The adapter owns this list. setItems copies into it, so later changes to the caller's
         * list do not reach the rows.
         */
        private List<PlayerAnalyticsEntry> items = new ArrayList<>();

        public AnalyticsAdapter(List<PlayerAnalyticsEntry> items) {
            setItems(items);
        }

        public void setItems(List<PlayerAnalyticsEntry> items) {
            this.items.clear();
            this.items.addAll(items);

            // Refreshes the whole list, so every visible row is bound again.
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View mainView = inflater.inflate(R.layout.row_player_analytics, parent, false);
            return new ViewHolder(mainView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final PlayerAnalyticsEntry entry = items.get(position);

            // For a null entry the recycled row keeps whatever text it last showed.
            if (entry != null) {
                holder.bind(entry);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView label;
            public TextView value;

            public ViewHolder(View itemView) {
                super(itemView);

                label = itemView.findViewById(R.id.label);
                value = itemView.findViewById(R.id.value);
            }

            public void bind(PlayerAnalyticsEntry entry) {
                label.setText(entry.getLabel());
                value.setText(entry.getValue());
            }
        }
    }
}
