package zalsaria.chooseyourstory.chapters.moments;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zalsaria.chooseyourstory.chapters.moments";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "2.15.0";
  public static final String CHANNEL = "organic";
}
