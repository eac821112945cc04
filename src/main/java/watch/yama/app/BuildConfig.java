package watch.yama.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "watch.yama.app.preview";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.4.18-preview";
}
