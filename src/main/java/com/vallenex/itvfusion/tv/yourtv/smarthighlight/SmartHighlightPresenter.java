/*
 * Presents the game recap card, which shows a recap's length in minutes and its duration text.
 * onBindViewHolder parses duration_in_minutes into a two-digit number with a singular or plural
 * unit label and colours the caption according to the view's selected state. GameRecapVH handles
 * focus on the card, turning the caption dark and notifying the listener when focused, and making
 * it transparent when not.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.OnItemSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.json.JSONException;
import org.json.JSONObject;

class SmartHighlightPresenter extends Presenter {

    private Context mContext;
    private OnItemSelectedListener listener;
    private ItvSmartHighlightData parentData = null;

    SmartHighlightPresenter(Context context,OnItemSelectedListener listener) {
        mContext = context;
        this.listener = listener;
    }

    /**
     * Stores the shared data; it is null until this is called.
     */
    public void setParentData(ItvSmartHighlightData parent)
    {
        parentData = parent;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.smart_highlight_item, parent, false);
        // Focusable so that D-pad focus reaches the card and drives its focus listener.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new GameRecapVH(view,mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        GameRecapVH mChannelVH = (GameRecapVH) viewHolder;
        JSONObject itemInfo = (JSONObject) item;

        // A card selected at bind time gets the colour-resource background on its caption, and any
        // other card gets transparent ones.
        if (mChannelVH.view.isSelected()) {
            mChannelVH.bottom_box.setVisibility(View.VISIBLE);
            mChannelVH.bottom_box.setBackgroundColor(mContext.getResources().getColor(R.color.smarthighlights_gamerecap_bottombox_bg_color));
            mChannelVH.durationbottom.setVisibility(View.VISIBLE);
            mChannelVH.durationbottom.setBackgroundColor(mContext.getResources().getColor(R.color.smarthighlights_gamerecap_bottombox_bg_color));
        }
        else{
            mChannelVH.bottom_box.setBackgroundColor(Color.TRANSPARENT);
            mChannelVH.durationbottom.setBackgroundColor(Color.TRANSPARENT);
        }
        try {
            // parseInt throws NumberFormatException for non-numeric text; the catch below
            // handles it along with JSONException.
            int duration_minute= Integer.parseInt(itemInfo.getString("duration_in_minutes"));
            // Pads to at least two digits, so 5 shows as "05" while 12 and 120 are unchanged.
            String actualDuration=String.format("%02d",duration_minute);

            mChannelVH.number.setText(actualDuration);

            // Exactly 1 takes the singular label; 0, 2 and every other value take the plural one.
            if(duration_minute==1) {
                mChannelVH.minutes.setText(mContext.getResources().getString(R.string.smart_highlight_minute_stripe_text_minute));
            }
            else {
                mChannelVH.minutes.setText(mContext.getResources().getString(R.string.smart_highlight_minute_stripe_text_minutes));
            }
            String assetDuration = itemInfo.getString("duration");
            mChannelVH.durationbottom.setText(assetDuration);

        } catch (JSONException | NumberFormatException e) {
            // On a missing key or non-numeric minutes, the number shows the no_title string and
            // the duration text is cleared.
            mChannelVH.number.setText(mContext.getResources().getString(R.string.no_title));
            mChannelVH.durationbottom.setText("");
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((GameRecapVH) viewHolder).number.setText("");
        ((GameRecapVH) viewHolder).minutes.setText("");
    }

    /**
     * Holds the recap card's views and reacts to focus on its root view.
     */
    public class GameRecapVH extends ViewHolder implements View.OnFocusChangeListener {

        private Context context;
        private View bottom_box;
        private TextView number;
        private TextView minutes;
        private TextView durationbottom;
        private TextView bgIcon;
        private String mainTitle="";

        GameRecapVH(View view, Context context) {
            super(view);
            this.context = context;
            number = view.findViewById(R.id.number);
            minutes=view.findViewById(R.id.minutes);
            bottom_box = view.findViewById(R.id.bottom_box);
            durationbottom = view.findViewById(R.id.durationbottom);
            view.setOnFocusChangeListener(this);
            bgIcon = view.findViewById(R.id.gamerecap_item_bg_icon);
            // The background icon TextView draws its glyph with the icon font.
            bgIcon.setTypeface(TextDrawable.getIcoFont(mContext));
        }

        /**
         * Gaining focus styles the caption and then notifies the listener; losing focus only
         * resets the backgrounds.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                markSelectedGameRecapItem();
                listener.onItemSelected();
            } else {
                clearGameRecapItem();
            }
        }

        private void markSelectedGameRecapItem() {
            bottom_box.setVisibility(View.VISIBLE);
            bottom_box.setBackgroundColor(0xFF3D3D3D);
            durationbottom.setVisibility(View.VISIBLE);
            durationbottom.setBackgroundColor(0xFF3D3D3D);
            bgIcon.setVisibility(View.VISIBLE);
        }

        /**
         * Only the backgrounds are reset, so the caption and icon remain visible after focus
         * leaves.
         */
        private void clearGameRecapItem() {
            bottom_box.setBackgroundColor(Color.TRANSPARENT);
            durationbottom.setBackgroundColor(Color.TRANSPARENT);
        }

    }
}
