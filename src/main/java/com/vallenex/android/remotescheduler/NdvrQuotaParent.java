/*
 * Exposes the NDVR quota as a one-item page. The page factory returns this object itself on the
 * first page and, while doing so, fetches the quota pair from the session, which getQuotaPair then
 * returns.
 */
package com.vallenex.android.remotescheduler;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is an object that holds the NDVR quota fetched by its page factory
 */

public class NdvrQuotaParent extends ItvParentObject {
	private static final String TAG = "NdvrQuotaParent";

	/**
	 * Stays null until the factory's first page is fetched.
	 */
	private Pair<Long,Long> quotaPair;
	public Pair<Long,Long> getQuotaPair() {
		return quotaPair;
	}

	/**
	 * This {@link PagerPromise.PageFactory} returns just this Ndvr quota object if page <= 1
	 */
	public @NonNull PagerPromise.PageFactory<List<CommonInfo>> createPagerFactory() {
		return makePagerFactory();
	}

	@Override
	protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
		return new PagerPromise.BasePageFactory<List<CommonInfo>>(ItvSession.getInstance(), this) {
			@Override
			public List<CommonInfo> getPage(int page, int count, List<CommonInfo> list, AtomicInteger totalSizeHolder) throws Exception {
				// Any page above 1 is empty, so paging ends after one item; page 0 and page 1 both
				// yield this object.
				if(page > 1) {
					return Collections.emptyList();
				} else {
					List<CommonInfo> result = Collections.singletonList((CommonInfo)NdvrQuotaParent.this);
					// If getQuota throws, the exception leaves getPage and quotaPair keeps its
					// earlier value.
					quotaPair =  session.getRecordings_v3().getQuota( );
					return result;
				}
			}

			@Override
			public List<CommonInfo> accumulate(List<CommonInfo> previous, List<CommonInfo> current) {
				// Each page replaces the previous one rather than growing the list.
				return current;
			}

			@Override
			public int size(List<CommonInfo> items) {
				return items.size( );
			}
		};
	}

	@Override
	public boolean showContentInRecommendations() {
		return false;
	}
}
