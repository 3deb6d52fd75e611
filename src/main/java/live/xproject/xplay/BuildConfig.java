package live.xproject.xplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "live.xproject.xplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "1.0.75";
  public static final String DEFAULT_PORTAL = "http://line.example.com:8080";
  public static final String PLATFORM_URL = "https://app.vendor.example";
  public static final String REMOTE_CONFIG_URL = "https://app.vendor.example/config.php?t=";
  public static final boolean ALLOW_EXTERNAL_PLAYER = true;
  public static final boolean SELF_PROVISION = true;
  public static final int PRICE_EUR = 40;
  public static final String BUY_URL = "https://app.vendor.example/player.html";
  public static final String LICENSE_URL = "https://app.vendor.example/api/license.php";
  public static final String SPORTS_URL = "https://app.vendor.example/api/sports.php";
  public static final boolean ADMIN_TRIAL = false;
  public static final String TENANT_CODE = "";
  public static final String TRIAL_URL = "https://app.vendor.example/api/trial.php";
  public static final String TRIAL_INFO_URL = "https://app.vendor.example/api/trialinfo.php";
}
