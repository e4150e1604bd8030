/*
 * Contract for being told that a header fragment transition is starting, with a flag saying
 * whether it fades in.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

public interface HeaderFragmentListener {
    void onHeaderFragmentTransitionStart(boolean fadeIn);
}
