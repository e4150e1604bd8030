package com.vallenex.android.interfaces;

public class PlayableCopy {
}
