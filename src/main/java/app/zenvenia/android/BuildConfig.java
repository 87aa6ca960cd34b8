package app.zenvenia.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.zenvenia.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.1.3";
    public static final String BUY_URL = "https://shop.example/android.html#full-game";
}
