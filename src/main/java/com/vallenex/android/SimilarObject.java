/*
 * A category of titles similar to one content item, loaded as a single page. Its pager factory
 * asks the edge manager for similar titles, using the item's type, its content id, its PPV flag
 * and the current parental lock state.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SimilarObject extends ItvParentObject {
    private final String contentId;
    private final boolean isPPV;

    public SimilarObject(ItvObjectType type, String contentId, boolean isPPV) {
        super(type);
        this.contentId = contentId;
        this.isPPV = isPPV;
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        return new SimilarObject.SimilarPageFactory(ItvSession.getInstance(), this);
    }

    private class SimilarPageFactory extends PagerPromise.CategoryPageFactory {
        SimilarPageFactory(ItvSession session, ItvParentObject object) {
            super(session, object);
        }

        @Override
        public List<CommonInfo> getPage(int offset, int recordCount, List<CommonInfo> placeholder,
                                        AtomicInteger totalCount) throws Exception {
            // Only offset 0 reaches the edge manager; any later offset gets an empty list, which
            // ends paging after one page. The page arguments are otherwise ignored, and the
            // parental lock is read again on each fetch.
            return offset == 0 ? session.getEdgeManager().getSimilarTitles(
                    getType(), contentId, session.getParental().isLocked(), isPPV)
                    : Collections.emptyList();
        }
    }
}
