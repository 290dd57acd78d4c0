package com.lorvibex.videoeditor;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
