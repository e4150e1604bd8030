package com.vallenex.android.utils.async;

public class ImagePromise {
}
