package com.lornerex.neemo;

public final class R {
    private R() {}

    // Layout resources
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int list_item_file = 0x7f0b0020;
    }

    // Drawable resources
    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f070050;
        public static int btn_selector = 0x7f070059;
        public static int ic_apps = 0x7f07005a;
        public static int ic_bin_neon = 0x7f07005b;
        public static int ic_folder = 0x7f070062;
        public static int ic_hamburger = 0x7f070063;
        public static int ic_launcher_background = 0x7f070064;
        public static int ic_launcher_foreground = 0x7f070065;
        public static int ic_speed = 0x7f070066;
        public static int icon = 0x7f070067;
        public static int progress_bar_custom = 0x7f070075;
        public static int progress_box_bg = 0x7f070076;
        public static int sidebar_background = 0x7f070077;
        public static int sidebar_bubble = 0x7f070078;
        public static int sidebarlogo = 0x7f070079;
        public static int storage_bar_neon = 0x7f07007a;
    }

    // String resources
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
        public static int delete_content_description = 0x7f0d002a;
        public static int files_title = 0x7f0d002c;
        public static int menu_browser = 0x7f0d0071;
        public static int menu_files = 0x7f0d0072;
        public static int toggle_sidebar_description = 0x7f0d0081;
    }

    // Color resources
    public static final class color {
        private color() {}
        public static int black = 0x7f050023;
        public static int white = 0x7f050066;
        public static int primary = 0x7f050049;
        public static int primary_dark = 0x7f05004a;
        public static int accent = 0x7f050019;
        public static int background = 0x7f05001e;
        public static int surface = 0x7f050059;
        public static int text_primary = 0x7f050060;
        public static int text_secondary = 0x7f050061;
        public static int file_text_selector = 0x7f050036;
        public static int btn_text_selector = 0x7f05002a;
        public static int delete_tint_selector = 0x7f05002f;
    }

    // ID references
    public static final class id {
        private id() {}
        public static int btn_browser = 0x7f080066;
        public static int btn_files = 0x7f080068;
        public static int btn_speedtest = 0x7f080069;
        public static int btn_toggle_sidebar = 0x7f08006a;
        public static int btn_delete = 0x7f080067;
        public static int content_frame = 0x7f080081;
        public static int cb_auto_delete = 0x7f08006f;
        public static int layout_auto_delete = 0x7f0800d4;
        public static int sidebar = 0x7f080122;
        public static int sidebar_logo = 0x7f080123;
        public static int webview = 0x7f080176;
        public static int progress_bar = 0x7f0800fe;
        public static int files_view = 0x7f0800ad;
        public static int files_list = 0x7f0800ac;
        public static int tv_empty_downloads = 0x7f080165;
        public static int file_name = 0x7f0800aa;
        public static int pb_storage = 0x7f0800f9;
        public static int tv_storage_info = 0x7f080166;
        public static int tv_version = 0x7f080167;
        public static int download_progress_layout = 0x7f080096;
        public static int download_progress_bar = 0x7f080095;
        public static int download_percent_text = 0x7f080094;
        public static int download_status_text = 0x7f080097;
        public static int toggle_sidebar_container = 0x7f080156;
        public static int files_content_container = 0x7f0800ab;
    }

    // Style references
    public static final class style {
        private style() {}
        public static int Theme_AppStore = 0x7f0e010e;
    }
    
    // Mipmap resources
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    // Bool resources
    public static final class bool {
        private bool() {}
        public static int is_tablet = 0x7f040002;
    }

    // XML resources
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
    }
}
