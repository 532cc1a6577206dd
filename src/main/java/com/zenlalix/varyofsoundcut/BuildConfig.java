package com.zenlalix.varyofsoundcut;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
