package app.pixely.pro;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_date_badge = 2131230845;
        public static int ic_stat_notify = 2131230903;
        public static int ic_widget_refresh = 2131230904;
        public static int launch_background = 2131230906;
        public static int preview_pixely_calendar_wide_widget = 2131230981;
        public static int preview_pixely_calendar_widget = 2131230982;
        public static int preview_pixely_date_widget = 2131230983;
        public static int preview_pixely_events_widget = 2131230984;
        public static int preview_pixely_occasions_widget = 2131230985;
        public static int preview_pixely_prayer_widget = 2131230986;
        public static int preview_pixely_quote_banner_widget = 2131230987;
        public static int preview_pixely_quote_widget = 2131230988;
        public static int preview_pixely_routines_wide_widget = 2131230989;
        public static int preview_pixely_routines_widget = 2131230990;
        public static int preview_pixely_tasks_widget = 2131230991;
        public static int preview_pixely_weather_detail_widget = 2131230992;
        public static int preview_pixely_weather_wide_widget = 2131230993;
        public static int preview_pixely_weather_widget = 2131230994;
    }

    public static final class font {

        private font() {
        }

        public static int pixely_bold = 2131296257;
        public static int pixely_medium = 2131296258;
    }

    public static final class id {

        private id() {
        }

        public static int date_badge_image = 2131361928;
        public static int date_lines_image = 2131361929;
        public static int refresh_button = 2131362154;
        public static int task_row_image = 2131362240;
        public static int task_row_root = 2131362241;
        public static int widget_image = 2131362292;
        public static int widget_list = 2131362293;
        public static int widget_placeholder = 2131362294;
        public static int widget_root = 2131362295;
    }

    public static final class layout {

        private layout() {
        }

        public static int notification_date_rollover = 2131558506;
        public static int pixely_home_widget = 2131558520;
        public static int pixely_task_row = 2131558521;
        public static int pixely_tasks_widget = 2131558522;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_azure = 2131689473;
        public static int ic_launcher_azure_background = 2131689474;
        public static int ic_launcher_azure_foreground = 2131689475;
        public static int ic_launcher_background = 2131689476;
        public static int ic_launcher_cobalt = 2131689477;
        public static int ic_launcher_cobalt_background = 2131689478;
        public static int ic_launcher_cobalt_foreground = 2131689479;
        public static int ic_launcher_coral = 2131689480;
        public static int ic_launcher_coral_background = 2131689481;
        public static int ic_launcher_coral_foreground = 2131689482;
        public static int ic_launcher_cream = 2131689483;
        public static int ic_launcher_cream_background = 2131689484;
        public static int ic_launcher_cream_foreground = 2131689485;
        public static int ic_launcher_foreground = 2131689486;
        public static int ic_launcher_lime = 2131689487;
        public static int ic_launcher_lime_background = 2131689488;
        public static int ic_launcher_lime_foreground = 2131689489;
        public static int ic_launcher_minimal = 2131689490;
        public static int ic_launcher_minimal_background = 2131689491;
        public static int ic_launcher_minimal_foreground = 2131689492;
        public static int ic_launcher_monochrome = 2131689493;
        public static int ic_launcher_mosaic = 2131689494;
        public static int ic_launcher_mosaic_background = 2131689495;
        public static int ic_launcher_mosaic_foreground = 2131689496;
        public static int ic_launcher_ocean = 2131689497;
        public static int ic_launcher_ocean_background = 2131689498;
        public static int ic_launcher_ocean_foreground = 2131689499;
        public static int ic_launcher_peach = 2131689500;
        public static int ic_launcher_peach_background = 2131689501;
        public static int ic_launcher_peach_foreground = 2131689502;
        public static int ic_launcher_pink = 2131689503;
        public static int ic_launcher_pink_background = 2131689504;
        public static int ic_launcher_pink_foreground = 2131689505;
        public static int ic_launcher_red = 2131689506;
        public static int ic_launcher_red_background = 2131689507;
        public static int ic_launcher_red_foreground = 2131689508;
        public static int ic_launcher_snow = 2131689509;
        public static int ic_launcher_snow_background = 2131689510;
        public static int ic_launcher_snow_foreground = 2131689511;
        public static int ic_launcher_sunny = 2131689512;
        public static int ic_launcher_sunny_background = 2131689513;
        public static int ic_launcher_sunny_foreground = 2131689514;
        public static int ic_launcher_tangerine = 2131689515;
        public static int ic_launcher_tangerine_background = 2131689516;
        public static int ic_launcher_tangerine_foreground = 2131689517;
        public static int ic_launcher_violet = 2131689518;
        public static int ic_launcher_violet_background = 2131689519;
        public static int ic_launcher_violet_foreground = 2131689520;
    }

    public static final class raw {

        private raw() {
        }

        public static int pixely_alarm = 2131820544;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131886110;
        public static int widget_pick_event_hint = 2131886302;
        public static int widget_preparing = 2131886303;
    }

    public static final class style {

        private style() {
        }

        public static int LaunchTheme = 2131951907;
        public static int NormalTheme = 2131951928;
    }

    public static final class xml {

        private xml() {
        }

        public static int pixely_calendar_wide_widget_info = 2132082690;
        public static int pixely_calendar_widget_info = 2132082691;
        public static int pixely_date_widget_info = 2132082692;
        public static int pixely_events_widget_info = 2132082693;
        public static int pixely_occasions_widget_info = 2132082694;
        public static int pixely_prayer_widget_info = 2132082695;
        public static int pixely_quote_banner_widget_info = 2132082696;
        public static int pixely_quote_widget_info = 2132082697;
        public static int pixely_routines_wide_widget_info = 2132082698;
        public static int pixely_routines_widget_info = 2132082699;
        public static int pixely_tasks_widget_info = 2132082700;
        public static int pixely_weather_detail_widget_info = 2132082701;
        public static int pixely_weather_wide_widget_info = 2132082702;
        public static int pixely_weather_widget_info = 2132082703;
    }
}
