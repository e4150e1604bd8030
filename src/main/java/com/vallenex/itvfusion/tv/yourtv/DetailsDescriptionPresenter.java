/*
 * Fills a leanback details description panel from a CommonInfo item: title, season/episode
 * subtitle, body text, duration/CC/HD/rating badges, channel number and logo, timing and expiry
 * lines, genre, cast and director chips, PPV status and error messages. onBindDescription is the
 * main path; it keeps the bound ViewHolder in a weak reference so the public updaters can later
 * change the same views without a rebind. setManagersHolder has to run before binding, because the
 * info provider and the PPV controller are read during it. The genre, cast and director lists from
 * the previous bind are kept so chips are rebuilt only when needed. Chip taps are sent on to the
 * hosting activity's search.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.search.ChipClickListener;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter implements ChipClickListener {
    private static final String TAG = DetailsDescriptionPresenter.class.getSimpleName();

    /**
     * Lists from the last bind. Comparing against them lets a rebind with identical content skip
     * rebuilding the chip views.
     */
    private List<String> oldGenresList;
    private List<ItvPersonObject> oldCastList;
    private List<ItvPersonObject> oldDirectorsList;

    /**
     * Used for resources and strings, and cast to SingleActivity in onChipClick, so it has to be
     * that activity.
     */
    private final Context context;
    /**
     * Resolved once in the constructor and used to colour the label part of the timing and expiry
     * lines.
     */
    private final int labelColor;
    private ManagerHolder managerHolder;
    private DetailedInfoProvider mInfoProvider;

    /**
     * Holder from the most recent onBindDescription. Because the reference is weak, the view can
     * still be garbage-collected. updatePpvStatus and updateProtectorIndicator accept a null
     * reference. The other public updaters read it directly, so they expect at least one bind to
     * have happened.
     */
    private WeakReference<ViewHolder> viewHolderWeakReference;

    {
        // init lists
        oldGenresList = Collections.emptyList();
        // Start as empty lists rather than null so the first equals check in onBindDescription
        // cannot throw.
        oldCastList = Collections.emptyList();
        oldDirectorsList = Collections.emptyList();
    }

    public DetailsDescriptionPresenter(Context context) {
        this.context = context;
        labelColor = ContextCompat.getColor(context, R.color.system_text_color);
    }

    public void setManagersHolder(ManagerHolder managerHolder) {
        this.managerHolder = managerHolder;
        // The provider is cached here and used for titles, durations, lists, timing and unplayable
        // messages. While it is null, setErrorMessageVisibility and updateContentTopSpace do
        // nothing.
        mInfoProvider = managerHolder.sessionData.getInfoProvider();
    }

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        final CommonInfo data = (CommonInfo) item;
        // Stored before setErrorMessageVisibility runs on the next line, because that method gets
        // the holder from this reference rather than from a parameter.
        viewHolderWeakReference = new WeakReference<>(viewHolder);
        if (data != null) {
            setErrorMessageVisibility(data, true);
            // Computed statically from the item and set as the subtitle further down.
            String seasonEpisode = DetailedInfoProvider.getSeasonEpisodeFullTitleStatic(context, data);
            ImageView channelLogo = (ImageView) getViewWithId(viewHolder, R.id.lb_details_description_channel_logo_iv);

            String duration = null;
            boolean isCcEnabled = false;
            boolean isHD = false;

            String channelNumber = null;
            TvProgram tvProgram = null;

            // Badge values from VideoDetails. If the item is also a TvProgram, the CC and HD flags
            // are overwritten below.
            if (data instanceof VideoDetails) {
                VideoDetails videoDetails = (VideoDetails) data;
                duration = mInfoProvider.getDuration(videoDetails);
                isCcEnabled = videoDetails.isCC();
                isHD = videoDetails.isHD();
            }
            List<String> genresList = Collections.emptyList();
            if (data instanceof Genre) {
                genresList = mInfoProvider.getGenresList((Genre) data);
                if (!genresList.isEmpty()) {
                    FlowLayout genreList = viewHolder.view.findViewById(R.id.tv_details_genre_list);
                    // Chips are regenerated when the list differs from the last bind (List.equals
                    // compares element by element, in order) or when the flow has no children yet,
                    // for example after the view was recreated. An empty list leaves the old chips
                    // in place, and the holder visibility below hides them.
                    if (!oldGenresList.equals(genresList) || (genreList.getChildCount() == 0 && !genresList.isEmpty())) {
                        TvUtils.generateChipsView(genreList, genresList, this, "genres");
                    }
                }
                // Updated even when the new list is empty, so a later non-empty list compares
                // unequal and gets drawn.
                oldGenresList = genresList;
            }
            LinearLayout genreHolder = getGenreHolder(viewHolder);
            genreHolder.setVisibility(genresList.size() > 0 ? View.VISIBLE : View.GONE);

            List<ItvPersonObject> castList = new ArrayList<>();
            List<ItvPersonObject> directorsList = new ArrayList<>();
            if (data instanceof Credits) {
                if (data instanceof VideoDetails) {
                    // Both lists are filled only for items that are also VideoDetails, passing 10.
                    // A Credits item of any other kind keeps empty lists, and its holders are
                    // hidden.
                    castList.addAll(mInfoProvider.getCastList((VideoDetails) data, 10));
                    directorsList.addAll(mInfoProvider.getDirectorsList((VideoDetails) data, 10));
                }
                if (!castList.isEmpty()) {
                    FlowLayout castFlow = viewHolder.view.findViewById(R.id.tv_details_cast_list);
                    if (!oldCastList.equals(castList) || (castFlow.getChildCount() == 0 && !castList.isEmpty())) {
                        TvUtils.generateCastView(castFlow, castList, this, "cast,crew");
                    }
                }
                if (!directorsList.isEmpty()) {
                    FlowLayout directorFlow = viewHolder.view.findViewById(R.id.tv_details_directors_list);
                    if (!oldDirectorsList.equals(directorsList) || (directorFlow.getChildCount() == 0 && !directorsList.isEmpty())) {
                        TvUtils.generateCastView(directorFlow, directorsList, this, "cast,crew");
                    }
                }
                // Saved unconditionally, on the same pattern as oldGenresList, so the next bind
                // compares against exactly what was shown.
                oldCastList = castList;
                oldDirectorsList = directorsList;
            }

            LinearLayout castHolder = getCastHolder(viewHolder);
            castHolder.setVisibility(castList.size() > 0 ? View.VISIBLE : View.GONE);

            LinearLayout directorsHolder = getDirectorHolder(viewHolder);
            directorsHolder.setVisibility(directorsList.size() > 0 ? View.VISIBLE : View.GONE);

            // Programme flags take precedence over the VideoDetails values read earlier.
            if (data instanceof TvProgram) {
                TvProgram program = (TvProgram) data;
                isCcEnabled = program.isCC();
                isHD = program.isHD();
            }

            if (data instanceof TvProgram) {
                tvProgram = (TvProgram) data;
                // The logo is shown only for a program with a channel. Every other case hides it,
                // so a recycled holder never keeps a stale logo.
                tvProgram.isCatchupEnabled(System.currentTimeMillis());
                TvChannel channel = tvProgram.getChannel();
                if (channel != null) {
                    channel.getTitle();
                    channelNumber = channel.getChannelNumber();
                    channelLogo.setVisibility(View.VISIBLE);
                } else {
                    channelLogo.setVisibility(View.GONE);
                }
            } else {
                channelLogo.setVisibility(View.GONE);
            }

            // The logo image is requested only when both the managers and a channel exist. The
            // dimension resources are truncated to whole pixels for the request size.
            if (managerHolder != null && tvProgram != null && tvProgram.getChannel() != null) {
                TvChannel tvChannel = tvProgram.getChannel();
                int width = (int) context.getResources().getDimension(R.dimen.channel_width);
                int height = (int) context.getResources().getDimension(R.dimen.channel_height);

                ImageRequest imageRequest = new ImageRequest.Builder(managerHolder.edge, width, height)
                        .setCommonInfo(tvChannel).setImageView(channelLogo)
                        .setImageUsage(tvChannel.getDefaultImageUsage())
                        .build();

                ItvSession.getInstance().getImageManager().displayImage(imageRequest);
            }
            // Must run before the body placement below, because that step reads the timing view's
            // visibility that is set here.
            showOrHideChannelTimingInfo(viewHolder, tvProgram);

            showOrHideChannelNumber(viewHolder, channelNumber);

            // Place the body below the details row or below the expire time, depending on the timing view
            TextView body = viewHolder.getBody();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) body.getLayoutParams();
            // RelativeLayout.addRule replaces any earlier anchor for BELOW, so repeated binds
            // switch the anchor instead of stacking rules.
            if (getChannelTimingTextView(viewHolder).getVisibility() == View.VISIBLE) {
                params.addRule(RelativeLayout.BELOW, R.id.ll_details);
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.expire_time);
            }

            body.setLayoutParams(params);

            // apply the body's line spacing to the labels
            float lineSpacingExtra = viewHolder.getBody().getLineSpacingExtra();
            float lineSpacingMultiplier = viewHolder.getBody().getLineSpacingMultiplier();

            // Keeps the three label views on the same line rhythm as the body text next to them.
            getDirectorTextView(viewHolder).setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
            getGenreLabelTextView(viewHolder).setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
            getCastTextView(viewHolder).setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

            // Details badges
            showDurationTag(viewHolder, duration);
            showCcTag(viewHolder, isCcEnabled);
            showHdTag(viewHolder, isHD);
            // The badge helpers must run before showOrHideDetails, which hides the details row
            // when all four badges are GONE.
            showRatingTag(viewHolder, data.getRating());

            // set texts
            viewHolder.getTitle().setText(mInfoProvider.getMainTitle(data));
            viewHolder.getSubtitle().setText(seasonEpisode);
            viewHolder.getBody().setText(data.getDescription());

            // PPV field
            if (Ppv.PpvItemStatus.PPV_ITEM_PURCHASED == managerHolder.ppvController.getPpvItemStatus(data)) {
                getPpvPurchase(viewHolder).setText(context.getString(R.string.epg_expanded_ppv_help_already_paid));
                getPpvPurchase(viewHolder).setVisibility(View.VISIBLE);
            } else if (managerHolder.ppvController.isPpvItemOutOfPurchaseWindow(data)) {
                getPpvPurchase(viewHolder).setText(context.getString(R.string.purchase_ppv_purchase_period_ended));
                getPpvPurchase(viewHolder).setTextColor(context.getResources().getColor(R.color.error_message_background_color));
                getPpvPurchase(viewHolder).setVisibility(View.GONE);

                TextView view = getDetailedErrorMsgView(viewHolder);
                view.setText(context.getString(R.string.purchase_ppv_purchase_period_ended));
                view.setVisibility((View.VISIBLE));

            } else {
                getPpvPurchase(viewHolder).setVisibility(View.GONE);
            }

            showOrHideDetails(viewHolder);

            // For a purchased VOD asset that is not free, this can make the expiry line visible,
            // which changes which anchor the body would use on the next bind.
            showOrHideExpire(viewHolder, data);

            // Align Labels
            alignLabelSizes(viewHolder);
        }
    }

    /**
     * Gives the genre, cast and director labels one common width so the chip columns start at the
     * same x position. Each label is measured with an unspecified spec and the widest wins. For
     * example, measured widths 120, 90 and 150 set all three to 150. If every width is 0, the
     * layout params are left unchanged.
     */
    private void alignLabelSizes(ViewHolder viewHolder) {
        View[] allLabels = {getGenreLabelTextView(viewHolder), getCastTextView(viewHolder), getDirectorTextView(viewHolder)};
        int maxWidth = 0, w;
        for (View label : allLabels) {
            // The view's own measured size is used here, because the layout pass may not have run
            // yet.
            label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            w = label.getMeasuredWidth();
            if (maxWidth < w) {
                maxWidth = w;
            }
        }

        if (maxWidth > 0) {
            for (View label : allLabels) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.getLayoutParams();
                params.width = maxWidth;
                label.setLayoutParams(params);
            }
        }
    }

    /**
     * Redraws only the PPV line and error view for an item whose purchase state changed, with no
     * full rebind. It does nothing if no holder is bound or the holder has been collected.
     */
    public void updatePpvStatus(CommonInfo itemInfo) {

        if (viewHolderWeakReference == null || viewHolderWeakReference.get() == null) {
            return;
        }
        ViewHolder viewHolder = viewHolderWeakReference.get();

        // PPV field has to be displayed again (in case of ppvs)
        if (Ppv.PpvItemStatus.PPV_ITEM_PURCHASED == managerHolder.ppvController.getPpvItemStatus(itemInfo)) {
            getPpvPurchase(viewHolder).setText(context.getString(R.string.epg_expanded_ppv_help_already_paid));
            getPpvPurchase(viewHolder).setVisibility(View.VISIBLE);
        } else if (managerHolder.ppvController.isPpvItemOutOfPurchaseWindow(itemInfo)) {
            getPpvPurchase(viewHolder).setText(context.getString(R.string.purchase_ppv_purchase_period_ended));
            getPpvPurchase(viewHolder).setTextColor(context.getResources().getColor(R.color.error_message_background_color));
            getPpvPurchase(viewHolder).setVisibility(View.GONE);

            TextView view = getDetailedErrorMsgView(viewHolder);
            view.setText(context.getString(R.string.purchase_ppv_purchase_period_ended));
            view.setVisibility((View.VISIBLE));
        } else {
            getPpvPurchase(viewHolder).setVisibility(View.GONE);
        }
    }

    /**
     * The error view shows a message only for the two codes handled in the switch. Any other code
     * leaves the message empty, which clears the text and hides the view. The itemInfo argument is
     * not read.
     */
    public void setPpvErrorMsgVisibility(CommonInfo itemInfo, int errorCode) {
        ViewHolder viewHolder = viewHolderWeakReference.get();
        if (viewHolder != null) {
            TextView view = getDetailedErrorMsgView(viewHolder);

            String errorMessage = "";

            // purchase error codes: payment failed, purchases limit exceeded
            switch (errorCode) {
                case 99992:
                    errorMessage = context.getString(R.string.purchase_ppv_failed);
                    break;
                case 99993:
                    errorMessage = context.getString(R.string.purchase_ppv_limit_exceeded);
                    break;
            }

            view.setText(errorMessage);
            if (TextUtils.isEmpty(errorMessage)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility((View.VISIBLE));
            }
        }
    }


    /**
     * Replaces only the top padding of the description container with the given height. The left,
     * right and bottom padding are read back and kept as they are.
     */
    public void updateContentTopSpace(int height) {
        ViewHolder holder = viewHolderWeakReference.get();
        if (holder != null && mInfoProvider != null) {
            RelativeLayout detailedInfoContainer = getDetailedDescriptionContainer(holder);
            if (detailedInfoContainer != null) {
                detailedInfoContainer.setPadding(detailedInfoContainer.getPaddingLeft(), height, detailedInfoContainer.getPaddingRight(), detailedInfoContainer.getPaddingBottom());
            }
        }
    }

    /**
     * Shows the provider's unplayable message for the item, or hides the view when show is false
     * or the message is empty.
     */
    public void setErrorMessageVisibility(CommonInfo data, boolean show) {
        ViewHolder holder = viewHolderWeakReference.get();
        if (holder != null && mInfoProvider != null) {
            String unplayableMessage = mInfoProvider.getUnplayableMessage(data);

            TextView detailedErrorMsgView = getDetailedErrorMsgView(holder);

            // When the provider gives no message, but the item needs a purchase and the edge
            // disallows purchases, a purchase-unavailable message is used instead.
            if (TextUtils.isEmpty(unplayableMessage) && TvUtils.isPurchaseRequired(data) && !managerHolder.edge.isPurchaseAllowed()) {
                unplayableMessage = context.getString(R.string.fire_tv_purchase_not_available_error);
            } else if (data instanceof TvProgram && detailedErrorMsgView.getVisibility() != View.GONE) {
                return;
            }
            detailedErrorMsgView.setText(unplayableMessage);

            if (show && !TextUtils.isEmpty(unplayableMessage)) {
                detailedErrorMsgView.setVisibility(View.VISIBLE);
            } else {
                detailedErrorMsgView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The shield view is hidden first, so a false argument always clears it. A true argument shows
     * it with the icon font and a single glyph string.
     */
    public void updateProtectorIndicator(boolean showProtectionIcon) {
        ViewHolder holder = viewHolderWeakReference != null ? viewHolderWeakReference.get() : null;

        if (holder != null) {
            TextView view = getProtectedShieldIconTextView(holder);
            if (view != null) {
                view.setVisibility(View.GONE);
                if (showProtectionIcon) {
                    view.setVisibility(View.VISIBLE);
                    view.setTypeface(TextDrawable.getIcoFont(context));
                    view.setText("\ue953");
                }
            }
        }
    }

    private void showRatingTag(ViewHolder viewHolder, String rating) {
        TextView tagTextView = getRatingTagTextView(viewHolder);
        // A null or empty rating hides the badge, so stale text from a previous bind is never
        // shown.
        if (rating != null && !TextUtils.isEmpty(rating)) {
            tagTextView.setText(rating);
            tagTextView.setVisibility(View.VISIBLE);
        } else {
            tagTextView.setVisibility(View.GONE);
        }
    }

    private void showHdTag(ViewHolder viewHolder, boolean isHD) {
        TextView tagTextView = getHdTagTextView(viewHolder);
        if (isHD) {
            tagTextView.setVisibility(View.VISIBLE);
        } else {
            tagTextView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null duration hides the badge. Otherwise the formatted duration string from the
     * provider is shown unchanged.
     */
    private void showDurationTag(ViewHolder viewHolder, String duration) {
        TextView tagTextView = getDurationTextView(viewHolder);
        if (!TextUtils.isEmpty(duration)) {
            tagTextView.setText(duration);
            tagTextView.setVisibility(View.VISIBLE);
        } else {
            tagTextView.setVisibility(View.GONE);
        }
    }

    private void showCcTag(ViewHolder viewHolder, boolean isCcEnabled) {
        TextView tagTextView = getCcTagTextView(viewHolder);
        if (isCcEnabled) {
            tagTextView.setVisibility(View.VISIBLE);
        } else {
            tagTextView.setVisibility(View.GONE);
        }
    }

    private void showOrHideChannelNumber(ViewHolder viewHolder, String channelNumber) {
        TextView channelNumberTextView = getChannelNumberTextView(viewHolder);
        showOrHideTextView(channelNumberTextView, channelNumber);
    }

    /**
     * Timing text is built only for a program that is not currently running, so a live program has
     * no timing line. The value call passes -1L and true, and the label call passes true. A null
     * value hides the view through the helper.
     */
    private void showOrHideChannelTimingInfo(ViewHolder viewHolder, TvProgram tvProgram) {
        String timingString = "";
        String timingValue = null;

        if (tvProgram != null && mInfoProvider != null) {
            if (!tvProgram.isCurrentlyRunning()) {
                timingValue = mInfoProvider.getTimingValue(tvProgram, -1L, true);
                timingString = mInfoProvider.getTimingString(tvProgram, true);
            }
        }

        TextView timeTextView = getChannelTimingTextView(viewHolder);
        showOrHideTextViewAndLabel(timeTextView, timingString, timingValue);
    }

    private TextView getChannelTimingTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.lb_details_description_schedule_time_tv);
    }

    /**
     * Convenience overload that always passes addSpace true.
     */
    private void showOrHideTextViewAndLabel(TextView timeTextView, String timingString, String timingValue) {
        showOrHideTextViewAndLabel(timeTextView, timingString, true, timingValue);
    }

    /**
     * Empty or null text hides the view. Otherwise the text is set and the view made visible.
     */
    private void showOrHideTextView(TextView channelNumberTextView, String channelNumber) {
        if(TextUtils.isEmpty(channelNumber)) {
            channelNumberTextView.setVisibility(View.GONE);
        } else {
            channelNumberTextView.setVisibility(View.VISIBLE);
            channelNumberTextView.setText(channelNumber);
        }
    }

    /**
     * Shows label + " " + value with the label coloured by labelColor. For example, label "Ends"
     * and value "9:30" give "Ends 9:30", with the span covering characters 0 to 4. A false
     * addSpace or an empty value hides the view instead.
     */
    private void showOrHideTextViewAndLabel(TextView textView, String label, boolean addSpace, String value) {
        if (!addSpace || TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            Spannable spannable = new SpannableString(label + " " + value);
            spannable.setSpan(new ForegroundColorSpan(labelColor), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }

    private TextView getChannelNumberTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.lb_details_description_channel_num_tv);
    }

    private TextView getHdTagTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.tv_details_hd_tag);
    }

    private TextView getCcTagTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.tv_details_cc_tag);
    }

    private TextView getRatingTagTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.tv_details_rating_tag);
    }

    private TextView getDirectorTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.tv_details_director);
    }

    @SuppressWarnings("unused")
    private FlowLayout getGenreFlowView(ViewHolder viewHolder) {
        return (FlowLayout) getViewWithId(viewHolder, R.id.tv_details_genre_list);
    }

    private TextView getGenreLabelTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.tv_details_genre_label);
    }

    private LinearLayout getGenreHolder(ViewHolder viewHolder) {
        return (LinearLayout) getViewWithId(viewHolder, R.id.tv_details_genre_holder);
    }

    private TextView getCastTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.tv_details_cast);
    }

    private LinearLayout getDirectorHolder(ViewHolder viewHolder) {
        return (LinearLayout) getViewWithId(viewHolder, R.id.tv_details_director_holder);
    }

    private LinearLayout getCastHolder(ViewHolder viewHolder) {
        return (LinearLayout) getViewWithId(viewHolder, R.id.tv_details_cast_holder);
    }

    private TextView getDurationTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.tv_details_duration_tag);
    }

    private TextView getExpireTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.expire_time);
    }


    private TextView getProtectedShieldIconTextView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.protected_episode_icon);
    }


    private TextView getPpvPurchase(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.lb_details_description_ppv_purchase);
    }

    private TextView getDetailedErrorMsgView(ViewHolder viewHolder) {
        return (TextView) getViewWithId(viewHolder, R.id.details_error_message);
    }

    private RelativeLayout getDetailedDescriptionContainer(ViewHolder viewHolder) {
        return (RelativeLayout) getViewWithId(viewHolder, R.id.details_description_container);
    }

    /**
     * Unchecked cast to whatever view type the caller assigns. If the id is missing, findViewById
     * returns null and the null is passed on.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T getViewWithId(ViewHolder viewHolder, int id) {
        return (T) viewHolder.view.findViewById(id);
    }

    /**
     * Takes the item's duration from VideoDetails or TvProgram, otherwise 0. For a PlayableUnit it
     * then returns the larger of that and the playback position. For example, duration 1800 with
     * position 2000 gives 2000, and position 300 gives 1800.
     */
    public int getDuration(CommonInfo data) {
        int duration = 0;
        if (data instanceof VideoDetails) {
            duration = ((VideoDetails) data).getDuration();
        } else if (data instanceof TvProgram) {
            duration = ((TvProgram) data).getDuration();
        }
        if (data instanceof PlayableUnit) {
            duration = Math.max(((PlayableUnit) data).getPosition(), duration);
        }

        return duration;
    }

    /**
     * A non-positive duration gives an empty string, which showDurationTag treats as hidden.
     * Otherwise the duration is formatted by DetailedInfoProvider with 1 as the third argument.
     */
    private String getDurationString(int durationInSeconds) {
        return durationInSeconds > 0
                ? DetailedInfoProvider.formatDuration(context, durationInSeconds, 1)
                : "";
    }

    @Override
    public void onChipClick(String itemName, String searchTarget) {
        // Quoting the name makes the search use the whole chip text. The search target is the tag
        // that was passed when the chips were built, "genres" or "cast,crew".
        itemName = String.format("\"%s\"", itemName); //as chips - wrap with quotes
        ((SingleActivity) context).presentSearch(itemName, searchTarget);
    }

    private void showOrHideDetails(ViewHolder viewHolder) {
        LinearLayout llDetails = getViewWithId(viewHolder, R.id.ll_details);

        // Reads the visibility that the four badge helpers set, so it must be called after them in
        // the bind.
        if (getHdTagTextView(viewHolder).getVisibility() == View.GONE &&
                getCcTagTextView(viewHolder).getVisibility() == View.GONE &&
                getRatingTagTextView(viewHolder).getVisibility() == View.GONE &&
                getDurationTextView(viewHolder).getVisibility() == View.GONE) {
            llDetails.setVisibility(View.GONE);
        } else {
            llDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a purchased, non-free VOD asset gets the expiry line, built from the provider's timing
     * string and a value computed for the current time. Every other item hides it.
     */
    private void showOrHideExpire(ViewHolder viewHolder, CommonInfo data) {
        TextView expireTV = getExpireTextView(viewHolder);
        if (data instanceof ItvVodAssetObject) {
            ItvVodAssetObject vod = (ItvVodAssetObject) data;
            if (vod.isPurchased() && !vod.isFree()) {
                String timingString = mInfoProvider.getTimingString(data);
                String timingValue = mInfoProvider.getTimingValue(data, System.currentTimeMillis());
                showOrHideTextViewAndLabel(expireTV, timingString, timingValue);
                // Forces the view visible after the helper, overriding the helper's hiding when
                // the timing value is empty.
                expireTV.setVisibility(View.VISIBLE);
                return;
            }
        }
        expireTV.setVisibility(View.GONE);
    }
}
