package com.bravonor.biographer;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131755036;
    public static int recording_notification_title = 2131755249;
    public static int recording_notification_text = 2131755248;

    private string() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230866;
    public static int ic_launcher_foreground = 2131230867;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class xml {
    public static int network_security_config = 2131951616;

    private xml() {}
  }

  public static final class style {
    public static int Theme_LifeStoryBiographer = 2131821100;

    private style() {}
  }

  public static final class color {
    public static int md_theme_light_primary = 2131100372;
    public static int md_theme_light_onPrimary = 2131100365;
    public static int md_theme_light_primaryContainer = 2131100373;
    public static int md_theme_light_onPrimaryContainer = 2131100366;
    public static int md_theme_light_secondary = 2131100374;
    public static int md_theme_light_onSecondary = 2131100367;
    public static int md_theme_light_secondaryContainer = 2131100375;
    public static int md_theme_light_onSecondaryContainer = 2131100368;
    public static int md_theme_light_tertiary = 2131100377;
    public static int md_theme_light_onTertiary = 2131100370;
    public static int md_theme_light_tertiaryContainer = 2131100378;
    public static int md_theme_light_onTertiaryContainer = 2131100371;
    public static int md_theme_light_error = 2131100362;
    public static int md_theme_light_onError = 2131100364;
    public static int md_theme_light_background = 2131100361;
    public static int md_theme_light_onBackground = 2131100363;
    public static int md_theme_light_surface = 2131100376;
    public static int md_theme_light_onSurface = 2131100369;
    public static int md_theme_dark_primary = 2131100354;
    public static int md_theme_dark_onPrimary = 2131100347;
    public static int md_theme_dark_primaryContainer = 2131100355;
    public static int md_theme_dark_onPrimaryContainer = 2131100348;
    public static int md_theme_dark_secondary = 2131100356;
    public static int md_theme_dark_onSecondary = 2131100349;
    public static int md_theme_dark_secondaryContainer = 2131100357;
    public static int md_theme_dark_onSecondaryContainer = 2131100350;
    public static int md_theme_dark_tertiary = 2131100359;
    public static int md_theme_dark_onTertiary = 2131100352;
    public static int md_theme_dark_tertiaryContainer = 2131100360;
    public static int md_theme_dark_onTertiaryContainer = 2131100353;
    public static int md_theme_dark_error = 2131100344;
    public static int md_theme_dark_onError = 2131100346;
    public static int md_theme_dark_background = 2131100343;
    public static int md_theme_dark_onBackground = 2131100345;
    public static int md_theme_dark_surface = 2131100358;
    public static int md_theme_dark_onSurface = 2131100351;

    private color() {}
  }
}
