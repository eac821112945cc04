package watch.yama.app;

/** Static resource identifiers. */
@SuppressWarnings("unused")
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int yama_background = 0x7f060060;
    public static int yama_gold = 0x7f060061;
    public static int yama_icon_background = 0x7f060062;
  }

  public static final class drawable {
    private drawable() {}

    public static int atar_comment_send = 0x7f08004f;
    public static int community_bell = 0x7f080058;
    public static int community_google = 0x7f080059;
    public static int community_room_ideas = 0x7f08005a;
    public static int community_room_requests = 0x7f08005b;
    public static int ic_yama_watch = 0x7f0800b3;
    public static int live_broadcast = 0x7f0800b4;
    public static int native_scene_muted = 0x7f0800b5;
    public static int native_scene_sound = 0x7f0800b6;
    public static int playback_quality = 0x7f0800c3;
    public static int playback_selected = 0x7f0800c4;
    public static int yama_splash_background = 0x7f0800c7;
    public static int yama_startup_logo = 0x7f0800c8;
  }

  public static final class font {
    private font() {}

    public static int geist_bold = 0x7f090000;
    public static int geist_regular = 0x7f090001;
    public static int naskh_bold = 0x7f090002;
    public static int naskh_regular = 0x7f090003;
  }

  public static final class id {
    private id() {}

    public static int loading_progress = 0x7f0a009e;
    public static int native_art_original = 0x7f0a00a2;
    public static int native_art_url = 0x7f0a00a3;
    public static int native_browse_query = 0x7f0a00a4;
    public static int root = 0x7f0a00b4;
    public static int web_view = 0x7f0a00fa;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001c;
    public static int native_atar_video = 0x7f0d002a;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_YamaWatch = 0x7f12012a;
    public static int Theme_YamaWatch_Base = 0x7f12012b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
    public static int yama_watch_brand = 0x7f0e0002;
  }
}
