package androidx.leanback.widget;

/**
 * Stock leanback's ListRowPresenter with its vertical padding step open to subclasses: after
 * leanback pads a row's grid (on creation, selection and expansion), setVerticalPadding may pad it
 * again. It sits in leanback's package only to hook those steps.
 */
public class PaddedListRowPresenter extends ListRowPresenter {

    public PaddedListRowPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
    }

    /** Leanback's own padding is already in place; by default it stays. */
    protected void setVerticalPadding(ListRowPresenter.ViewHolder vh) {
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        setVerticalPadding((ListRowPresenter.ViewHolder) holder);
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder holder, boolean selected) {
        super.onRowViewSelected(holder, selected);
        setVerticalPadding((ListRowPresenter.ViewHolder) holder);
    }

    @Override
    protected void onRowViewExpanded(RowPresenter.ViewHolder holder, boolean expanded) {
        super.onRowViewExpanded(holder, expanded);
        setVerticalPadding((ListRowPresenter.ViewHolder) holder);
    }
}
