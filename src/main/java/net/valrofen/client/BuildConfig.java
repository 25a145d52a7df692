package net.valrofen.client;

public final class BuildConfig {

    public static final boolean DEBUG = false;

}
