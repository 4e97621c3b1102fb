package com.zalsavio.toddler.kids.games.boys.girls.planetgame;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalsavio.toddler.kids.games.boys.girls.planetgame";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6.0";
  public static final int VERSION_CODE = 11;
}
