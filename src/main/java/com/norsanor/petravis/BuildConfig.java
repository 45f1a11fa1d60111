package com.norsanor.petravis;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
