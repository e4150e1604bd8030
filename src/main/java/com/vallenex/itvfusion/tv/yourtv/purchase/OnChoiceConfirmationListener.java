/*
 * Callback through which purchase-flow fragments report a chosen option, or a cancel or error.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase;

import com.vallenex.android.remotescheduler.ChoiceDefinition;

public interface OnChoiceConfirmationListener {

    void onError(ChoiceDefinition choiceDefinition);

    void onSuccess(ChoiceDefinition choiceDefinition);

}
