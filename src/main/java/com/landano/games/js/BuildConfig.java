package com.landano.games.js;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
