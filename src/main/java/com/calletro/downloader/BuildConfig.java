package com.calletro.downloader;

/** The downloader's build constants: this build has no product flavor. */
public final class BuildConfig {
    public static final String FLAVOR = "";
}
