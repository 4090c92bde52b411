package eu.bririvan.anacam;

public final class BuildConfig
{

public static final boolean DEBUG = false;

}
