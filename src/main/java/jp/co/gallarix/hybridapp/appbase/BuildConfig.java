package jp.co.gallarix.hybridapp.appbase;

public final class BuildConfig {
    public static final String[] applicationIds = {
            "com.example.hostapp"
    };
}
