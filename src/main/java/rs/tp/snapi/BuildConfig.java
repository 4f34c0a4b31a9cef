package rs.tp.snapi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rs.tp.snapi.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 800346;
  public static final String VERSION_NAME = "0.765-demo";
  public static final String FLAVOR_STRING = "demo";
}
