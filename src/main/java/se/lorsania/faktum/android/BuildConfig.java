package se.lorsania.faktum.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
