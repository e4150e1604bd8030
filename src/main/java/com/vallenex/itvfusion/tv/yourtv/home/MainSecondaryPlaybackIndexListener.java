/*
 * Callback that receives an int index whenever the indexed view changes.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

public interface MainSecondaryPlaybackIndexListener {
    void onIndexViewChanged(int index);
}
