package androidx.leanback.app;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Stock leanback's BrowseSupportFragment, plus what Home needs of it: the fragment shown in the
 * main area, a fragment shown there without a header row of its own (the profile's account
 * settings), its headers transition step, and a hook for the view to focus when the headers
 * show. It sits in leanback's package only to reach the browse fragment's state.
 */
public class CustomizableBrowseSupportFragment extends BrowseSupportFragment {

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
        mPageRow = null;
        setMainFragmentAdapter();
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
}
