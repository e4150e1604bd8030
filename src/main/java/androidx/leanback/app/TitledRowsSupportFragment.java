/*
 * Leanback hides the title for every row past the first. This subclass shows it again, through the
 * fragment host, for rows up to a set index.
 */
package androidx.leanback.app;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stock leanback's RowsSupportFragment whose host shows the title while one of the first rows is
 * selected (leanback: only the first). It sits in leanback's package only to hook the selection.
 */
public class TitledRowsSupportFragment extends RowsSupportFragment {

    /**
     * The default of 0 keeps leanback's behaviour, since the check below can then never pass.
     */
    private int maxFocusedRowIndexToShowTitle = 0;

    public void setMaxFocusedRowIndexToShowTitle(int index) {
        maxFocusedRowIndexToShowTitle = index;
    }

    @Override
    void onRowSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, int subposition) {
        super.onRowSelected(parent, viewHolder, position, subposition);
        // leanback has just hidden the title for every row past the first
        if (position > 0 && position <= maxFocusedRowIndexToShowTitle && getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().showTitleView(true);
        }
    }
}
