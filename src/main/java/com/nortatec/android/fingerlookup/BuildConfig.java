package com.nortatec.android.fingerlookup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
