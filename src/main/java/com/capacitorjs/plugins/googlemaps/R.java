package com.capacitorjs.plugins.googlemaps;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f06006e;
    }

    public static final class dimen {
        private dimen() {}

        public static int alert_marker_height = 0x7f070052;
        public static int alert_marker_width = 0x7f070053;
        public static int arrow_marker_height = 0x7f070055;
        public static int arrow_marker_width = 0x7f070056;
        public static int marker_size = 0x7f0700a1;
        public static int start_end_marker_height = 0x7f0701a4;
        public static int start_end_marker_width = 0x7f0701a5;
        public static int stop_marker = 0x7f0701a6;
    }

    public static final class drawable {
        private drawable() {}

        public static int active_bus_arrow_marker = 0x7f080056;
        public static int active_bus_marker = 0x7f080057;
        public static int alert_bus_bunching = 0x7f080058;
        public static int alert_bus_halt = 0x7f080059;
        public static int alert_bus_inactive = 0x7f08005a;
        public static int alert_bus_inactive_red = 0x7f08005b;
        public static int alert_bus_overspeeding = 0x7f08005c;
        public static int alert_bus_route_deviation = 0x7f08005d;
        public static int alert_gps_missing = 0x7f08005e;
        public static int alert_halt_yellow = 0x7f08005f;
        public static int alert_ignition_off = 0x7f080060;
        public static int alert_ignition_on = 0x7f080061;
        public static int alert_route_deviation = 0x7f080062;
        public static int arrow_polygon = 0x7f080065;
        public static int bg_shadow = 0x7f080068;
        public static int bg_shadow_blue_25 = 0x7f080069;
        public static int bg_shadow_grey_25 = 0x7f08006a;
        public static int bg_shadow_orange_25 = 0x7f08006b;
        public static int bg_shadow_red_25 = 0x7f08006c;
        public static int bg_shadow_white_25 = 0x7f08006d;
        public static int bg_white_5 = 0x7f08006e;
        public static int bg_white_8 = 0x7f08006f;
        public static int delayed_bus_arrow_marker = 0x7f08008e;
        public static int delayed_bus_marker = 0x7f08008f;
        public static int end_marker = 0x7f080095;
        public static int halt_bus_arrow_marker = 0x7f080098;
        public static int halt_bus_marker = 0x7f080099;
        public static int ic_launcher_background = 0x7f0800a2;
        public static int ic_launcher_foreground = 0x7f0800a3;
        public static int ic_push_icon = 0x7f0800aa;
        public static int info_icon_gps_missing = 0x7f0800ad;
        public static int info_icon_halted = 0x7f0800ae;
        public static int info_icon_route_deviation = 0x7f0800af;
        public static int info_icon_stop_missed = 0x7f0800b0;
        public static int live_status = 0x7f0800b1;
        public static int luggage_image = 0x7f0800b2;
        public static int not_live_status = 0x7f0800c8;
        public static int not_on_trip_bus_arrow_marker = 0x7f0800c9;
        public static int not_on_trip_bus_marker = 0x7f0800ca;
        public static int rounded_corners = 0x7f0800f3;
        public static int seats_almost_full_icon = 0x7f0800f4;
        public static int seats_available_icon = 0x7f0800f5;
        public static int seats_full_icon = 0x7f0800f6;
        public static int splash = 0x7f0800f7;
        public static int start_marker = 0x7f0800f8;
        public static int stop_marker = 0x7f0800f9;
        public static int ticket_status_alert = 0x7f0800fc;
        public static int white_bus = 0x7f0800ff;
    }

    public static final class font {
        private font() {}

        public static int notosans = 0x7f090000;
    }

    public static final class id {
        private id() {}

        public static int alertIconImage = 0x7f0a0046;
        public static int alertSnippet = 0x7f0a0047;
        public static int alertTitle = 0x7f0a0048;
        public static int busAlertCardView = 0x7f0a005e;
        public static int busAlertMarkerImage = 0x7f0a005f;
        public static int busAlertParent = 0x7f0a0060;
        public static int busCardName = 0x7f0a0061;
        public static int busNumberMarkerCardView = 0x7f0a0062;
        public static int busNumberMarkerImage = 0x7f0a0063;
        public static int busNumberMarkerText = 0x7f0a0064;
        public static int busNumberText = 0x7f0a0065;
        public static int busRouteName = 0x7f0a0066;
        public static int busTime = 0x7f0a0067;
        public static int collectionOccupancyLayout = 0x7f0a007f;
        public static int collectionSoFar = 0x7f0a0080;
        public static int collectionText = 0x7f0a0081;
        public static int currentOccupancy = 0x7f0a008a;
        public static int ignitionImage = 0x7f0a00da;
        public static int infoSnippet = 0x7f0a00df;
        public static int infoTitle = 0x7f0a00e0;
        public static int info_window_card = 0x7f0a00e1;
        public static int info_window_image = 0x7f0a00e2;
        public static int info_window_snippet = 0x7f0a00e3;
        public static int info_window_title = 0x7f0a00e4;
        public static int lineView = 0x7f0a00f4;
        public static int loadingText = 0x7f0a00fe;
        public static int luggageCount = 0x7f0a0100;
        public static int luggageImage = 0x7f0a0101;
        public static int occupancyLevelImage = 0x7f0a0147;
        public static int occupancyText = 0x7f0a0148;
        public static int ticketStatusAlert = 0x7f0a01e3;
        public static int ticketStatusAlertImage = 0x7f0a01e4;
        public static int ticketStatusLayout = 0x7f0a01e5;
        public static int tripNotRunningText = 0x7f0a01f6;
        public static int viewDetailsText = 0x7f0a01fd;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0d001c;
        public static int bus_alert_info_window = 0x7f0d0022;
        public static int bus_alert_marker = 0x7f0d0023;
        public static int bus_number_marker = 0x7f0d0024;
        public static int buses_marker_info_window = 0x7f0d0025;
        public static int custom_info_window = 0x7f0d0027;
        public static int last_updated_info = 0x7f0d003a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    public static final class string {
        private string() {}

        public static int custom_url_scheme = 0x7f11003e;
        public static int package_name = 0x7f110086;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f120008;
        public static int AppTheme_NoActionBar = 0x7f120009;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000a;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140002;
        public static int network_security_config = 0x7f140003;
    }
}
