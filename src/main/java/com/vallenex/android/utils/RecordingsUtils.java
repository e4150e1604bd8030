package com.vallenex.android.utils;

public class RecordingsUtils {
}
