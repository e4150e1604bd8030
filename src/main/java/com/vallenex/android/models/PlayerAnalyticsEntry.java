package com.vallenex.android.models;

public class PlayerAnalyticsEntry {
}
