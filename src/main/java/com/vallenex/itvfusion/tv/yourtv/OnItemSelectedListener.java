/*
 * Callback with no arguments, invoked to signal an item selection.
 */
package com.vallenex.itvfusion.tv.yourtv;

public interface OnItemSelectedListener {
    void onItemSelected();
}
