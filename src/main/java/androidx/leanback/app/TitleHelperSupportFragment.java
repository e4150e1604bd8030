/*
 * The override only widens the getter to public; the helper and its behaviour stay leanback's,
 * unchanged.
 */
package androidx.leanback.app;

import androidx.leanback.widget.TitleHelper;

/**
 * Stock leanback's BrandedSupportFragment with its title helper open to subclasses elsewhere (for
 * its focus search between the title and the content). It sits in leanback's package only to
 * reach it.
 */
public class TitleHelperSupportFragment extends BrandedSupportFragment {

    @Override
    public TitleHelper getTitleHelper() {
        return super.getTitleHelper();
    }
}
