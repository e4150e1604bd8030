package com.vallenex.android.utils;

public class PadinPadoutHelper {
}
