package com.vallenex.android.third_party.dynatrace;

public class DynatraceInitializerImpl {
}
