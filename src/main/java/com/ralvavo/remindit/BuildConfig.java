package com.ralvavo.remindit;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
