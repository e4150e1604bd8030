/*
 * A list row backed by a stripe whose category holds quota data, plus a focus flag that
 * QuotaRowPresenter reads when binding.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import androidx.core.util.Pair;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.remotescheduler.NdvrQuotaParent;
import com.vallenex.itvfusion.tv.yourtv.ondemand.StripeSourcedListRow;

public class QuotaRow extends StripeSourcedListRow {
    public QuotaRow(ObjectAdapter adapter, Stripe stripe){
        super(adapter, stripe);
    }
    public QuotaRow(HeaderItem headerItem, ObjectAdapter adapter, Stripe stripe){
        super(headerItem, adapter, stripe);
    }

    public Pair<Long, Long> getQuotaPair() {
        // Throws ClassCastException if the stripe's category is not an NdvrQuotaParent.
        return ((NdvrQuotaParent)getStripe().category).getQuotaPair();
    }

    public void setAllowFocus(boolean allow){
        this.allowFocus = allow;
    }

    public boolean isAllowFocus(){
        return allowFocus;
    }

    /**
     * Defaults to false until setAllowFocus is called.
     */
    private boolean allowFocus;
}
