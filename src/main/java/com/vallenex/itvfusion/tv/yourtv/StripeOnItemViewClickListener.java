/*
 * Turns a click on a row item into an action: opening an app, starting live, restart or catch-up
 * playback, showing a details page, or first resolving a promised target. Each click that is not
 * on a placeholder row is logged as a content-selected analytics event before anything else
 * happens. Subclasses supply the stripe for an item, the analytics position data, the manager
 * holder and a hook that runs just before the action. Page ads and stripe items resolve their
 * targets through promises on the activity's UI thread, and a resolved stripe-item target is fed
 * back into onItemClicked.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvPageAd;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

public abstract class StripeOnItemViewClickListener implements OnItemViewClickedListener {

    private static final String TAG = "StripeOnItemViewClickListener";

    private SingleActivity singleActivity;

    public StripeOnItemViewClickListener(SingleActivity singleActivity) {
        this.singleActivity = singleActivity;
    }

    /**
     * Throws ClassCastException unless the card view is an AssetCardView; its main image is passed
     * to presentDetails.
     */
    private View getSharedView(Presenter.ViewHolder presenterViewHolder) {
        return ((AssetCardView)presenterViewHolder.view).getMainImageView();
    }

    private void playLiveTv(CommonInfo playAsset, Stripe stripe, PlayMode playMode) {
        // The stripe is stored as the channel list before playback starts at offset 0.
        singleActivity.setChannelListStripe(stripe);
        SingleActivity.startPlayback(singleActivity, playAsset, 0, playMode);
    }

    /**
     * The order decides the outcome. A running program plays with RESTART_TV if restart is
     * enabled, else LIVE. A program that is not in the future and has catch-up plays as CUTV, for
     * example one that ended an hour ago. Anything else, such as a future program, opens details.
     */
    private void handleLiveTv(TvProgram tvProgram, Presenter.ViewHolder itemViewHolder, Stripe stripe) {
        long now = System.currentTimeMillis();
        boolean catchup = tvProgram.isCatchupEnabled(now);
        boolean restart = tvProgram.isRestartEnabled();
        boolean current = tvProgram.isCurrentlyRunning();
        boolean future = tvProgram.getStartDateTime() > now;

        if(current) {
            playLiveTv(tvProgram, stripe, (restart) ? PlayMode.RESTART_TV : PlayMode.LIVE);
        } else if(catchup && !future){
            playLiveTv(tvProgram, stripe, PlayMode.CUTV);
        } else {
            singleActivity.presentDetails(tvProgram, getSharedView(itemViewHolder));
        }
    }

    private void handlePageAd(ItvPageAd pageAd, final Stripe stripe, final Presenter.ViewHolder itemViewHolder) {
        pageAd.promiseTarget().subscribe(new Promise.UICallback<Object>(singleActivity) {
            @Override
            protected void onArrival(Object result) {
                // A button target type of -1 means the ad has no action.
                if (stripe.button.targetType == -1) {
                    return; // nothing to do
                }

                // Only PLAY and DETAILED_PAGE act; any other onClick style ignores the resolved
                // target.
                switch (stripe.style.onClick) {
                    case PLAY: {
                        // TvProgram is tested before CommonInfo because a program is also a
                        // CommonInfo; the order sends programs to live playback instead of
                        // playContent.
                        if (result instanceof TvProgram) {
                            playLiveTv((TvProgram)result, stripe, PlayMode.LIVE);

                        } else if (result instanceof CommonInfo) {
                            TvUtils.playContent(singleActivity, (CommonInfo)result);

                        } else if (result instanceof Stripe) {
                            singleActivity.presentDetails((Stripe) result, getSharedView(itemViewHolder));
                        }

                        break;
                    }

                    case DETAILED_PAGE: {
                        if (result instanceof CommonInfo) {
                            singleActivity.presentDetails((CommonInfo) result, getSharedView(itemViewHolder));

                        } else if (result instanceof Stripe) {
                            singleActivity.presentDetails((Stripe) result, getSharedView(itemViewHolder));
                        }

                        break;
                    }
                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e(TAG, "Failed to get Page Ad target!", e);
            }
        });
    }

    private void handleStripeItem(final Presenter.ViewHolder itemViewHolder, StripeItem stripeItem, final RowPresenter.ViewHolder rowViewHolder, final Row row) {
        stripeItem.promiseTarget().subscribe(new Promise.UICallback<Object>(singleActivity) {
            @Override
            protected void onArrival(Object result) {
                // The resolved target goes through the same dispatch as a direct click, including
                // analytics logging and another promise round if it is itself a StripeItem.
                onItemClicked(itemViewHolder, result, rowViewHolder, row);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e(TAG, "Failed to get Stripe Item target!", e);
            }
        });
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Do nothing for "WatchMyList is empty" or "Message" rows
        if (item instanceof VodStorefrontFragment.WatchListEmptyRow
                || item instanceof SearchFragment.MessageRow) {
            return;
        }

        boolean directClickEnabled = true;
        Stripe stripe;
        CommonInfo entryPoint;

        if (item instanceof Stripe) {
            stripe = getStripe(item, rowViewHolder, row);
            entryPoint = stripe.category;

            // Clicks on a Stripe item act only when the stripe is adult, or when the row's last
            // item is a StripeItem or a parent object without its own image. Otherwise the click
            // is logged and then ignored. The check reads the last adapter entry, so the row must
            // be a SourcedListRow.
            if (row != null) {
                SourcedListRow sListRow = (SourcedListRow) row;
                int lastPos = sListRow.getCustomObjectAdapter().size() - 1;
                Object lastItem = sListRow.getCustomObjectAdapter().get(lastPos);

                directClickEnabled = stripe.isAdult()
                        || ((lastItem instanceof ItvParentObject) && !((ItvParentObject) lastItem).hasOwnImage())
                        || (lastItem instanceof StripeItem);
            }

        } else {
            stripe = getStripe(item, rowViewHolder, row);
            // For any other item, the item itself is the entry point and getStripe supplies the
            // surrounding stripe.
            entryPoint = (CommonInfo)item;
        }

        ContentSelectedObject contentSelectedObject = getContentSelectedObject(row, item, rowViewHolder);
        // Logging comes before the directClickEnabled check, so ignored stripe clicks are still
        // reported.
        logContentSelectedEvent(contentSelectedObject, stripe, item);

        if (!directClickEnabled) {
            return;
        }

        // willClick runs only for clicks that go on to an action.
        willClick(item);

        if (item instanceof AppLibraryItem) {
            SingleActivity.openApp(singleActivity, (AppLibraryItem)item);

        } else if (item instanceof TvChannel) {
            singleActivity.setChannelListStripe(stripe);
            SingleActivity.startPlayback(singleActivity, entryPoint, 0, PlayMode.LIVE);

        } else if (item instanceof TvProgram
                && stripe.category instanceof VodStorefrontManager.VodStorefrontCategoryStripe
                && VodStorefrontManager.StripeType.FIXED_LIVE_TV == ((VodStorefrontManager.VodStorefrontCategoryStripe)stripe.category).getStripeType()) {
            // if LiveTV stripe style is tv objects, open details or playback
            handleLiveTv((TvProgram) item, itemViewHolder, stripe);

        } else {
            // For a recording whose end time has passed, the details promise is told to forget its
            // remembered result in full before navigation.
            if (entryPoint instanceof RecAsset
                    && ((RecAsset)entryPoint).getEndDateTime() < System.currentTimeMillis()) {
                Promise promise = ((DetailsPromised)entryPoint).getDetailsPromise(getManagerHolder());
                promise.forgetResult(Promise.Amnesia.FULL);
            }

            // Order matters here. Page ads first, then parent-like entries, which present the
            // whole stripe rather than the entry, then smart-highlight stripes, then stripe items
            // that resolve asynchronously, and finally plain details.
            if (entryPoint instanceof ItvPageAd) {
                handlePageAd((ItvPageAd)entryPoint, stripe, itemViewHolder);

            } else if (
                    entryPoint instanceof ItvPresetObject
                            || entryPoint instanceof AppLibraryItem.AppLibraryRoot
                            || entryPoint instanceof StripeItemParent
                            || entryPoint == ItvParentObject.DUMMY
                    ) {
                singleActivity.presentDetails(stripe, getSharedView(itemViewHolder));

            } else if (VodStorefrontManager.isSmartHighlightLiveStripe(stripe)) {
                singleActivity.showSmartHighlightFragment(entryPoint);

            } else if (entryPoint instanceof StripeItem){
                handleStripeItem(itemViewHolder, (StripeItem)entryPoint, rowViewHolder, row);

            } else {
                // open details page even if it is VoD or catchup TV item
                singleActivity.presentDetails(entryPoint, getSharedView(itemViewHolder));
            }
        }
    }

    /**
     * Sends nothing when the subclass returns no ContentSelectedObject; stripe-dependent keys are
     * added only when the stripe and its style exist.
     */
    private void logContentSelectedEvent(ContentSelectedObject contentSelectedObject, Stripe stripe, Object item) {
        if (contentSelectedObject != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("container_in_order", contentSelectedObject.rowPosition);
            bundle.putInt("index_in_the_container", contentSelectedObject.selectedItemPosition);
            bundle.putString("page_name", contentSelectedObject.pageTitle);
            bundle.putString("page_type", contentSelectedObject.pageType);
            bundle.putInt("items_in_the_container", contentSelectedObject.itemsCount);

            if (stripe != null && stripe.style != null) {
                String formattedValue;
                // On "GOP" pages the container name, content type, stripe style, title, info and
                // header keys are left out.
                if (!contentSelectedObject.pageType.equals("GOP")) {
                    bundle.putString("container_name", stripe.getTitle());

                    bundle.putString("content_type", stripe.contentType.name());

                    String stripeTypeString = "default";
                    // Stripe type 4096 is reported as "pagead" and 2048 as "superhero"; every
                    // other value is "default".
                    if (stripe.style.stripeType == 4096) {
                        stripeTypeString = "pagead";
                    } else if (stripe.style.stripeType == 2048) {
                        stripeTypeString = "superhero";
                    }
                    bundle.putString("stripe_style", stripeTypeString);

                    formattedValue = "Off";
                    // Visible-on-focus is checked first, so a title that is both visible and
                    // visible on focus reports "On Selected".
                    if (stripe.style.isContentTitleVisibleOnFocus()) {
                        formattedValue = "On Selected";
                    } else if (stripe.style.isContentTitleVisible()) {
                        formattedValue = "On";
                    }
                    bundle.putString("container_content_title", formattedValue);

                    formattedValue = "All Off";
                    // Metadata shown on focus gives "On Selected", else always-visible metadata
                    // gives "All On", else "All Off".
                    if (!stripe.style.isMetadataVisibleOnFocus()) {
                        if (stripe.style.isMetadataVisible()) {
                            formattedValue = "All On";
                        }
                    } else {
                        formattedValue = "On Selected";
                    }
                    bundle.putString("container_content_info", formattedValue);

                    // The header key is sent only when the stripe has a header.
                    if (stripe.header != null) {
                        formattedValue = "On";
                        if (!stripe.header.isHeaderItemPresented) {
                            formattedValue = "Off";
                        }
                        bundle.putString("content_row_header", formattedValue);
                    }
                }
                // The category's content id is overwritten below when the clicked item is itself a
                // CommonInfo.
                bundle.putString("content_id", stripe.category.getContentId());

                formattedValue = "Medium";
                // Poster scaling 32 maps to "Small" and 128 to "Large"; any other value is
                // "Medium".
                if (stripe.style.posterScaling == 32) {
                    formattedValue = "Small";
                } else if (stripe.style.posterScaling == 128) {
                    formattedValue = "Large";
                }
                bundle.putString("container_poster_scaling", formattedValue);

                formattedValue = stripe.contentType.getSourceTypeString();
                bundle.putString("container_source", formattedValue);

                // Superhero stripes report "16:9" for item style 8 and "Custom" otherwise; other
                // stripes report 1 as "Landscape", 4 as "Square" and anything else as "Portrait".
                if (stripe.style.isSuperhero()) {
                    formattedValue = "Custom";
                    if (stripe.style.itemStyle == 8) {
                        formattedValue = "16:9";
                    }
                } else {
                    formattedValue = "Portrait";
                    if (stripe.style.itemStyle == 1) {
                        formattedValue = "Landscape";
                    } else if (stripe.style.itemStyle == 4) {
                        formattedValue = "Square";
                    }
                }
                bundle.putString("container_orientation", formattedValue);
            }

            if (item instanceof CommonInfo) {
                bundle.putString("content_id", ((CommonInfo) item).getContentId());
            }
            AnalyticsEventListenerImpl.contentSelected(bundle);
        }
    }

    public abstract void willClick(Object item);
    /**
     * Called for every non-placeholder click; for Stripe items the returned stripe's category is
     * read at once, so it must not be null there.
     */
    public abstract Stripe getStripe(Object item, RowPresenter.ViewHolder rowViewHolder, Row row);
    public abstract ContentSelectedObject getContentSelectedObject(Row row, Object item, RowPresenter.ViewHolder rowViewHolder);
    public abstract ManagerHolder getManagerHolder();
}
