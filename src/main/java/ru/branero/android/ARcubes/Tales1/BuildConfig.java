package ru.branero.android.ARcubes.Tales1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
