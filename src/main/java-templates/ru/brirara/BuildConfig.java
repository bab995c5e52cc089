package ru.brirara;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.brirara";
  public static final String BUILD_TYPE = "beta";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.2.4";
  public static final String API_BASE = "${api.base}";
}
