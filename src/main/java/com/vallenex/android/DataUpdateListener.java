/*
 * Callback through which a data manager reports new data from a source, or the exception that
 * stopped it.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;

/** Told (on the main thread) when a data manager has new data, or failed to get it. */
public interface DataUpdateListener {
    void onDataManagerUpdate(AbsDataManager manager, CommonInfo source, Exception exception);
}
