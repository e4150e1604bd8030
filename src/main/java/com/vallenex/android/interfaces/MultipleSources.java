/*
 * Lists the sourced programme objects through which a content item airs.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;

/** Content whose airings (the programmes that show it) are known. */
public interface MultipleSources {
    ItvSourcedProgramObject[] getSources();
}
