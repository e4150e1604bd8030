package com.vallenex.android.widget;

public class TextDrawable {
}
