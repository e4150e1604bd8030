/*
 * Supplies a single Leanback presenter for every item, which inflates a hover card whose layout
 * and top margin follow the style of the stripe set through setStripe. setStripe must be called
 * before any holder is created, because onCreateViewHolder reads stripe.style, and binding reads
 * the stripe field again. On bind, the view holder either reuses the children it already loaded
 * for the same stripe or subscribes to the stripe's paging promise. It then finds the bound item's
 * position in that list and fills title, description, metadata, channel logo and gradient
 * according to the style flags. The dots view pulls the position and item count from the holder
 * through a Pager, and unbinding drops the paging subscription.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.PresenterSelector;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.RecyclerDotsView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SuperheroHoverPresenter extends PresenterSelector {
    private static final String TAG = "SuperheroHoverPresenter";

    private final ManagerHolder managers;
    private final Promise.Fragile fragile;
    private Stripe stripe;
    /**
     * The same instance is returned for every item, so all rows share one presenter and its
     * currentRecyclerDotsVH field.
     */
    private Presenter presenter = new Presenter();

    public SuperheroHoverPresenter(ManagerHolder managers, Promise.Fragile fragile) {
        this.managers = managers;
        this.fragile = fragile;
    }

    @Override
    public Presenter getPresenter(Object item) {
        return presenter;
    }

    public void setStripe(Stripe stripe) {
        this.stripe = stripe;
    }

    public class Presenter extends androidx.leanback.widget.Presenter {

        /**
         * Overwritten on each onCreateViewHolder call, so it refers only to the most recently
         * created holder, or is null before the first one.
         */
        private RecyclerDotsVH currentRecyclerDotsVH;

        @Override
        public androidx.leanback.widget.Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            final int superheroResId = stripe.style.isWidescreen() ? R.layout.superhero_widescreen_item : R.layout.superhero_item;
            // The inflated root's layout params are cast to MarginLayoutParams, so the parent must
            // hand out margin-capable params; getTopMargin supplies a resource id that is
            // converted to pixels here.
            View superheroView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(superheroResId, parent, false);
            ((ViewGroup.MarginLayoutParams) superheroView.getLayoutParams()).topMargin = superheroView.getResources().getDimensionPixelOffset(getTopMargin());

            currentRecyclerDotsVH = new RecyclerDotsVH(superheroView);
            return currentRecyclerDotsVH;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ItvLog.d(TAG, String.format(Locale.ROOT,"onBindViewHolder: (item: %s) (view: %s)", item, viewHolder.view));
            ((RecyclerDotsVH) viewHolder).bind(item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ItvLog.d(TAG, "onUnbindViewHolder: " + viewHolder);
            ((RecyclerDotsVH) viewHolder).unsubscribe();
        }

        public RecyclerDotsVH getRecyclerDotsVH() {
            return currentRecyclerDotsVH;
        }

        /**
         * Returns a dimension resource id, not pixels. For example, a widescreen stripe with
         * metadata hidden gets the no-metadata margin, while a non-widescreen stripe ignores the
         * metadata flag entirely.
         */
        private int getTopMargin() {
            int topMargin;
            if (stripe.style.isWidescreen()) {
                topMargin = R.dimen.superhero_widescreen_hovercard_top_margin;
                if (!stripe.style.isMetadataVisible()) {
                    topMargin = R.dimen.superhero_widescreen_hovercard_no_metadata_top_margin;
                }
            } else {
                topMargin = R.dimen.superhero_hovercard_top_margin;
            }
            return topMargin;
        }
    }

    public class RecyclerDotsVH extends androidx.leanback.widget.Presenter.ViewHolder {
        private TextView title;
        private TextView subtitle;
        private ImageView episodicUiTag;
        private TextView channelInfo;
        private TextView programMetadataInfo;
        private TextView description;
        public RecyclerDotsView recyclerDotsView;
        private View viewBackgroundGradient;
        private ImageView channelLogo;
        /**
         * Item count reported to the dots view, capped at the stripe's maxItems; 30 loaded
         * children with maxItems 20 gives 20.
         */
        private int currentStripeSize;
        /**
         * Empty until the first paging result arrives, and cached for rebinds within the same
         * stripe.
         */
        private List<?> stripeChildren = Collections.emptyList();
        private Stripe currentStripe;
        /**
         * Last bound item, compared by identity to skip repeated binds and looked up with indexOf
         * to find its position.
         */
        private Object lastHitItem;
        /**
         * Stays -1 until a bound item is found in the loaded children; it is not reset when a
         * later item is missing.
         */
        private int visibleIndex = -1;
        /**
         * Item whose channel logo is currently wanted; the logo callback compares against it by
         * identity.
         */
        private CommonInfo logoItem;
        /**
         * One callback per holder, so unsubscribe can remove the exact object that was subscribed.
         */
        private Promise.UICallback<List<?>> mCallback = new Promise.UICallback<List<?>>(fragile) {
            @Override
            protected void onArrival(List<?> result) {
                onItemsArrival(result);
            }

            @Override
            protected void onError(Exception e) {
                // Only logs, so the card keeps whatever it showed before.
                ItvLog.d(TAG, "Error getting current stripe:", e);
            }
        };

        private RecyclerDotsVH(View view) {
            super(view);
            title = view.findViewById(R.id.superhero_item_title);
            subtitle = view.findViewById(R.id.superhero_item_subtitle);
            channelInfo = view.findViewById(R.id.superhero_item_channel_info);
            programMetadataInfo = view.findViewById(R.id.superhero_item_program_info);
            channelLogo = view.findViewById(R.id.superhero_item_channel_logo);
            episodicUiTag = view.findViewById(R.id.iv_ui_tag);
            description = view.findViewById(R.id.superhero_item_description);
            recyclerDotsView = view.findViewById(R.id.recycler_dots_view);
            viewBackgroundGradient = view.findViewById(R.id.view_background_gradient);
            // The pager reads the holder's fields live, so the dots reflect whatever values are
            // current when present() runs.
            recyclerDotsView.setPager(new RecyclerDotsView.Pager() {

                @Override
                public int getVisibleIndex() {
                    return visibleIndex;
                }

                @Override
                public int getItemCount() {
                    return currentStripeSize;
                }
            });
        }

        /**
         * If lastHitItem is not among the results, nothing is presented and only the size is
         * logged, leaving the card showing its previous item.
         */
        private void onItemsArrival(List<?> result) {
            currentStripeSize = Math.min(result.size(), currentStripe.maxItems);
            stripeChildren = result;
            int pos = stripeChildren.indexOf(lastHitItem);
            if (pos >= 0) {
                setVisibleIndex(pos);
            } else {
                ItvLog.d(TAG, String.format(Locale.ROOT, "currentStripe: (title: %s) (size: %d) ", currentStripe.getTitle(), currentStripeSize));
            }
        }

        private void setVisibleIndex(int visibleIndex) {
            this.visibleIndex = visibleIndex;
            // Every child of the stripe must be a CommonInfo, or this cast fails.
            presentItem((CommonInfo) stripeChildren.get(visibleIndex));
        }

        private void presentMetadata(CommonInfo commonInfo) {
            presentSubtitle(commonInfo);
            presentEpisodicTag(commonInfo);
            presentLiveTVContent(commonInfo);
        }

        private void presentTitle(CommonInfo commonInfo) {
            title.setVisibility(View.VISIBLE);
            title.setText(managers.sessionData.getInfoProvider().getSuperheroTitle(commonInfo));
        }

        /**
         * Shown only for episode containers; the icon is drawn from a font glyph tinted yellow.
         */
        private void presentEpisodicTag(CommonInfo commonInfo) {
            if (UIUtils.isEpisodeContainer(commonInfo)) {
                episodicUiTag.setVisibility(View.VISIBLE);
                episodicUiTag.setImageDrawable(UIUtils.getIcoDrawable(episodicUiTag.getContext(),
                        "\ue965", R.color.yellow));
            } else {
                episodicUiTag.setVisibility(View.GONE);
            }
        }

        private void presentSubtitle(CommonInfo commonInfo) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(managers.sessionData.getInfoProvider().getSuperheroWidescreenSubtitle(commonInfo));
        }

        private void presentLiveTVContent(CommonInfo commonInfo) {
            final TvProgram tvProgram;
            // Set for every item, including non-program items, so any logo still pending for an
            // earlier program fails the identity check.
            logoItem = commonInfo;
            if (commonInfo instanceof TvProgram) {
                channelLogo.setVisibility(View.VISIBLE);
                // A fallback image is shown at once and replaced only if the logo promise
                // delivers.
                channelLogo.setImageBitmap(UIUtils.getChannelLogoFallbackImage(
                        channelLogo.getContext(), R.color.gray_10));
                channelInfo.setVisibility(View.VISIBLE);
                tvProgram = (TvProgram) commonInfo;
                channelInfo.setText(tvProgram.getChannel().getTitle());
                programMetadataInfo.setVisibility(View.VISIBLE);
                programMetadataInfo.setText(managers.sessionData.getInfoProvider().getProgramStartTime(tvProgram.getStartDateTime()));
                // The subscription is never unsubscribed, so a logo that arrives late is dropped
                // if the holder has moved on to another item.
                UIUtils.makeChannelLogoPromise(tvProgram.getChannel()).subscribe(new Promise.UICallback<ImagePromise.Result>(fragile) {
                    @Override
                    protected void onArrival(ImagePromise.Result result) {
                        if (logoItem != tvProgram) {
                            return;
                        }
                        channelLogo.setImageBitmap(result.bitmap);
                        // FIT_CENTER is applied only to the real logo; the fallback keeps the
                        // layout's scale type.
                        channelLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    @Override
                    protected void onError(Exception e) {
                        // don't do anything, we already set the fallback.
                    }
                });
            } else {
                // Moves the card to the VOD top margin, in pixels, before the channel views are
                // hidden.
                updateVODTopMargin();
                channelInfo.setVisibility(View.GONE);
                programMetadataInfo.setVisibility(View.GONE);
                channelLogo.setVisibility(View.GONE);
            }
        }

        private void presentDescription(CommonInfo commonInfo) {
            description.setVisibility(View.VISIBLE);
            description.setText(commonInfo.getDescription());
        }

        /**
         * Hides every view presentMetadata can show, including the channel views set by
         * presentLiveTVContent.
         */
        private void hideMetadata() {
            episodicUiTag.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            channelInfo.setVisibility(View.GONE);
            programMetadataInfo.setVisibility(View.GONE);
            channelLogo.setVisibility(View.GONE);
        }

        /**
         * Example: a widescreen stripe with title and metadata both off still gets a visible title
         * from the inner check, hides metadata and makes the description INVISIBLE. A narrow
         * stripe with both off gets an INVISIBLE title, a GONE description and a GONE gradient.
         */
        private void presentItem(CommonInfo commonInfo) {
            // Title
            if (currentStripe.style.isContentTitleVisible() || currentStripe.style.isContentTitleVisibleOnFocus()) {
                presentTitle(commonInfo);
            } else {
                title.setVisibility(View.INVISIBLE);
                if (currentStripe.style.isWidescreen() && (!currentStripe.style.isMetadataVisible() && !currentStripe.style.isMetadataVisibleOnFocus())) {
                    presentTitle(commonInfo);
                }
            }
            // Description
            if (currentStripe.style.isMetadataVisible() || currentStripe.style.isMetadataVisibleOnFocus()) {
                if (currentStripe.style.isWidescreen()) {
                    presentMetadata(commonInfo);
                }
                presentDescription(commonInfo);
            } else {
                if (currentStripe.style.isWidescreen()) {
                    hideMetadata();
                }
                // INVISIBLE keeps the description's space in the widescreen layout, while GONE
                // collapses it in the narrow one.
                description.setVisibility(currentStripe.style.isWidescreen() ? View.INVISIBLE : View.GONE);
            }
            // gradient
            if (!currentStripe.style.isWidescreen()) {
                // Only the always-visible flags count here; the on-focus flags do not size the
                // gradient.
                if (currentStripe.style.isContentTitleVisible() || currentStripe.style.isMetadataVisible()) {
                    setGradientViewHeight();
                } else {
                    viewBackgroundGradient.setVisibility(View.GONE);
                }

            }
            // Runs last so the dots read the visibleIndex just set.
            recyclerDotsView.present();
        }

        private void setGradientViewHeight() {
            // Height is twice spacing14 plus the visible text heights: if spacing14 resolves to
            // 10px, with a 40px title and a 60px description, the height is 20 + 40 + 60 = 120.
            // getHeight returns 0 before a view has been laid out.
            int height = (int) (title.getContext().getResources().getDimension(R.dimen.spacing14) * 2);
            if (currentStripe.style.isContentTitleVisible()) {
                height += title.getHeight();
            }
            if (currentStripe.style.isMetadataVisible()) {
                height += description.getHeight();
            }
            ViewGroup.LayoutParams layoutParams = viewBackgroundGradient.getLayoutParams();
            layoutParams.height = height;
            viewBackgroundGradient.setLayoutParams(layoutParams);
        }

        /**
         * Binding the same item again does nothing. With an unchanged stripe, the cached children
         * are searched right away; otherwise the old subscription is dropped and mCallback is
         * subscribed to the new stripe's paging promise.
         */
        private void bind(Object item) {
            if (lastHitItem != item) {
                lastHitItem = item;
                if (currentStripe == stripe) {
                    onItemsArrival(stripeChildren);
                } else {
                    unsubscribe();
                    currentStripe = stripe;
                    currentStripe.getPagingPromise().subscribe(mCallback);
                }
            }
        }

        /**
         * Clearing currentStripe makes the next bind subscribe again, even for the same stripe.
         */
        private void unsubscribe() {
            if (currentStripe != null) {
                currentStripe.getPagingPromise().unsubscribe(mCallback);
                currentStripe = null;
            }
        }

        /**
         * Applies a widescreen-specific dimension; it is called only from the non-program branch
         * of presentLiveTVContent.
         */
        private void updateVODTopMargin() {
            // VOD items show no channel metadata, so use the VOD top margin
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = view.getResources().getDimensionPixelOffset(R.dimen.superhero_widescreen_hovercard_vod_top_margin);

        }
    }
}
