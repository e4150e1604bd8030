/*
 * Callback that receives a finished account and answers whether ratings screens should show.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import com.vallenex.android.backoffice.UserAccountObject;

public interface OnWizardFinishListener {
    void onFinish(UserAccountObject account);
    boolean shouldShowRatingsScreens();
}
