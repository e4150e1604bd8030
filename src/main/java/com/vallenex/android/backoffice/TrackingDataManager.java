package com.vallenex.android.backoffice;

public class TrackingDataManager {
}
