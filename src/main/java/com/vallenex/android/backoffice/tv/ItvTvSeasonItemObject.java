package com.vallenex.android.backoffice.tv;

public class ItvTvSeasonItemObject {
}
