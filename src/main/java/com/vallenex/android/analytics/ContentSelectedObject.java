package com.vallenex.android.analytics;

public class ContentSelectedObject {
}
