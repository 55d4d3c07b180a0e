package fox.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fox.app.zyjkly";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zyjkly";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "3.0.8";
}
