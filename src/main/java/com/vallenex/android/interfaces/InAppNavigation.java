package com.vallenex.android.interfaces;

/** An activity the app started itself; returning from it is not a return from the background. */
public interface InAppNavigation {
}
