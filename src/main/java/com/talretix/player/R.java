package com.talretix.player;

public final class R {
  private R() {}

  public static final class anim {
    public static int slide_in_left = 2130772012;

    public static int slide_in_right = 2130772013;

    public static int slide_out_left = 2130772014;

    public static int slide_out_right = 2130772015;

    private anim() {}
  }

  public static final class color {
    public static int ic_launcher_background = 2131034222;

    public static int notification_accent = 2131035048;

    private color() {}
  }

  public static final class drawable {
    public static int bg_avatar_circle = 2131165305;

    public static int bg_game_connection_button_filled = 2131165306;

    public static int bg_game_connection_button_outline = 2131165307;

    public static int bg_game_connection_dialog = 2131165308;

    public static int bg_game_tile = 2131165309;

    public static int bg_live_invite_card = 2131165310;

    public static int bg_live_invite_join = 2131165311;

    public static int bg_loading_card = 2131165312;

    public static int bg_logo_shimmer = 2131165313;

    public static int bg_rounded_translucent = 2131165314;

    public static int default_avatar_boy = 2131165342;

    public static int default_avatar_female = 2131165343;

    public static int default_avatar_girl = 2131165344;

    public static int default_avatar_male = 2131165345;

    public static int ic_arrow_back = 2131165353;

    public static int ic_launcher_foreground = 2131165367;

    public static int ic_stat_notification = 2131165377;

    public static int ic_verification_tick = 2131165378;

    public static int launch_background = 2131165379;

    private drawable() {}
  }

  public static final class font {
    public static int iran_sans = 2131230720;

    public static int orbitron_bold = 2131230721;

    private font() {}
  }

  public static final class id {
    public static int back_button = 2131296354;

    public static int developer_name = 2131296423;

    public static int developer_row = 2131296424;

    public static int developer_verified_badge = 2131296425;

    public static int game_connection_dialog_message = 2131296479;

    public static int game_connection_dialog_overlay = 2131296480;

    public static int game_connection_dialog_title = 2131296481;

    public static int game_connection_exit_button = 2131296482;

    public static int game_connection_rejoin_button = 2131296483;

    public static int game_logo = 2131296484;

    public static int game_title = 2131296485;

    public static int joined_you_avatar = 2131296518;

    public static int joined_you_text = 2131296519;

    public static int joined_you_toast = 2131296520;

    public static int live_invite_avatar = 2131296534;

    public static int live_invite_button_row = 2131296535;

    public static int live_invite_header_row = 2131296536;

    public static int live_invite_ignore_button = 2131296537;

    public static int live_invite_join_button = 2131296538;

    public static int live_invite_message = 2131296539;

    public static int live_invite_overlay = 2131296540;

    public static int live_invite_text_column = 2131296541;

    public static int live_invite_title = 2131296542;

    public static int loading_bg_dim = 2131296543;

    public static int loading_bg_image = 2131296544;

    public static int loading_card_stack = 2131296545;

    public static int loading_layout = 2131296546;

    public static int loading_logo_shimmer = 2131296547;

    public static int loading_status_text = 2131296548;

    public static int logo_tile = 2131296550;

    public static int unity_container = 2131296824;

    private id() {}
  }

  public static final class layout {
    public static int activity_game = 2131492892;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int launcher_icon = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820577;

    public static int game_friend_room_full_message = 2131820625;

    public static int game_friend_room_full_title = 2131820626;

    public static int game_server_connection_exit = 2131820627;

    public static int game_server_connection_message = 2131820628;

    public static int game_server_connection_rejoin = 2131820629;

    public static int game_server_connection_title = 2131820630;

    public static int game_server_disconnected_message = 2131820631;

    public static int game_server_disconnected_title = 2131820632;

    public static int live_invite_ignore = 2131820637;

    public static int live_invite_join = 2131820638;

    public static int live_invite_joined_you = 2131820639;

    public static int live_invite_message = 2131820640;

    public static int live_invite_title = 2131820641;

    public static int loading_joining_server = 2131820642;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131886375;

    public static int NormalTheme = 2131886402;

    private style() {}
  }

  public static final class xml {
    public static int game_mode_config = 2132017153;

    private xml() {}
  }
}
