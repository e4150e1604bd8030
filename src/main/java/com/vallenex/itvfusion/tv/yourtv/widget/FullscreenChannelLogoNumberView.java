/*
 * Vertical header that shows a channel's number, its lineup name with a leading icon, and either
 * the channel logo or, as a fallback, its call sign. setData fills the texts and starts a logo
 * image request. The shared imageCallback then shows the logo and hides the call sign when an
 * image arrives, or does the reverse when no image comes or loading fails. Only one logo request
 * is held; starting a new one first cancels and unsubscribes the previous one. The view's context
 * must be an Activity, because init casts it.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.Collections;

public class FullscreenChannelLogoNumberView extends LinearLayout {
    private TextView callSign;

    public FullscreenChannelLogoNumberView(Context context) {
        super(context);
        init();
    }

    public FullscreenChannelLogoNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullscreenChannelLogoNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private TextView channelNumber;
    private TextView channelLineup;
    private ImageView channelLogo;
    private ImagePromise channelLogoPromise;
    private Promise.Holder hopes = null;
    private Promise.UICallback<ImagePromise.Result> imageCallback;
    private int logoWidth;
    private int logoHeight;
    private Drawable checkListDrawable;


    private void init() {
        View contentView = View.inflate(getContext(), R.layout.view_fullscreen_channel_logo_number, this);
        setOrientation(VERTICAL);
        channelNumber = contentView.findViewById(R.id.fullscreen_channel_number);
        channelLineup = contentView.findViewById(R.id.fullscreen_channel_lineup);
        channelLogo = contentView.findViewById(R.id.fullscreen_channel_logo);
        callSign = contentView.findViewById(R.id.call_sign_text_view);

        // The icon is 16dp square. Its bounds must be set before setCompoundDrawablesRelative,
        // which uses the bounds as given.
        int checkListDrawableSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        checkListDrawable = new TextDrawable(getContext(), "\ue905", R.color.white_text, R.color.white_text);
        checkListDrawable.setBounds(0, 0, checkListDrawableSize, checkListDrawableSize);
        // Placed at the start side, so it follows layout direction.
        channelLineup.setCompoundDrawablesRelative(checkListDrawable, null, null, null);

        // The logo request asks for images sized to these pixel dimensions.
        logoWidth = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_width);
        logoHeight = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_height);

        // Throws ClassCastException if the context is not an Activity itself, for example a
        // wrapper around one.
        hopes = new Promise.Holder(Promise.Fragile.from((Activity)getContext()));
        // Created once and reused for every logo request, so unsubscribe in recycleImagePromise
        // can match it.
        imageCallback = new Promise.UICallback<ImagePromise.Result>(hopes.getFragile()) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                // A drawable is preferred over a bitmap. A result with neither falls back to the
                // call sign.
                if (result.drawable != null) {
                    channelLogo.setImageDrawable(result.drawable);
                    channelLogoAndCallSignVisibility(VISIBLE, GONE);
                } else if (result.bitmap != null){
                    channelLogo.setImageBitmap(result.bitmap);
                    channelLogoAndCallSignVisibility(VISIBLE, GONE);
                } else {
                    channelLogoAndCallSignVisibility(GONE, VISIBLE);
                }
            }

            @Override
            protected void onError(Exception e) {
                channelLogoAndCallSignVisibility(GONE, VISIBLE);
            }
        };
    }

    public void setData(TvChannel channel, String channelLineupName) {
        // A null channel only hides the view; the texts and the current logo state stay as they
        // were.
        if (channel != null) {
            setVisibility(View.VISIBLE);
            String channelNumberValue = channel.getChannelNumber();
            channelNumber.setText(channelNumberValue);
            String callSingValue = channel.getCallSign();
            callSign.setText(callSingValue);
            setChannelLineupName(channelLineupName);
            presentImage(channel);
        } else {
            setVisibility(View.GONE);
        }
    }

    private void presentImage(final CommonInfo contentItem) {
        // Cancels and unsubscribes the previous request before starting a new one, so a late
        // result for an earlier channel does not reach the shared callback.
        recycleImagePromise();
        // Accepts a TvChannel or an ItvTvAssetObject, using the asset's channel for the latter;
        // any other type throws ClassCastException. setData always passes a TvChannel.
        CommonInfo usedIcon = contentItem instanceof TvChannel ?
                contentItem: ((ItvTvAssetObject) contentItem).getChannel();
        channelLogoPromise = UIUtils.makeImagePromise(usedIcon,
                ImageUsage.CH_LOGO,
                logoWidth, logoHeight,
                false, Collections.emptyList(),
                Collections.emptyList(), false
        );
        channelLogoPromise.subscribeRecurring(imageCallback);
    }

    private void recycleImagePromise() {
        if (channelLogoPromise != null) {
            channelLogoPromise.cancel();
            channelLogoPromise.unsubscribe(imageCallback);
            channelLogoPromise = null;
        }
    }

    private void setChannelLineupName(String channelLineupName) {
        // A null or empty name makes the label INVISIBLE rather than GONE, so it still takes up
        // its space in the layout.
        channelLineup.setVisibility(TextUtils.isEmpty(channelLineupName) ? INVISIBLE : VISIBLE);
        channelLineup.setText(channelLineupName);
    }

    public void setChannelLineupViewAlpha(float alpha) {
        channelLineup.setAlpha(alpha);
    }

    public int getChannelLineupViewHeight() {
        // The measured height, which is 0 until the label has been measured.
        return channelLineup.getMeasuredHeight();
    }

    /**
     * Takes View visibility constants (VISIBLE, INVISIBLE, GONE) rather than booleans.
     */
    public void channelLogoAndCallSignVisibility(int showChannelLogo, int showCallSign) {
        channelLogo.setVisibility(showChannelLogo);
        callSign.setVisibility(showCallSign);
    }
}
