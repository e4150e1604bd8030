/*
 * Extends leanback's browse fragment by writing its package-private fields directly
 * (mMainFragment, mIsPageRow, mPageRow, mMainFragmentAdapter, mBrowseFrame), so it must follow
 * leanback's own order: store the main fragment and page-row state, bind the adapter, then commit.
 * The only state of its own is a one-shot flag. setKeepBrowseContainerFocussedOnce arms it, and
 * the next onRowSelected that finds a browse frame consumes it. That call posts a focus request
 * that runs after the fragment transaction has put the new main view in place.
 */
package androidx.leanback.app;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Stock leanback's BrowseSupportFragment, plus what Home needs of it: the fragment shown in the
 * main area, a fragment shown there without a header row of its own (the profile's account
 * settings), its headers transition step, a hook for the view to focus when the headers show,
 * the main fragment's row alignment, and keeping the focus in the main fragment when a header is
 * selected from elsewhere. It sits in leanback's package only to reach the browse fragment's state.
 */
public class CustomizableBrowseSupportFragment extends BrowseSupportFragment {

    /**
     * Armed by setKeepBrowseContainerFocussedOnce and cleared by the first onRowSelected that sees
     * a browse frame; a selection made before the frame exists leaves it armed.
     */
    private boolean keepBrowseContainerFocussedOnce;

    /**
     * Reads leanback's own field, so it returns whatever fragment the last header selection or
     * setCustomMainFragment placed there.
     */
    public Fragment getCurrentMainFragment() {
        return mMainFragment;
    }

    /**
     * Shows the fragment, a MainFragmentAdapterProvider, in the main area under the given title;
     * selecting a header row afterwards replaces it as usual.
     */
    public void setCustomMainFragment(Fragment customMainFragment, CharSequence title) {
        mMainFragment = customMainFragment;
        mIsPageRow = true;
        // a page row of its own (no row of the adapter), so that selecting any page row swaps it out
        // (leanback keeps the main fragment when the previous page row is null, as after a restore)
        mPageRow = customMainFragment;
        // Runs after the field writes because leanback derives the main fragment adapter from
        // mMainFragment.
        setMainFragmentAdapter();
        // Commits the transaction that puts the fragment's view into the main container.
        commitMainFragment();
        setTitle(title);
    }

    /** Leanback's step that shows or hides the headers, open to Home's override. */
    @Override
    public void startHeadersTransitionInternal(boolean withHeaders) {
        super.startHeadersTransitionInternal(withHeaders);
    }

    /** The view that takes focus when the headers show; null leaves it to leanback. */
    public View getCustomViewToFocusOnShowHeader() {
        return null;
    }

    /** Aligns the main fragment's selected row at the offset from the top (leanback's own is lb_browse_rows_margin_top). */
    public void setMainFragmentCustomAlignment(int offsetFromTop) {
        // With no adapter yet, the offset is dropped rather than kept for later.
        if (mMainFragmentAdapter != null) {
            mMainFragmentAdapter.setAlignment(offsetFromTop);
        }
    }

    /** The main fragment that the next header selection brings takes the focus (with the headers hidden), once. */
    public void setKeepBrowseContainerFocussedOnce(boolean keep) {
        keepBrowseContainerFocussedOnce = keep;
    }

    @Override
    void onRowSelected(int position) {
        super.onRowSelected(position);
        // Without a browse frame there is nothing to post to, so the flag stays armed for a later
        // selection.
        if (keepBrowseContainerFocussedOnce && mBrowseFrame != null) {
            keepBrowseContainerFocussedOnce = false;
            // the new main fragment's view comes with the fragment transaction
            mBrowseFrame.post(() -> {
                View main = mMainFragment != null ? mMainFragment.getView() : null;
                // Skipped if the headers came back meanwhile or focus already sits inside the main
                // view, so existing focus is never moved.
                if (!mShowingHeaders && main != null && !main.hasFocus()) {
                    main.requestFocus();
                }
            });
        }
    }
}
