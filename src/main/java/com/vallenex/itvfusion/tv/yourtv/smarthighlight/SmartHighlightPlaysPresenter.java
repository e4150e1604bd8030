/*
 * Presents one play card in a leanback row from a JSONObject item. A bind sets the name and
 * duration text and then starts two image loads: the play picture from the item, and the sport
 * watermark from the shared data. Focus on the card goes to PlaysItemVH, which turns the caption
 * background dark, starts a delayed marquee on the title and notifies the listener; losing focus
 * cancels the pending marquee and makes the backgrounds transparent. The listener is cast to
 * Fragment for the image callbacks, so it must be a Fragment.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.OnItemSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.json.JSONException;
import org.json.JSONObject;

class SmartHighlightPlaysPresenter extends Presenter {

    private Context mContext;
    /**
     * Supplies sportWatermark, the one watermark URL used for every play card.
     */
    private ItvSmartHighlightData mData;
    private OnItemSelectedListener listener;

    SmartHighlightPlaysPresenter(Context context, OnItemSelectedListener listener, ItvSmartHighlightData data) {
        mContext = context;
        this.listener = listener;
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Cards are made focusable so that D-pad focus reaches them and triggers the holder's
        // focus handling.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.smart_highlight_plays_item, parent, false);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new PlaysItemVH(view,mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        PlaysItemVH mChannelVH = (PlaysItemVH) viewHolder;
        JSONObject playInfo = (JSONObject) item;

        // A card that is selected at bind time gets the colour-resource background on its caption;
        // an unselected one gets transparent backgrounds but keeps its visibility.
        if (mChannelVH.view.isSelected()) {

            mChannelVH.titlebottom.setVisibility(View.VISIBLE);
            mChannelVH.bottom_box.setVisibility(View.VISIBLE);
            mChannelVH.bottom_box.setBackgroundColor(mContext.getResources().getColor(R.color.smarthighlights_gamerecap_bottombox_bg_color));
            mChannelVH.durationbottom.setVisibility(View.VISIBLE);
            mChannelVH.durationbottom.setBackgroundColor(mContext.getResources().getColor(R.color.smarthighlights_gamerecap_bottombox_bg_color));
        }
        else{

            mChannelVH.bottom_box.setBackgroundColor(Color.TRANSPARENT);
            mChannelVH.durationbottom.setBackgroundColor(Color.TRANSPARENT);
        }

        // If duration is missing after name was read, the title is still replaced by no_title and
        // the duration is cleared.
        try {

            String assetTitle = playInfo.getString("name");
            mChannelVH.titlebottom.setText(assetTitle);
            String assetDuration = playInfo.getString("duration");
            mChannelVH.durationbottom.setText(assetDuration);

        } catch (JSONException e) {
            mChannelVH.titlebottom.setText(mContext.getResources().getString(R.string.no_title));
            mChannelVH.durationbottom.setText("");
            e.printStackTrace();
        }

        // Both images are requested again on every bind, including the watermark, which is the
        // same for all cards.
        mChannelVH.downloadImage(playInfo);
        mChannelVH.downloadSportWatermarkImage(mData.sportWatermark);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((PlaysItemVH) viewHolder).titlebottom.setText("");
        ((PlaysItemVH) viewHolder).durationbottom.setText("");
    }

    /**
     * Holds the card's views and listens for focus on the card's root view.
     */
    public class PlaysItemVH extends ViewHolder implements View.OnFocusChangeListener {

        public static final int MARQUEE_DELAY_MILLIS = 1500;
        private Context context;
        private ImageView posterimage;
        private View bottom_box;
        private TextView titlebottom;
        private TextView durationbottom;
        private ImageView waterMarkimage;

        private Runnable marqueeTextRunnable = new Runnable() {
            @Override
            public void run() {
                marqueeTextView(titlebottom, true);
            }
        };

        PlaysItemVH(View view, Context context) {
            super(view);
            this.context = context;
            titlebottom = view.findViewById(R.id.titlebottom);
            posterimage = view.findViewById(R.id.posterimage);
            bottom_box = view.findViewById(R.id.bottom_box);
            durationbottom = view.findViewById(R.id.durationbottom);
            waterMarkimage = view.findViewById(R.id.sportwatermark);
            view.setOnFocusChangeListener(this);

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                markSelectedPlaysItem();
                listener.onItemSelected();
            } else {
                clearSelectedPlaysItem();
            }
        }

        /**
         * The marquee is first switched off so the title restarts from its beginning, then turned
         * on after MARQUEE_DELAY_MILLIS (1500 ms) of focus.
         */
        private void markSelectedPlaysItem() {
            marqueeTextView(titlebottom,false);
            titlebottom.postDelayed(marqueeTextRunnable, MARQUEE_DELAY_MILLIS);
            titlebottom.setVisibility(View.VISIBLE);
            bottom_box.setVisibility(View.VISIBLE);
            // The focused colour is the fixed value 0xFF3D3D3D rather than the colour resource
            // used in onBindViewHolder.
            bottom_box.setBackgroundColor(0xFF3D3D3D);
            durationbottom.setVisibility(View.VISIBLE);
            durationbottom.setBackgroundColor(0xFF3D3D3D);
        }

        private void clearSelectedPlaysItem() {
            // Removing the pending runnable stops a card that lost focus within 1500 ms from
            // starting to scroll afterwards.
            titlebottom.removeCallbacks(marqueeTextRunnable);
            marqueeTextView(titlebottom,false);
            bottom_box.setBackgroundColor(Color.TRANSPARENT);
            durationbottom.setBackgroundColor(Color.TRANSPARENT);

        }

        /**
         * With marquee on, the title scrolls on one line with no repeat limit (-1), and
         * setSelected(true) lets it run; with it off, ellipsizing is removed.
         */
        private void marqueeTextView(TextView textView, boolean marquee) {
            if (marquee) {
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setMarqueeRepeatLimit(-1);
                textView.setSingleLine(true);
                textView.setSelected(true);
            } else {
                textView.setEllipsize(null);
            }
        }

        public void downloadSportWatermarkImage(String url){

            // The watermark URL has {$width} replaced with 268 before it is loaded, and url must
            // be non-null for replace to be called.
            ImagePromise.forURL(url.replace("{$width}", Integer.toString(268)))
                    .subscribe(new Promise.UICallback<ImagePromise.Result>((Fragment) listener) {
                        @Override
                        protected void onArrival(ImagePromise.Result result) {

                            waterMarkimage.setImageBitmap(result.bitmap);
                        }

                        @Override
                        protected void onError(Exception error) {
                        }
                    });

        }

        /**
         * The picture URL has {$width} replaced with 276; if picture is missing, the JSONException
         * is logged and the poster is left as it was.
         */
        public void downloadImage(JSONObject playInfo) {
            try {
                ImagePromise.forURL(playInfo.getString("picture").replace("{$width}", Integer.toString(276)))
                        .subscribe(new Promise.UICallback<ImagePromise.Result>((Fragment) listener) {
                            @Override
                            protected void onArrival(ImagePromise.Result result) {
                                posterimage.setImageBitmap(result.bitmap);
                            }

                            @Override
                            protected void onError(Exception error) {

                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
