/*
 * Serves channel search from the lineup that is already loaded, without a backend call. A search
 * returns a child root whose pager asks the session's EPG manager to filter channels by the query
 * and the restriction filter. The whole result comes back as the first page.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.SearchStripeObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The root of the channel lineup for search: channels are searched in the lineup the EPG holds,
 * on the device.
 */
public class ItvChannelsRoot extends ItvRootObject {

    public ItvChannelsRoot() {
        // Sets the live-channel type, an empty second argument, true, and a new search stripe.
        super(ItvObjectType.LIVE_CHANNEL, "", true, new SearchStripeObject());
    }

    @Override
    public ItvParentObject getSearch(final String query, final String filters) {
        return new ItvRootObject(this, query, filters) {
            @Override
            protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
                return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
                    @Override
                    public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> soFar, AtomicInteger skippedItems) {
                        // The EPG manager is looked up on every page request, so a lineup loaded
                        // after the search began is still used.
                        EpgDataManager epg = session.getEpg();
                        // Nothing is skipped here, so the count is reset to 0 on every call.
                        skippedItems.set(0);
                        // All matches come on page 0; later pages are empty, which ends paging.
                        // Without a loaded EPG even page 0 is empty.
                        if (page > 0 || epg == null) {
                            return Collections.emptyList();
                        }
                        return epg.searchChannels(query, getFilterRestricted());
                    }

                    @Override
                    protected Object getBaseState() {
                        // The query is added to the base state, so two searches with different
                        // queries never share a state.
                        return super.getBaseState() + query;
                    }
                };
            }
        };
    }
}
