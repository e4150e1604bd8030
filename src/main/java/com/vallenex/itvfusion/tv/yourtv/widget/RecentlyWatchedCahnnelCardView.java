/*
 * Builds a channel card that shows a logo, number, name, current programme text and a progress
 * bar, all from one inflated layout. The constructor reads the logo size and the restricted label
 * before inflating, and the setters just push values into the child views. updateChannelLogo
 * clears the logo and hands the session's image manager a request sized to those dimensions, with
 * the logo view as its target.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.itvfusion.tv.yourtv.R;

public class RecentlyWatchedCahnnelCardView extends BaseCardView {

    private ImageView logo;
    private TextView chanelName;
    private TextView chanelNumber;
    private TextView tvSchedule;
    private ProgressBar progressBar;
    /**
     * Pixel size for logo requests. updateChannelLogo does nothing unless both width and height
     * are above zero.
     */
    private int logoWidth;
    private int logoHeight;
    /**
     * Text shown instead of the programme when setTvSchedule is told the channel is restricted.
     */
    private String parentalyRestricted;

    public RecentlyWatchedCahnnelCardView(Context context) {
        super(context);
        logoWidth = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_width);
        logoHeight = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_height);
        parentalyRestricted = context.getString(R.string.restricted);
        buildRecentlyWatchCahnelCardView(context);
        // The card is drawn slightly translucent.
        setAlpha(0.95f);
    }

    private void buildRecentlyWatchCahnelCardView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.tv_channel_card_view, this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        logo = findViewById(R.id.channel_logo);
        chanelName = findViewById(R.id.channel_name);
        chanelNumber = findViewById(R.id.tv_channel_number);
        tvSchedule = findViewById(R.id.chanel_program_name);
        progressBar = findViewById(R.id.channel_card_progress_bar);
    }

    public void setLogo(Drawable logo) {
        this.logo.setImageDrawable(logo);
    }

    public void setChanelNumber(int channelNumber) {
        // String concatenation turns the int into its decimal text, so 7 shows as 7.
        this.chanelNumber.setText(channelNumber + "");
    }

    public void setChanelName(String chanelName) {
        if (this.chanelName != null)
            this.chanelName.setText(chanelName);
    }

    public void setTvSchedule(String tvSchedule, boolean isRestricted) {
        if (this.tvSchedule !=null) {
            // For a restricted channel the restricted label is shown and the schedule argument is
            // ignored.
            if (isRestricted)
                this.tvSchedule.setText(parentalyRestricted);
            else
                this.tvSchedule.setText(tvSchedule);
        }
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgress(int progress) {
        // Progress is measured against the value given to setMax; for example, max 60 and progress
        // 15 fill a quarter of the bar.
        this.progressBar.setProgress(progress);
    }

    public void setMax(int max) {
        this.progressBar.setMax(max);
    }

    public void updateChannelLogo(TvChannel channel, ItvEdgeManager itvEdgeManager) {
        if (logoWidth > 0 && logoHeight > 0) {
            // Clears the previous logo first, so a reused card does not show another channel's
            // logo while the new one loads.
            logo.setImageDrawable(null);

            // The request carries the channel's details, the target view and the logo size,
            // together with the edge manager.
            ImageRequest request = new ImageRequest.Builder(itvEdgeManager, logoWidth, logoHeight)
                    .setCommonInfo(channel)
                    .setImageView(logo)
                    .build();

            ItvSession.getInstance().getImageManager().displayImage(request);
        }
    }

}
