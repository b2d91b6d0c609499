package jp.cyteren.APEXMoviePlayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.movieplayer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.5";
  public static final int VERSION_CODE = 75;
}
