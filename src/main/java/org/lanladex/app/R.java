package org.lanladex.app;

/**
 * Android resource identifier constants, grouped by resource type.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int cast_android_tv = 2131034113;

    public static int cast_arch = 2131034114;

    public static int cast_debian = 2131034115;

    public static int cast_fedora = 2131034116;

    public static int cast_lg_webos = 2131034117;

    public static int cast_linux = 2131034118;

    public static int cast_macos = 2131034119;

    public static int cast_manjaro = 2131034120;

    public static int cast_mint = 2131034121;

    public static int cast_opensuse = 2131034122;

    public static int cast_pop_os = 2131034123;

    public static int cast_ubuntu = 2131034124;

    public static int cast_windows = 2131034125;

    public static int google_sign_in = 2131034226;

    public static int ic_launcher_background = 2131034235;

    public static int ic_launcher_foreground = 2131034236;

    public static int ic_launcher_monochrome = 2131034237;

    public static int ic_rating_imdb = 2131034238;

    public static int ic_rating_kp = 2131034239;

    public static int ic_rating_tmdb = 2131034240;

    public static int ic_rating_tvmaze = 2131034241;

    public static int lanladex_wordmark = 2131034242;

    public static int tv_banner = 2131034256;

    public static int vokko_wordmark = 2131034257;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558401;

    public static int gcm_defaultSenderId = 2131558486;

    public static int google_api_key = 2131558487;

    public static int google_app_id = 2131558488;

    public static int project_id = 2131558559;
  }

  public static final class style {
    private style() {}

    public static int Theme_Vokko = 2131623977;
  }

  public static final class xml {
    private xml() {}

    public static int network_security = 2131755008;

    public static int update_paths = 2131755010;
  }
}
