/*
 * Category object for a named channel list whose id also builds its favorite-labels URI. The
 * "ALL_CHANNELS" list answers with the EPG manager's full lineup. Every other list loads through
 * the inherited paging promise in pages of up to 2000, then passes the result through the
 * parental-control channel filter on the bus's cpu executor. A static lookup maps a storefront
 * stripe to a list by the last segment of its category URI.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class ChannelListObject extends ItvParentObject {
    private final String name;

    public String getId() {
        return this.id;
    }

    private final String id;
    private final EpgDataManager epg;
    private Promise<TvChannel[]> mAllChannelsPromise;

    ChannelListObject(EpgDataManager epgDataManager) {
        // Uses the localized "all channels" name and the ALL_CHANNELS id, so isAllChannels is true
        // for this list.
        this(epgDataManager.getSession().getContext().getResources().getString(R.string.all_channels), "ALL_CHANNELS", epgDataManager);
    }

    public ChannelListObject(String name, String id, EpgDataManager epgDataManager) {
        super(ItvObjectType.CATEGORY);
        setUri(ItvEdgeManager.getFavoriteLabelsChannelsUri(id));
        this.name = name;
        this.epg = epgDataManager;
        this.id = id;
        getPagingPromise().setPageSize(2000);
    }

    public String getName() {
        return this.name;
    }

    public boolean isAllChannels() {
        // Compares references. The literal passed by the package constructor is the same interned
        // instance, so that list matches.
        return "ALL_CHANNELS" == this.id;
    }

    public Promise<TvChannel[]> getChannels() {
        if (isAllChannels()) {
            // Each call builds a new promise, and the lineup is read when the request runs rather
            // than when getChannels is called.
            return new Promise<TvChannel[]>(null) {
                @Override
                protected void doRequest(Pipeline.Priority priority) {
                    resolve(Promise.forValue(ChannelListObject.this.epg.getChannelLineup()));
                }
            };
        }
        // The paged list is turned into an array before filtering, and the filter runs on the cpu
        // executor rather than the caller's thread.
        return getPagingPromise().then(epg.getEdgeManager().getBus().cpu,
                channels -> epg.getParentalControlChannelListChannels(channels.toArray(new TvChannel[0])));
    }

    public static ChannelListObject findChannelListByStripe(Stripe stripe, List<ChannelListObject> channelListObjects) {
        ChannelListObject channelListObject = null;
        // Goes ahead only when the stripe is non-null and its category is a channel list.
        if (!(stripe == null || !VodStorefrontManager.VodStorefrontParentCategory.isChannelList(stripe.category))) {
            // the list id is the last segment of the category uri
            String[] uriParts = stripe.category.getUri().split("/");
            // A URI made only of slashes splits to an empty array, so this guard prevents an index
            // error. For example, "…/labels/42" yields the id "42".
            if (uriParts.length > 0) {
                String id = uriParts[uriParts.length - 1];
                // The first list with a matching id wins; the method returns null when none
                // matches.
                for (ChannelListObject channelList : channelListObjects) {
                    if (id.equals(channelList.id)) {
                        channelListObject = channelList;
                        break;
                    }
                }
            }
        }
        return channelListObject;
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        // Every page gets the state TRUE and restricted filtering is turned off, so these pages
        // are not restricted by this factory.
        return new ChannelListPageFactory(ItvSession.getInstance(), this) {
            @Override
            public Object getState(long j) {
                return Boolean.TRUE;
            }

            @Override
            protected boolean getFilterRestricted() {
                return false;
            }
        };
    }
}
