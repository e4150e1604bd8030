/*
 * Presents superhero stripe rows as horizontal grids with a hover-card footer, a custom dim
 * overlay on cards and timed auto advance. Binding a row whose stripe style asks for auto advance
 * registers its holder with one static handler, which keeps weak references and posts a delayed
 * message per holder; each delivery moves the selection one step or wraps it. The key listener
 * unregisters the holder on a D-pad press and registers it again on release, so auto advance
 * pauses while the user steps through the row. Row selection, expansion and the first stripe's
 * bind all lead to updateFooterViewSwitcher, which sets up the hover-card switcher and points it
 * at the selected child.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.graphics.ColorOverlayDimmer;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * List row presenter for superhero stripes with hover cards and auto advance.
 */

public class SuperheroListRowPresenter extends VodStorefrontFragment.StripeListRowPresenter {
    private static final String TAG = "StripeListRowPresenter";
    /**
     * These flags and the index are presenter fields, so every row bound by this presenter shares
     * them; the latest onChildSelected of any row sets them and the key listeners read them.
     */
    private boolean isLastElement = false;
    private boolean isFirstElement = false;
    private int lastElementIndex = 0;

    /**
     * One handler is shared by all presenter instances; the no-argument Handler constructor ties
     * it to the looper of the thread that loads this class.
     */
    static final SupeheroHandler SUPERHERO_HANDLER = new SupeheroHandler();

    public static class SupeheroHandler extends Handler {
        static final int AUTO_ADVANCE = 0;
        static final int UPDATE_FOOTER = 1;

        /**
         * Weak references let a holder that is never removed still be collected; cleared entries
         * are pruned during AUTO_ADVANCE delivery and in resume().
         */
        private final Set<WeakReference<SuperheroViewHolder>> holders =
                new HashSet<WeakReference<SuperheroViewHolder>>();

        @Override
        public void handleMessage(final Message msg) {
            // Messages without a view holder in obj are ignored for both message kinds.
            if (msg.obj instanceof SuperheroViewHolder) {
                final SuperheroViewHolder holder = (SuperheroViewHolder) msg.obj;
                final Iterator<WeakReference<SuperheroViewHolder>> it;
                SuperheroViewHolder iter;
                switch (msg.what) {
                    case AUTO_ADVANCE:
                        // A tick only advances the holder if it is still registered, and the same
                        // pass drops entries whose holder has been collected.
                        for (it = holders.iterator(); it.hasNext(); ) {
                            iter = it.next().get();
                            if (iter == null) {
                                it.remove();
                            } else if (iter == holder) {
                                advance(iter);
                            }
                        }
                        break;
                    case UPDATE_FOOTER:
                        ((SuperheroListRowPresenter) holder.getListRowPresenter()).updateFooterViewSwitcher(holder);
                        break;
                }
            }
        }

        /**
         * A row moves only when it is selected now and was also selected at the previous tick
         * (wasShown), so a row that just became selected shows its current card for one full
         * period first. For example, with 5 items and position 4 selected, pos becomes 5 and 5 >=
         * 5, so a wrapping stripe jumps to 0 without animation. A non-wrapping stripe returns
         * without rescheduling, and no more ticks come until resume() or a remove followed by add.
         */
        private void advance(final SuperheroViewHolder holder) {
            final boolean visible = holder.isSelected();
            if (visible) {
                if (holder.wasShown) {
                    logStripe("Scroll ", holder);
                    int pos = holder.getGridView().getSelectedPosition() + 1;
                    if (pos >= holder.getGridView().getAdapter().getItemCount()) {
                        if (holder.getStripe().style.wrap) {
                            pos = 0;
                            holder.getGridView().scrollToPosition(pos);
                        } else {
                            return;
                        }
                    } else {
                        holder.getGridView().smoothScrollToPosition(pos);
                    }
                } else {
                    logStripe("Scroll skipped for visible stripe ", holder);
                }
            } else {
                logStripe("Scroll skipped for hidden stripe ", holder);
            }
            // The selection state is saved for the next tick, and the holder is rescheduled
            // whether or not it moved, so hidden rows keep polling.
            holder.wasShown = visible;
            scheduleAutoAdvance(holder);
        }

        private void stopAutoAdvance(final SuperheroViewHolder holder) {
            logStripe("Stop auto advance for ", holder);
            removeMessages(AUTO_ADVANCE, holder);
        }

        /**
         * Any queued tick for this holder is removed first, so at most one is pending per holder.
         * The delay is rotationFrequency in seconds, so 5 gives 5000 ms; a null stripe or a
         * frequency of 0 or less leaves nothing queued.
         */
        private void scheduleAutoAdvance(final SuperheroViewHolder holder) {
            stopAutoAdvance(holder);
            final int delayMs = holder.stripe != null ?
                    (int) TimeUnit.SECONDS.toMillis(holder.stripe.style.rotationFrequency) : 0;
            if (delayMs > 0) {
                logStripe("Start auto advance for ", holder);
                final Message msg = obtainMessage(AUTO_ADVANCE);
                msg.obj = holder;
                sendMessageDelayed(msg, delayMs);
            }
        }

        /**
         * The identity check keeps duplicates out, and it also means that adding a holder that is
         * already registered does not restart its timer. A new holder starts with wasShown true,
         * so its first tick can already scroll if the row is selected.
         */
        void add(final SuperheroViewHolder holder) {
            boolean found = false;
            for (final WeakReference<SuperheroViewHolder> weakRef : holders) {
                if (weakRef.get() == holder) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                holder.wasShown = true;
                holders.add(new WeakReference<SuperheroViewHolder>(holder));
                scheduleAutoAdvance(holder);
            }
        }

        /**
         * The reference is dropped and any pending tick cancelled; a holder that was never
         * registered only has its messages cleared.
         */
        void remove(final SuperheroViewHolder holder) {
            for (final Iterator<WeakReference<SuperheroViewHolder>> it = holders.iterator(); it.hasNext(); ) {
                final WeakReference<SuperheroViewHolder> weakRef = it.next();
                if (weakRef.get() == holder) {
                    it.remove();
                    break;
                }
            }
            stopAutoAdvance(holder);
        }

        /**
         * This cancels the ticks of every holder but keeps the registrations, so resume() can
         * restart them.
         */
        public void pause() {
            removeMessages(AUTO_ADVANCE);
        }

        /**
         * Each live holder gets a fresh full delay, and cleared references are removed.
         */
        public void resume() {
            for (final Iterator<WeakReference<SuperheroViewHolder>> it = holders.iterator(); it.hasNext(); ) {
                final SuperheroViewHolder holder = it.next().get();
                if (holder == null) {
                    it.remove();
                } else {
                    scheduleAutoAdvance(holder);
                }
            }
        }

        public void clear() {
            pause();
            holders.clear();
        }
    }

    private static void logStripe(final String msg, final SuperheroViewHolder holder) {
    }

    /**
     * These are pixel sizes applied by setViewPadding every time a row is created or its footer is
     * refreshed.
     */
    private final int superheroPaddingTop;
    private final int superheroMarginBottom;
    private final int superheroMarginLeft;

    SuperheroListRowPresenter(Context context, List<Stripe> allStripes, PagerPromise<List<Stripe>> pagerPromise, boolean isProtrait, RowsAdapterProvider provider) {
        super(0, 0, allStripes, pagerPromise, provider, false);
        Resources res = context.getResources();
        // In portrait the vertical safe zone is subtracted from the top padding.
        if(isProtrait) {
            superheroPaddingTop = res.getDimensionPixelSize(R.dimen.superhero_row_top_padding) -
                    res.getDimensionPixelSize(R.dimen.safe_zone_vertical);
        } else {
            superheroPaddingTop = res.getDimensionPixelSize(R.dimen.superhero_row_top_padding);
        }
        superheroMarginBottom = res.getDimensionPixelSize(R.dimen.superhero_row_bottom_margin);
        superheroMarginLeft = res.getDimensionPixelSize(R.dimen.superhero_row_left_margin);
    }

    /**
     * The public constructor always uses the non-portrait padding.
     */
    public SuperheroListRowPresenter(Context context, List<Stripe> allStripes, PagerPromise<List<Stripe>> pagerPromise, RowsAdapterProvider provider) {
        this(context, allStripes, pagerPromise, false, provider);
    }

    @Override
    public boolean isUsingDefaultListSelectEffect() {
        return false;
    }

    @Override
    protected void applySelectLevelToChild(ListRowPresenter.ViewHolder holder, View view) {
        // Only AssetCardView children are handled, and only from API 23, where ImageView
        // foregrounds exist. The dimmer's colour for the row's select level is written into the
        // image foreground, and an existing ColorDrawable is reused rather than replaced.
        if (view instanceof AssetCardView && holder instanceof SuperheroViewHolder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ColorOverlayDimmer colorDimmer = ((SuperheroViewHolder) holder).colorDimmer;
            colorDimmer.setActiveLevel(this.getSelectLevel(holder));
            int overlayColor = colorDimmer.getPaint().getColor();
            ImageView im = ((AssetCardView) view).getMainImageView();
            Drawable imageForeground = im.getForeground();
            if (imageForeground instanceof ColorDrawable) {
                ((ColorDrawable) imageForeground).setColor(overlayColor);
            } else {
                im.setForeground(new ColorDrawable(overlayColor));
            }
        }
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // The padding goes on the standard holder, then its view and grid are wrapped in a
        // SuperheroViewHolder.
        final ListRowPresenter.ViewHolder ret = (ListRowPresenter.ViewHolder) super.createRowViewHolder(parent);
        setViewPadding(ret);
        return new SuperheroViewHolder(ret.view, ret.getGridView(), this);
    }

    @Override
    protected void onBindRowViewHolder(final RowPresenter.ViewHolder holder, final Object item) {
        super.onBindRowViewHolder(holder, item);
        final SuperheroViewHolder superheroVH = (SuperheroViewHolder) holder;
        final Stripe stripe = superheroVH.getStripe();
        // Only the stripe at index 0 of allStripes (found by equals) is marked shown and gets a
        // footer update, which is queued on the handler rather than run inline.
        if (allStripes != null && allStripes.indexOf(stripe) == 0) {
            superheroVH.wasShown = true;
            // need to update footer only for first stripe
            SUPERHERO_HANDLER.sendMessage(SUPERHERO_HANDLER.obtainMessage(SupeheroHandler.UPDATE_FOOTER, superheroVH));
        }
        // Only auto-advance stripes are registered, but unbinding removes any holder.
        if (stripe.style.autoAdvance) {
            SUPERHERO_HANDLER.add(superheroVH);
        }
    }

    @Override
    protected void onUnbindRowViewHolder(final RowPresenter.ViewHolder holder) {
        super.onUnbindRowViewHolder(holder);
        final SuperheroViewHolder superheroVH = (SuperheroViewHolder) holder;
        SUPERHERO_HANDLER.remove(superheroVH);
    }

    /**
     * The top padding is replaced and the bottom padding set to 0, with the sides kept. The
     * margins are applied only when the row view's layout params are MarginLayoutParams.
     */
    private void setViewPadding(final ListRowPresenter.ViewHolder holder) {
        final HorizontalGridView hgv = holder.getGridView();
        hgv.setPadding(hgv.getPaddingLeft(), superheroPaddingTop, hgv.getPaddingRight(), 0);

        final ViewGroup.LayoutParams params = holder.view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.bottomMargin = superheroMarginBottom;
            marginParams.leftMargin = superheroMarginLeft;
            hgv.requestLayout();
        }
    }

    @Override
    protected void initializeRowViewHolder(final RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        final ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder) holder;
        rowViewHolder.getGridView().setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                // The last index is capped by maxItems. For example, maxItems 10 with 6 items
                // gives 5, and a single item gives 0, which turns off the key handling below.
                lastElementIndex = Math.min(((SuperheroViewHolder) holder).getStripe().maxItems, ((SuperheroViewHolder) holder).getGridView().getAdapter().getItemCount()) - 1;
                isLastElement = position == lastElementIndex;
                isFirstElement = position == 0;
                selectChildView(rowViewHolder, view, true);
            }
        });

        // Pause auto advance while the user navigates the row and resume it on key release;
        // wrap around when hitting either end of a wrapping row.
        rowViewHolder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final Stripe stripe = ((SuperheroViewHolder) holder).getStripe();
                if (stripe.style.autoAdvance && lastElementIndex != 0) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            SUPERHERO_HANDLER.add((SuperheroViewHolder) rowViewHolder);
                        }
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && isFirstElement && !stripe.style.wrap) {
                            return false;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            SUPERHERO_HANDLER.remove((SuperheroViewHolder) rowViewHolder);
                        }
                    }
                }

                // In wrapping rows, right on the last item jumps to 0 and left on the first jumps
                // to lastElementIndex, and the key is consumed. Clearing the flag stops a second
                // press from wrapping again before onChildSelected updates it.
                if (stripe.style.wrap && lastElementIndex != 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN && isLastElement) {
                        rowViewHolder.getGridView().scrollToPosition(0);
                        isLastElement = false;
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN && isFirstElement) {
                        rowViewHolder.getGridView().scrollToPosition(lastElementIndex);
                        isFirstElement = false;
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Set the presenter for selecting hovercard.
     */
    public final void setHoverCardPresenterSelector(SuperheroHoverPresenter hoverCardPresenterSelector) {
        // While this is null, hover-card setup, selection and the dots view are all skipped.
        mHoverCardPresenterSelector = hoverCardPresenterSelector;
    }

    /**
     * Each row holder owns its hover-card switcher and dimmer; wasShown is written by the handler
     * and by bind.
     */
    private class SuperheroViewHolder extends VodStorefrontFragment.StripeRowViewHolder {
        private final HorizontalHoverCardSwitcher mHoverCardViewSwitcher;
        protected final ColorOverlayDimmer colorDimmer;
        /**
         * True when the row was selected at the last tick, is the first stripe, or was just added
         * to the handler; advance and updateFooterViewSwitcher read it.
         */
        private boolean wasShown;

        SuperheroViewHolder(View view, HorizontalGridView gridView, ListRowPresenter p) {
            super(view, gridView, p);
            mHoverCardViewSwitcher = new HorizontalHoverCardSwitcher();
            colorDimmer = ColorOverlayDimmer.createDefault(view.getContext());
        }
    }

    private SuperheroHoverPresenter mHoverCardPresenterSelector;

    @Override
    protected void onRowViewExpanded(RowPresenter.ViewHolder vh, boolean expanded) {
        super.onRowViewExpanded(vh, expanded);
        updateFooterViewSwitcher((ListRowPresenter.ViewHolder) vh);
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
        super.onRowViewSelected(vh, selected);
        updateFooterViewSwitcher((ListRowPresenter.ViewHolder) vh);
        // A selection change also toggles the dots view of the hover presenter and redraws it.
        setDotsViewSelected(selected);
    }

    private void setDotsViewSelected(boolean selected) {
        if(mHoverCardPresenterSelector!=null) {
            SuperheroHoverPresenter.RecyclerDotsVH recyclerDotsVH = mHoverCardPresenterSelector.getPresenter(null).getRecyclerDotsVH();
            if (recyclerDotsVH != null) {
                recyclerDotsVH.recyclerDotsView.setSelected(selected);
                recyclerDotsVH.recyclerDotsView.invalidate();
            }
        }
    }

    /**
     * Set on child view is selected.
     */
    private void selectChildView(ListRowPresenter.ViewHolder vh, View view, boolean fireEvent) {
        final SuperheroViewHolder svh = (SuperheroViewHolder) vh;
        if (view != null) {
            if (svh.isSelected() && svh.isExpanded()) {
                final ItemBridgeAdapter.ViewHolder ibh = (ItemBridgeAdapter.ViewHolder)
                        svh.getGridView().getChildViewHolder(view);
                if (mHoverCardPresenterSelector != null) {
                    svh.mHoverCardViewSwitcher.select(svh.getGridView(), view, ibh.getItem(), svh.stripe);
                }
                if (fireEvent && svh.getOnItemViewSelectedListener() != null) {
                    svh.getOnItemViewSelectedListener().onItemSelected(ibh.getViewHolder(), ibh.getItem(),
                            svh, svh.getRow());
                }
            }
        } else {
            if (mHoverCardPresenterSelector != null) {
                svh.mHoverCardViewSwitcher.unselect();
            }
            if (fireEvent && svh.getOnItemViewSelectedListener() != null) {
                svh.getOnItemViewSelectedListener().onItemSelected(null, null, svh, svh.getRow());
            }
        }
    }

    private void updateFooterViewSwitcher(ListRowPresenter.ViewHolder holder) {
        final SuperheroViewHolder svh = (SuperheroViewHolder) holder;
        setViewPadding(svh);
        // By Java precedence this reads (expanded && selected) || wasShown, so a row marked shown
        // gets its switcher set up even while unselected.
        if (svh.isExpanded() && svh.isSelected() || svh.wasShown) {
            if (mHoverCardPresenterSelector != null) {
                svh.mHoverCardViewSwitcher.init((ViewGroup) holder.view, mHoverCardPresenterSelector);
            }
            // selectChildView may called in onChildSelected() before footer view is initialized.
            // this ensures to switch footer view to selected child.
            ItemBridgeAdapter.ViewHolder vh2 = (ItemBridgeAdapter.ViewHolder)
                    svh.getGridView().findViewHolderForPosition(svh.getGridView().getSelectedPosition());
            // The holder at the selected position may not exist yet; null then takes the unselect
            // branch.
            selectChildView(svh, vh2 == null ? null : vh2.itemView, false);
        } else {
            if (mHoverCardPresenterSelector != null) {
                svh.mHoverCardViewSwitcher.unselect();
            }
        }
    }
}
