package com.welleza.evsavel.euskadi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
