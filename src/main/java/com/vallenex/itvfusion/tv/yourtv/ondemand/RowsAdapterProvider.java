/*
 * Exposes a Leanback ObjectAdapter of rows to other code.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.leanback.widget.ObjectAdapter;

public interface RowsAdapterProvider {

    public ObjectAdapter getRowsAdapter();
}
