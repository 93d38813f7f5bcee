package com.torvibex.mounter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
