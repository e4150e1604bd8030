/*
 * A single-method callback run when a PIN confirmation succeeds.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

public interface OnPinConfirmationListener {
    void onSuccess();
}
