/*
 * A list row that keeps the Stripe it was built from, so callers can get the stripe back from the
 * row. Two constructors derive the row id from the hash code of the stripe's id, and the third
 * takes an explicit id.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.itvfusion.tv.yourtv.SourcedListRow;

public class StripeSourcedListRow extends SourcedListRow {

    private Stripe stripe;

    protected StripeSourcedListRow(ObjectAdapter adapter, Stripe stripe) {
        super(adapter);
        this.stripe = stripe;
        // A null stripe or stripe id throws NullPointerException here; distinct ids can share a
        // hash code and so give rows the same id.
        setId(stripe.id.hashCode());
    }

    protected StripeSourcedListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
        super(header, adapter);
        this.stripe = stripe;
        setId(stripe.id.hashCode());
    }

    public StripeSourcedListRow(long id, HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
        super(id, header, adapter);
        this.stripe = stripe;
    }

    public Stripe getStripe() {
        return stripe;
    }
}
