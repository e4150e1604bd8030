/*
 * A category of trailers for one trailer address, loaded as a single page. Its pager factory asks
 * the edge manager for the purchase-page trailers at that address.
 */
package com.vallenex.android;

import android.content.Context;
import android.text.TextUtils;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TrailerStripeObject extends ItvParentObject {
    private final String trailerUri;

    public TrailerStripeObject(ItvObjectType type, String trailerUri) {
        super(type);
        this.trailerUri = trailerUri;
    }

    public TrailerStripeObject(Context context, ItvObjectType type, String title, String trailerUri) {
        super(type);
        // A null or empty title falls back to the localized trailers string; the two-argument
        // constructor sets no title at all.
        this.setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.trailers) : title);
        this.trailerUri = trailerUri;
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        return new TrailerPageFactory(ItvSession.getInstance(), this);
    }

    private class TrailerPageFactory extends PagerPromise.CategoryPageFactory {
        TrailerPageFactory(ItvSession session, ItvParentObject object) {
            super(session, object);
        }

        @Override
        public List<CommonInfo> getPage(int offset, int recordCount, List<CommonInfo> placeholder,
                                        AtomicInteger totalCount) throws Exception {
            // Only the first page, at offset 0, is fetched. Every later offset returns an empty
            // list, so paging stops after one call, and the other page arguments are ignored.
            return offset == 0 ? session.getEdgeManager().getPurchasePageTrailers(trailerUri) : Collections.emptyList();
        }
    }
}
