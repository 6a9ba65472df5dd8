package com.lanbevan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bad = 2131034145;

    public static int bad_bg = 2131034146;

    public static int bg = 2131034147;

    public static int brand = 2131034148;

    public static int brand_dark = 2131034149;

    public static int brand_grad_end = 2131034150;

    public static int brand_light = 2131034151;

    public static int brand_tint = 2131034152;

    public static int busy = 2131034159;

    public static int busy_bg = 2131034160;

    public static int idle_bg = 2131034217;

    public static int line = 2131034218;

    public static int nav_item = 2131034873;

    public static int ok = 2131034876;

    public static int ok_bg = 2131034877;

    public static int on_brand_soft = 2131034878;

    public static int rec = 2131034887;

    public static int rec_dark = 2131034888;

    public static int rec_tint = 2131034889;

    public static int surface = 2131034896;

    public static int text = 2131034903;

    public static int text_muted = 2131034904;

    public static int warn_bg = 2131034907;

    public static int warn_fg = 2131034908;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_card = 2131165305;

    public static int bg_header = 2131165306;

    public static int bg_launcher = 2131165307;

    public static int bg_pill_bad = 2131165308;

    public static int bg_pill_busy = 2131165309;

    public static int bg_pill_idle = 2131165310;

    public static int bg_pill_ok = 2131165311;

    public static int bg_rec_button = 2131165312;

    public static int bg_row = 2131165313;

    public static int bg_todo_entry = 2131165314;

    public static int bg_warn = 2131165315;

    public static int bg_widget_dot = 2131165316;

    public static int bg_widget_idle = 2131165317;

    public static int bg_widget_rec = 2131165318;

    public static int ic_back = 2131165333;

    public static int ic_chevron = 2131165340;

    public static int ic_launcher_foreground = 2131165344;

    public static int ic_mic_24 = 2131165348;

    public static int ic_pause_24 = 2131165353;

    public static int ic_play_24 = 2131165354;

    public static int ic_shortcut_import = 2131165356;

    public static int ic_shortcut_record = 2131165357;

    public static int ic_stat_mic = 2131165358;

    public static int ic_stop_24 = 2131165359;

    public static int ic_tab_me = 2131165360;

    public static int ic_tab_notes = 2131165361;

    public static int ic_tab_record = 2131165362;

    public static int ripple_card = 2131165436;

    public static int ripple_circle = 2131165437;
  }

  public static final class id {
    private id() {}

    public static int action = 2131230768;

    public static int banner = 2131230808;

    public static int bottom = 2131230815;

    public static int bottomBar = 2131230816;

    public static int btnAgree = 2131230821;

    public static int btnBack = 2131230822;

    public static int btnCancel = 2131230823;

    public static int btnCopy = 2131230824;

    public static int btnDisagree = 2131230825;

    public static int btnImport = 2131230826;

    public static int btnImportOnly = 2131230827;

    public static int btnImportUpload = 2131230828;

    public static int btnPause = 2131230829;

    public static int btnRec = 2131230830;

    public static int btnRefresh = 2131230831;

    public static int btnSkip = 2131230832;

    public static int btnStop = 2131230833;

    public static int btnSubmit = 2131230834;

    public static int btnSwitch = 2131230835;

    public static int buttons = 2131230837;

    public static int check = 2131230850;

    public static int chipAll = 2131230853;

    public static int chipDone = 2131230854;

    public static int chipOpen = 2131230855;

    public static int chips = 2131230856;

    public static int consentBlock = 2131230867;

    public static int controls = 2131230874;

    public static int display = 2131230903;

    public static int displayLabel = 2131230904;

    public static int empty = 2131230923;

    public static int error = 2131230928;

    public static int fileList = 2131230934;

    public static int formats = 2131230948;

    public static int fragments = 2131230950;

    public static int from = 2131230951;

    public static int header = 2131230962;

    public static int hint = 2131230966;

    public static int list = 2131230995;

    public static int loading = 2131230998;

    public static int meta = 2131231026;

    public static int meter = 2131231027;

    public static int nav = 2131231061;

    public static int netHint = 2131231069;

    public static int note = 2131231078;

    public static int oneline = 2131231085;

    public static int password = 2131231109;

    public static int progressRow = 2131231119;

    public static int progressText = 2131231120;

    public static int projectNo = 2131231123;

    public static int projectNoBox = 2131231124;

    public static int quickHint = 2131231125;

    public static int recLabel = 2131231128;

    public static int recStatus = 2131231129;

    public static int recTimer = 2131231130;

    public static int recTip = 2131231131;

    public static int recWarn = 2131231132;

    public static int rowAccount = 2131231141;

    public static int rowAppSettings = 2131231142;

    public static int rowBattery = 2131231143;

    public static int rowCache = 2131231144;

    public static int rowLogout = 2131231145;

    public static int rowMic = 2131231146;

    public static int rowNotif = 2131231147;

    public static int rowPrivacy = 2131231148;

    public static int rowQuick = 2131231149;

    public static int rowServer = 2131231150;

    public static int rowSource = 2131231151;

    public static int rowTile = 2131231152;

    public static int rowTodos = 2131231153;

    public static int rowWidget = 2131231154;

    public static int state = 2131231210;

    public static int sub = 2131231215;

    public static int summary = 2131231218;

    public static int swQuick = 2131231220;

    public static int tab_me = 2131231222;

    public static int tab_notes = 2131231223;

    public static int tab_record = 2131231224;

    public static int title = 2131231255;

    public static int todoEntry = 2131231258;

    public static int todoEntrySub = 2131231259;

    public static int username = 2131231280;

    public static int valAccount = 2131231281;

    public static int valAccountSub = 2131231282;

    public static int valBattery = 2131231283;

    public static int valCache = 2131231284;

    public static int valMic = 2131231285;

    public static int valNotif = 2131231286;

    public static int valServer = 2131231287;

    public static int valSource = 2131231288;

    public static int valVersion = 2131231289;

    public static int w_icon = 2131231299;

    public static int w_root = 2131231300;

    public static int w_sub = 2131231301;

    public static int w_timer = 2131231302;

    public static int w_title = 2131231303;

    public static int web = 2131231304;

    public static int what = 2131231306;

    public static int whowhen = 2131231307;
  }

  public static final class layout {
    private layout() {}

    public static int activity_auth = 2131427356;

    public static int activity_consent = 2131427357;

    public static int activity_import = 2131427358;

    public static int activity_main = 2131427359;

    public static int activity_summary = 2131427360;

    public static int activity_todos = 2131427361;

    public static int fragment_me = 2131427378;

    public static int fragment_notes = 2131427379;

    public static int fragment_record = 2131427380;

    public static int item_note = 2131427383;

    public static int item_todo = 2131427384;

    public static int widget_record = 2131427446;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int back = 2131755038;

    public static int consent_agree = 2131755056;

    public static int consent_body = 2131755057;

    public static int consent_disagree = 2131755058;

    public static int consent_title = 2131755059;

    public static int copy_summary = 2131755060;

    public static int loading_summary = 2131755069;

    public static int privacy_short = 2131755175;

    public static int share_label = 2131755180;

    public static int shortcut_import_long = 2131755181;

    public static int shortcut_import_short = 2131755182;

    public static int shortcut_record_long = 2131755183;

    public static int shortcut_record_short = 2131755184;

    public static int tab_me = 2131755188;

    public static int tab_notes = 2131755189;

    public static int tab_record = 2131755190;

    public static int tile_label = 2131755191;

    public static int todo_filter_all = 2131755192;

    public static int todo_filter_done = 2131755193;

    public static int todo_filter_open = 2131755194;

    public static int todos_loading = 2131755195;

    public static int todos_title = 2131755196;

    public static int widget_desc = 2131755197;
  }

  public static final class style {
    private style() {}

    public static int Theme_Luyin = 2131821095;

    public static int Widget_Luyin_HeaderButton = 2131821373;

    public static int Widget_Luyin_MeRow = 2131821374;

    public static int Widget_Luyin_MeRowLabel = 2131821375;

    public static int Widget_Luyin_MeRowValue = 2131821376;

    public static int Widget_Luyin_MeSection = 2131821377;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131951616;

    public static int record_widget_info = 2131951617;

    public static int shortcuts = 2131951618;
  }
}
