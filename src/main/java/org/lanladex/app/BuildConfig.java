package org.lanladex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "work.spaceroom.lanladex.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 10771;
  public static final String VERSION_NAME = "1.7.71";
  public static final String API_ORIGIN = "https://media-api.example";
  public static final String UPDATE_PUBLIC_KEY = "MCowBQYDK2VwAyEA+9pUC+CavEeo0NDgYGKYbfiRh1rTa4//EFA1hqJmK5Q=";
  public static final boolean IS_TV = true;
}
