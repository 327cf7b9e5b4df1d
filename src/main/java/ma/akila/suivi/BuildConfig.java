package ma.akila.suivi;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ma.akila.suivi";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";

  public static final String API_BASE_URL = System.getProperty("api.url", "https://backend.example/api.php");
}
