/*
 * Builds a details panel inside a given FrameLayout and fills it from one CommonInfo item. The
 * constructor inflates the layout, looks up every child view and attaches the panel; update can
 * then be called for each item to show. update sets the title, duration and description, shows or
 * hides the series, live, CC, HD and rating badges according to the item's type and flags, and
 * lists up to three genres. The duration text and badge flags also decide the rating badge's
 * leading margin.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.List;

public class TopTenInfoView {

    private final Context context;
    private final DetailedInfoProvider infoProvider;
    private final TextView title;
    private final TextView duration;
    private final TextView seriesTag;
    private final TextView liveTag;
    private final TextView hdTag;
    private final TextView ccTag;
    private final TextView ratingTag;
    private final TextView description;
    private final LinearLayout genreView;
    private final TextView genreList;

    /**
     * The layout is inflated without attaching it so the child views can be looked up first; it is
     * added to the frame as the last step.
     */
    public TopTenInfoView(FrameLayout frameLayout) {
        context = frameLayout.getContext();
        final ConstraintLayout top = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.top_ten_info_view, frameLayout, false);

        // Reads the provider from the session singleton, so the session must already hold its
        // session data when the panel is built.
        infoProvider = ItvSession.getInstance().getSessionData().getInfoProvider();

        title = top.findViewById(R.id.top_ten_info_title);
        duration = top.findViewById(R.id.top_ten_info_duration);
        seriesTag = top.findViewById(R.id.top_ten_series_tag);
        liveTag = top.findViewById(R.id.top_ten_live_tag);
        hdTag = top.findViewById(R.id.top_ten_hd_tag);
        ccTag = top.findViewById(R.id.top_ten_cc_tag);
        ratingTag = top.findViewById(R.id.top_ten_rating_tag);
        description = top.findViewById(R.id.top_ten_info_description);
        genreView = top.findViewById(R.id.top_ten_info_genre_layout);
        genreList = top.findViewById(R.id.top_ten_info_genre_list);


        frameLayout.addView(top);
    }



    public void update(CommonInfo commonInfo) {
        title.setText(commonInfo.getTitle());
        duration.setText(infoProvider.getDuration(commonInfo));
        // Reads the text back after setting it, so a null or empty duration from the provider both
        // count as no duration.
        boolean noDuration = TextUtils.isEmpty(duration.getText());

        int marginStart = (int) context.getResources().getDimensionPixelSize(R.dimen.top_ten_tag_margin_start);

        // Season objects from TV count as series as well as VOD series objects.
        boolean isSeries = commonInfo instanceof ItvVodSeriesObject || commonInfo instanceof ItvTvSeasonObject;
        boolean isLive = false;
        if(commonInfo instanceof TvProgram){
            isLive = ((TvProgram)commonInfo).isCurrentlyRunning();
        }

        boolean hd = false;
        boolean cc = false;

        if(commonInfo instanceof VideoDetails) {
            VideoDetails videoDetails = (VideoDetails) commonInfo;
            cc = videoDetails.isCC();
            hd = videoDetails.isHD();
        }

        String rating = commonInfo.getRating();
        // hasRating is false for both null and empty ratings.
        boolean hasRating = rating != null && !TextUtils.isEmpty(rating);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ratingTag.getLayoutParams();
        // The rating badge gets no leading margin only when nothing else can precede it in the
        // row. Example: an item with only a rating gets margin 0, while the same item marked HD
        // gets the top_ten_tag_margin_start pixels.
        if(noDuration&& !cc && !hd && !isLive && !isSeries ) {
            params.setMarginStart(0);
        } else {
            params.setMarginStart(marginStart);
        }

        ratingTag.setLayoutParams(params);

        seriesTag.setVisibility(isSeries ? View.VISIBLE : View.GONE);
        liveTag.setVisibility(isLive ? View.VISIBLE : View.GONE);


        ccTag.setVisibility(cc ? View.VISIBLE: View.GONE);
        hdTag.setVisibility(hd ? View.VISIBLE: View.GONE);

        ratingTag.setText(rating);
        ratingTag.setVisibility(hasRating ? View.VISIBLE: View.GONE);

        description.setText(commonInfo.getDescription());


        StringBuilder genreString = new StringBuilder();
        if (commonInfo instanceof Genre) {
            Genre genre = (Genre) commonInfo;
            List<String> genreList = infoProvider.getGenresList(genre, 3);
            // INVISIBLE keeps the genre layout's space. For items that are not Genre, this
            // visibility is left as the previous update set it.
            genreView.setVisibility(genreList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            for (String g : genreList) {
                infoProvider.addItemToSubtitle(genreString, g);
            }
        }
        // For items that are not Genre the builder is still empty, so any previous genre text is
        // cleared.
        this.genreList.setText(genreString.toString());
    }
}
