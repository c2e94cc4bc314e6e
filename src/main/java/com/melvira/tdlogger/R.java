package com.melvira.tdlogger;

/**
 * Resource IDs of the app.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_logo = 2130968582;
        public static int ic_tab_device = 2130968584;
        public static int ic_tab_terminal = 2130968587;
        public static int ic_tab_data = 2130968583;
        public static int ic_tab_files = 2130968585;
        public static int ic_tab_program = 2130968586;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
        public static int network_security_config = 2131492867;
    }

    public static final class style {
        private style() {}
        public static int Theme_TDLogger = 2131361800; // 0x7f0a0008
    }

}
