package jp.ne.brivario.home2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.ne.brivario.home2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brivario";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "6.0.6";
}
