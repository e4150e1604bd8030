/*
 * Leanback presenter that turns TvChannel items into recently watched channel cards. Binding first
 * fills the card with the channel's call sign, number and own title. It then subscribes to a
 * promise for the channel's current program, and when that arrives the callback replaces the title
 * with the program title and sets the progress bar from the shared info provider. The view holder
 * keeps the promise so that unbind can unsubscribe the same callback and blank the card before the
 * view is reused, which means bind and unbind must alternate for each holder.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.widget.RecentlyWatchedCahnnelCardView;

/**
 * Renders a recently watched channel item in a card view.
 */
public class RecentlyWatchedChannelPresenter extends Presenter {

    private static final String TAG = "RecentlyWatchedChannelPresenter";
    /**
     * Read once from session data when the presenter is constructed. Every view holder's callback
     * uses it to compute the progress maximum and the current value.
     */
    DetailedInfoProvider infoProvider;
    private Context mContext;
    private ManagerHolder managers;

    public RecentlyWatchedChannelPresenter(Context context, ManagerHolder managers) {
        mContext = context;
        this.managers = managers;
        infoProvider = managers.sessionData.getInfoProvider();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");

        RecentlyWatchedCahnnelCardView cv = new RecentlyWatchedCahnnelCardView(mContext);
        // Both focus flags are set so the card can be selected with the D-pad inside the Leanback
        // row, not only by touch.
        cv.setFocusable(true);
        cv.setFocusableInTouchMode(true);
        cv.setBackgroundColor(mContext.getResources().getColor(R.color.fastlane_background));
        return new RecentlyWatchChannelViewHolder(cv);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        // Both casts assume the holder came from onCreateViewHolder and the item is a TvChannel;
        // any other item type throws ClassCastException here.
        RecentlyWatchChannelViewHolder holder = (RecentlyWatchChannelViewHolder) viewHolder;
        holder.bind((TvChannel) item, managers);
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        ((RecentlyWatchChannelViewHolder) viewHolder).unbind();
        Log.d(TAG, "onUnbindViewHolder");
    }

    class RecentlyWatchChannelViewHolder extends ViewHolder {

        private RecentlyWatchedCahnnelCardView mCardView;
        private Drawable mDefaultCardImage;
        private Promise<TvProgram> programPromise;
        /**
         * Each holder has one callback instance, so unsubscribing with the same reference in
         * unbind removes exactly this holder's subscription. If the promise fails, onError does
         * nothing and the card keeps the channel title set in bind.
         */
        final Promise.Callback<TvProgram> callback = new Promise.AbstractCallback<TvProgram>() {
            @Override
            protected void onArrival(final TvProgram program) {
                mCardView.setTvSchedule(program.getTitle(), program.isRestricted());
                mCardView.setMax(infoProvider.getMaxProgressValue(program));
                // Progress is computed from the wall clock at the moment the program arrives.
                mCardView.setProgress(infoProvider.getCurrentProgressValueM10(program,
                        System.currentTimeMillis()));
            }

            @Override
            protected void onError(Exception e) {
            }
        };

        public RecentlyWatchChannelViewHolder(View view) {
            super(view);
            mCardView = (RecentlyWatchedCahnnelCardView) view;
            mDefaultCardImage = view.getContext().getResources().getDrawable(R.drawable.login_logo);
        }


        void bind(TvChannel tvChannel, ManagerHolder managers) {
            Log.d(TAG, "onBindViewHolder");
            mCardView.setChanelName(tvChannel.getCallSign());
            mCardView.setChanelNumber(tvChannel.getChannelIntNumber());
            // The channel's own title and restriction flag serve as the schedule text until the
            // current program arrives and overwrites them.
            mCardView.setTvSchedule(tvChannel.getTitle(), tvChannel.isRestricted());

            // Each bind overwrites programPromise, so it relies on unbind having already
            // unsubscribed the previous promise for this holder.
            programPromise = managers.epg.promiseCurrentProgram(tvChannel);
            programPromise.subscribe(callback);

            mCardView.updateChannelLogo(tvChannel, managers.edge);
        }

        void unbind() {
            // The null check covers a holder unbound before any bind, or unbound twice.
            if (programPromise != null) {
                programPromise.unsubscribe(callback);
                programPromise = null;
            }
            // The card is blanked so that a recycled view does not show the previous channel's
            // name, number, schedule or progress while it is rebound.
            mCardView.setChanelName(null);
            mCardView.setChanelNumber(0);
            mCardView.setTvSchedule(null, false);
            mCardView.setProgress(0);
        }
    }


}
