package com.dordemex.driver;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034199;
        public static int purple_500 = 2131034200;
        public static int purple_700 = 2131034201;
        public static int teal_200 = 2131034214;
        public static int teal_700 = 2131034215;
        public static int white = 2131034220;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_call = 2131165293;
        public static int ic_action_route = 2131165294;
        public static int ic_action_whatsapp = 2131165295;
        public static int ic_arrow_back = 2131165296;
        public static int ic_badge = 2131165297;
        public static int ic_battery = 2131165298;
        public static int ic_call = 2131165299;
        public static int ic_chat_bubble = 2131165306;
        public static int ic_check_circle = 2131165307;
        public static int ic_chevron_right = 2131165308;
        public static int ic_copy = 2131165309;
        public static int ic_directions_bike = 2131165310;
        public static int ic_directions_car = 2131165311;
        public static int ic_directions_walk = 2131165312;
        public static int ic_email = 2131165313;
        public static int ic_error = 2131165314;
        public static int ic_flag = 2131165315;
        public static int ic_help = 2131165316;
        public static int ic_hourglass = 2131165303;
        public static int ic_launcher_background = 2131165317;
        public static int ic_launcher_foreground = 2131165318;
        public static int ic_link = 2131165319;
        public static int ic_location_on = 2131165320;
        public static int ic_lock = 2131165321;
        public static int ic_logout = 2131165322;
        public static int ic_moped = 2131165323;
        public static int ic_navigation = 2131165324;
        public static int ic_notifications = 2131165325;
        public static int ic_payments = 2131165326;
        public static int ic_person = 2131165327;
        public static int ic_photo_camera = 2131165328;
        public static int ic_play_arrow = 2131165329;
        public static int ic_qr_code_scanner = 2131165330;
        public static int ic_schedule = 2131165331;
        public static int ic_search = 2131165332;
        public static int ic_shopping_bag = 2131165333;
        public static int ic_star = 2131165334;
        public static int ic_store = 2131165335;
        public static int ic_storefront = 2131165336;
        public static int ic_two_wheeler = 2131165337;
        public static int ic_visibility = 2131165338;
        public static int ic_visibility_off = 2131165339;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DordeMexDriver = 2131689742;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820547;

        private xml() {
        }
    }

    private R() {
    }
}
