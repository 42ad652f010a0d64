package com.example.budgetapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130903059;

        private color() {
        }
    }

    public static final class drawable {
        public static int custom_progress = 2131034132;
        public static int custom_progress_over = 2131034133;
        public static int ic_launcher_background = 2131034142;
        public static int ic_launcher_foreground = 2131034143;
        public static int widget_bg = 2131034160;
        public static int widget_bg_glass = 2131034161;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_chris = 2131099704;
        public static int btn_nadia = 2131099705;
        public static int category_list = 2131099706;
        public static int emoji_0 = 2131099715;
        public static int emoji_1 = 2131099716;
        public static int emoji_2 = 2131099717;
        public static int emoji_3 = 2131099718;
        public static int emoji_4 = 2131099719;
        public static int emoji_5 = 2131099720;
        public static int emoji_6 = 2131099721;
        public static int emoji_7 = 2131099722;
        public static int grid_layout = 2131099727;
        public static int row_0 = 2131099756;
        public static int row_1 = 2131099757;
        public static int row_2 = 2131099758;
        public static int row_3 = 2131099759;
        public static int row_4 = 2131099760;
        public static int row_amount_0 = 2131099761;
        public static int row_amount_1 = 2131099762;
        public static int row_amount_2 = 2131099763;
        public static int row_amount_3 = 2131099764;
        public static int row_amount_4 = 2131099765;
        public static int row_progress_0 = 2131099766;
        public static int row_progress_1 = 2131099767;
        public static int row_progress_2 = 2131099768;
        public static int row_progress_3 = 2131099769;
        public static int row_progress_4 = 2131099770;
        public static int row_progress_over_0 = 2131099771;
        public static int row_progress_over_1 = 2131099772;
        public static int row_progress_over_2 = 2131099773;
        public static int row_progress_over_3 = 2131099774;
        public static int row_progress_over_4 = 2131099775;
        public static int row_title_0 = 2131099776;
        public static int row_title_1 = 2131099777;
        public static int row_title_2 = 2131099778;
        public static int row_title_3 = 2131099779;
        public static int row_title_4 = 2131099780;
        public static int slot_0 = 2131099784;
        public static int slot_1 = 2131099785;
        public static int slot_2 = 2131099786;
        public static int slot_3 = 2131099787;
        public static int slot_4 = 2131099788;
        public static int slot_5 = 2131099789;
        public static int slot_6 = 2131099790;
        public static int slot_7 = 2131099791;
        public static int title_0 = 2131099813;
        public static int title_1 = 2131099814;
        public static int title_2 = 2131099815;
        public static int title_3 = 2131099816;
        public static int title_4 = 2131099817;
        public static int title_5 = 2131099818;
        public static int title_6 = 2131099819;
        public static int title_7 = 2131099820;
        public static int widget_container = 2131099837;
        public static int widget_image = 2131099838;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_per_day_configure = 2131230720;
        public static int activity_quick_input_configure = 2131230721;
        public static int widget_month_budget = 2131230733;
        public static int widget_month_budget_row_0 = 2131230734;
        public static int widget_month_budget_row_1 = 2131230735;
        public static int widget_month_budget_row_2 = 2131230736;
        public static int widget_month_budget_row_3 = 2131230737;
        public static int widget_month_budget_row_4 = 2131230738;
        public static int widget_per_day = 2131230739;
        public static int widget_quick_input = 2131230740;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131427333;
        public static int gcm_defaultSenderId = 2131427368;
        public static int google_api_key = 2131427369;
        public static int google_app_id = 2131427370;
        public static int google_crash_reporting_api_key = 2131427371;
        public static int google_storage_bucket = 2131427372;
        public static int project_id = 2131427444;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BudgetApp = 2131492873;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int month_budget_widget_info = 2131623939;
        public static int per_day_widget_info = 2131623940;
        public static int quick_input_widget_info = 2131623941;

        private xml() {
        }
    }
}
