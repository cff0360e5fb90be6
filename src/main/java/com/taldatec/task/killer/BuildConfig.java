package com.taldatec.task.killer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
