/*
 * Callback that opens a details view for either a content item or a stripe, given the view used
 * for the transition.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;

public interface ActionListener {
    void presentDetails(CommonInfo info, View transitionView);
    void presentDetails(Stripe stripe, View transitionView);
}
