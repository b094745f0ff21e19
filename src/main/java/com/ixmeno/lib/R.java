package com.ixmeno.lib;

public final class R {
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f0b0000;
        public static final int ga_reportUncaughtExceptions=0x7f0b0001;
    }
    public static final class color {
        public static final int color_hint=0x7f060013;
        public static final int jobs=0x7f060014;
        public static final int mc_buttons_selected_shadow=0x7f06001b;
        public static final int mc_buttons_selected_text=0x7f06001a;
        public static final int mc_buttons_shadow=0x7f060019;
        public static final int mc_buttons_text=0x7f060018;
        public static final int mc_search_hint_text=0x7f06001d;
        public static final int mc_search_shadow=0x7f06001e;
        public static final int mc_search_text=0x7f06001c;
        public static final int records_delimeter=0x7f060011;
        public static final int shared_text_simple=0x7f06001f;
        public static final int shared_text_simple_shadow=0x7f060020;
        public static final int shared_text_small=0x7f060021;
        public static final int shared_text_small_shadow=0x7f060022;
        public static final int transparent=0x7f060012;
        public static final int wb_text_author=0x7f060015;
        public static final int wb_text_developer=0x7f060017;
        public static final int wb_text_my=0x7f060016;
    }
    public static final class drawable {
        public static final int icon=0x7f02003f;
        public static final int icon_image=0x7f02004d;
        public static final int item_bg=0x7f020084;
        public static final int item_bg_gray=0x7f020085;
        public static final int item_icon_info=0x7f020086;
        public static final int mc_search_input=0x7f020089;
    }
    public static final class id {
        public static final int btnSearch=0x7f070009;
        public static final int btnVoice=0x7f07000a;
        public static final int cm_camera=0x7f07007e;
        public static final int cm_close=0x7f07000d;
        public static final int cm_memory=0x7f07007d;
        public static final int cm_save_image=0x7f07000c;
        public static final int etSearch=0x7f070008;
        public static final int imgIcon=0x7f070076;
        public static final int imgImage=0x7f070064;
        public static final int llBack=0x7f070069;
        public static final int om_save_image=0x7f07000b;
        public static final int prbImage=0x7f070063;
        public static final int prbLoad=0x7f07006a;
        public static final int result_camera_get_picture=0x7f070011;
        public static final int result_grand_activity=0x7f07000f;
        public static final int result_select_picture=0x7f070010;
        public static final int result_voice_search=0x7f07000e;
        public static final int toolbar=0x7f070007;
        public static final int tvText=0x7f07006b;
    }
    public static final class layout {
        public static final int image_activity=0x7f03001a;
        public static final int item_load_more=0x7f03001f;
        public static final int item_simple_header=0x7f030026;
        public static final int item_wait=0x7f03002a;
        public static final int item_warning=0x7f03002c;
        public static final int lv_list=0x7f03002d;
    }
    public static final class menu {
        public static final int context_menu_get_image=0x7f0d0000;
    }
    public static final class string {
        public static final int app_name=0x7f08004b;
        public static final int date_days_ago=0x7f080032;
        public static final int date_hours_ago=0x7f080031;
        public static final int date_minutes_ago=0x7f080030;
        public static final int date_month_ago=0x7f080034;
        public static final int date_seconds_ago=0x7f08002f;
        public static final int date_weeks_ago=0x7f080033;
        public static final int date_years_ago=0x7f080035;
        public static final int dialog_au_sure=0x7f080036;
        public static final int ga_trackingId=0x7f08002e;
        public static final int load_more=0x7f08004c;
        public static final int loading_more=0x7f08004d;
        public static final int menu_cancel=0x7f080050;
        public static final int menu_close=0x7f08004f;
        public static final int menu_get_image=0x7f080051;
        public static final int menu_get_image_camera=0x7f080053;
        public static final int menu_get_image_memory=0x7f080052;
        public static final int menu_save_image=0x7f08004e;
        public static final int options_auto_rotate=0x7f080045;
        public static final int options_auto_rotate_verb=0x7f080046;
        public static final int options_ring=0x7f080047;
        public static final int options_ring_verb=0x7f080048;
        public static final int prefs_category_share=0x7f080044;
        public static final int prefs_clear_cache=0x7f080049;
        public static final int prefs_info_disclaimer=0x7f08004a;
        public static final int purchase_no_adv=0x7f080054;
        public static final int purchase_no_adv_already=0x7f080055;
        public static final int purchase_no_adv_ok=0x7f080057;
        public static final int purchase_no_adv_res_ok=0x7f080056;
        public static final int toast_update_error=0x7f080041;
        public static final int update_available=0x7f080037;
        public static final int update_bugs_fixed=0x7f08003a;
        public static final int update_new_features=0x7f080039;
        public static final int update_new_mega_features=0x7f080038;
        public static final int update_want_update_now=0x7f08003b;
        public static final int warning_check_connection=0x7f08003f;
        public static final int warning_connecting=0x7f080040;
        public static final int warning_file_saved=0x7f08003e;
        public static final int warning_sd_error=0x7f080043;
        public static final int warning_sd_error_title=0x7f080042;
        public static final int warning_sd_mounted=0x7f08003d;
        public static final int warning_sd_not_mounted=0x7f08003c;
    }
    public static final class style {
        public static final int Theme_FullTransparent=0x7f0a0003;
        public static final int Theme_Transparent=0x7f0a0002;
        public static final int Theme_WithoutHeader=0x7f0a0004;
        public static final int item_main_text=0x7f0a0005;
        public static final int item_small_text=0x7f0a0006;
        public static final int mc_norm_text=0x7f0a0007;
        public static final int mc_search_text=0x7f0a000a;
        public static final int mc_sel_text=0x7f0a0009;
        public static final int mc_wb_text=0x7f0a0008;
    }
    public static final class xml {
        public static final int prefs=0x7f050000;
    }
    public static final class dimen {
        public static final int item_iconmargin_top=0x7f090014;
        public static final int item_margin_left=0x7f09000e;
        public static final int item_margin_right=0x7f09000f;
        public static final int item_margin_top=0x7f09000d;
        public static final int item_margin_bottom=0x7f090010;
        public static final int item_space_icon_text=0x7f090011;
        public static final int item_space_icon_2ndplace=0x7f090012;
        public static final int item_space_horizontal=0x7f090013;
    }
}
