package com.vallenex.android.interfaces;

/** Content whose airings (the programmes that show it) are known. */
public interface MultipleSources {
    TvProgram[] getSources();
}
