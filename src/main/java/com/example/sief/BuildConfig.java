package com.example.sief;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
