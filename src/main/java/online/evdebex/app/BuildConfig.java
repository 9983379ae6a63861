package online.evdebex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.evdebex.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "web";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "0.16";
    public static final String API_BASE_URL = "https://service-portal.example/api/v1/";
    // Selbstaktualisierung aktiv.
    public static final boolean SELF_UPDATE = true;
}
