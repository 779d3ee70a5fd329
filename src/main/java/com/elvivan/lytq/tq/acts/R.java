package com.elvivan.lytq.tq.acts;

/**
 * Compile-time keys used to reference project resources.
 */
public final class R {

    /**
     * Generated key group for {@code dimen}.
     */
    public static final class dimen {

        public static int weather_widget_corner_radius = 2131100054;

        private dimen() {
            // Non-instantiable
        }
    }

    /**
     * Generated key group for {@code drawable}.
     */
    public static final class drawable {

        public static int launch_background = 2131165326;
        public static int weather_app_logo = 2131165380;
        public static int weather_launcher_foreground = 2131165381;
        public static int weather_launcher_safe_foreground = 2131165382;
        public static int weather_widget_current_preview = 2131165383;
        public static int weather_widget_daily_preview = 2131165384;
        public static int weather_widget_hourly_preview = 2131165385;
        public static int weather_widget_outline = 2131165386;
        public static int weather_widget_refresh_finite = 2131165387;
        public static int weather_widget_refresh_frames = 2131165388;
        public static int weather_widget_refresh_result_background = 2131165389;
        public static int weather_widget_unknown = 2131165390;

        private drawable() {
            // Non-instantiable
        }
    }

    /**
     * Generated key group for {@code id}.
     */
    public static final class id {

        public static int current_widget_aqi = 2131230887;
        public static int current_widget_aqi_background = 2131230888;
        public static int current_widget_aqi_group = 2131230889;
        public static int current_widget_background = 2131230890;
        public static int current_widget_high = 2131230891;
        public static int current_widget_high_arrow = 2131230892;
        public static int current_widget_high_row = 2131230893;
        public static int current_widget_icon = 2131230894;
        public static int current_widget_low = 2131230895;
        public static int current_widget_low_arrow = 2131230896;
        public static int current_widget_low_row = 2131230897;
        public static int current_widget_place = 2131230898;
        public static int current_widget_refresh = 2131230899;
        public static int current_widget_root = 2131230900;
        public static int current_widget_status = 2131230901;
        public static int current_widget_temperature = 2131230902;
        public static int current_widget_updated = 2131230903;
        public static int current_widget_weather = 2131230904;
        public static int current_widget_wind = 2131230905;
        public static int daily_widget_aqi = 2131230909;
        public static int daily_widget_aqi_background = 2131230910;
        public static int daily_widget_aqi_group = 2131230911;
        public static int daily_widget_background = 2131230912;
        public static int daily_widget_conditions = 2131230913;
        public static int daily_widget_date0 = 2131230914;
        public static int daily_widget_date1 = 2131230915;
        public static int daily_widget_date2 = 2131230916;
        public static int daily_widget_day0 = 2131230917;
        public static int daily_widget_day1 = 2131230918;
        public static int daily_widget_day2 = 2131230919;
        public static int daily_widget_degree = 2131230920;
        public static int daily_widget_humidity = 2131230921;
        public static int daily_widget_icon0 = 2131230922;
        public static int daily_widget_icon1 = 2131230923;
        public static int daily_widget_icon2 = 2131230924;
        public static int daily_widget_mask0 = 2131230925;
        public static int daily_widget_mask1 = 2131230926;
        public static int daily_widget_mask2 = 2131230927;
        public static int daily_widget_place = 2131230928;
        public static int daily_widget_range0 = 2131230929;
        public static int daily_widget_range1 = 2131230930;
        public static int daily_widget_range2 = 2131230931;
        public static int daily_widget_refresh = 2131230932;
        public static int daily_widget_root = 2131230933;
        public static int daily_widget_status = 2131230934;
        public static int daily_widget_temperature = 2131230935;
        public static int daily_widget_updated = 2131230936;
        public static int daily_widget_weather = 2131230937;
        public static int daily_widget_wind = 2131230938;
        public static int hourly_widget_aqi = 2131231028;
        public static int hourly_widget_aqi_background = 2131231029;
        public static int hourly_widget_aqi_group = 2131231030;
        public static int hourly_widget_background = 2131231031;
        public static int hourly_widget_conditions = 2131231032;
        public static int hourly_widget_degree = 2131231033;
        public static int hourly_widget_humidity = 2131231034;
        public static int hourly_widget_icon0 = 2131231035;
        public static int hourly_widget_icon1 = 2131231036;
        public static int hourly_widget_icon2 = 2131231037;
        public static int hourly_widget_icon3 = 2131231038;
        public static int hourly_widget_icon4 = 2131231039;
        public static int hourly_widget_icon5 = 2131231040;
        public static int hourly_widget_mask0 = 2131231041;
        public static int hourly_widget_mask1 = 2131231042;
        public static int hourly_widget_mask2 = 2131231043;
        public static int hourly_widget_mask3 = 2131231044;
        public static int hourly_widget_mask4 = 2131231045;
        public static int hourly_widget_mask5 = 2131231046;
        public static int hourly_widget_place = 2131231047;
        public static int hourly_widget_refresh = 2131231048;
        public static int hourly_widget_root = 2131231049;
        public static int hourly_widget_slot0 = 2131231050;
        public static int hourly_widget_slot1 = 2131231051;
        public static int hourly_widget_slot2 = 2131231052;
        public static int hourly_widget_slot3 = 2131231053;
        public static int hourly_widget_slot4 = 2131231054;
        public static int hourly_widget_slot5 = 2131231055;
        public static int hourly_widget_status = 2131231056;
        public static int hourly_widget_temperature = 2131231057;
        public static int hourly_widget_time0 = 2131231058;
        public static int hourly_widget_time1 = 2131231059;
        public static int hourly_widget_time2 = 2131231060;
        public static int hourly_widget_time3 = 2131231061;
        public static int hourly_widget_time4 = 2131231062;
        public static int hourly_widget_time5 = 2131231063;
        public static int hourly_widget_updated = 2131231064;
        public static int hourly_widget_value0 = 2131231065;
        public static int hourly_widget_value1 = 2131231066;
        public static int hourly_widget_value2 = 2131231067;
        public static int hourly_widget_value3 = 2131231068;
        public static int hourly_widget_value4 = 2131231069;
        public static int hourly_widget_value5 = 2131231070;
        public static int hourly_widget_weather = 2131231071;
        public static int hourly_widget_wind = 2131231072;
        public static int widget_presentation_background = 2131231527;
        public static int widget_presentation_daily_forecast = 2131231528;
        public static int widget_presentation_daily_forecast0 = 2131231529;
        public static int widget_presentation_daily_forecast1 = 2131231530;
        public static int widget_presentation_daily_forecast2 = 2131231531;
        public static int widget_presentation_divider = 2131231532;
        public static int widget_presentation_forecast = 2131231533;
        public static int widget_presentation_forecast0 = 2131231534;
        public static int widget_presentation_forecast1 = 2131231535;
        public static int widget_presentation_forecast2 = 2131231536;
        public static int widget_presentation_forecast3 = 2131231537;
        public static int widget_presentation_forecast4 = 2131231538;
        public static int widget_presentation_forecast5 = 2131231539;
        public static int widget_presentation_image = 2131231540;
        public static int widget_presentation_left = 2131231541;
        public static int widget_presentation_refresh = 2131231542;
        public static int widget_presentation_refresh_column = 2131231543;
        public static int widget_presentation_refresh_left = 2131231544;
        public static int widget_presentation_refresh_position = 2131231545;
        public static int widget_presentation_refresh_result = 2131231546;
        public static int widget_presentation_refresh_size = 2131231547;
        public static int widget_presentation_refresh_top = 2131231548;
        public static int widget_presentation_right = 2131231549;
        public static int widget_presentation_root = 2131231550;
        public static int widget_refresh_finite = 2131231551;
        public static int widget_refresh_flipper = 2131231552;
        public static int widget_refresh_frame0 = 2131231553;
        public static int widget_refresh_frame1 = 2131231554;
        public static int widget_refresh_frame10 = 2131231555;
        public static int widget_refresh_frame11 = 2131231556;
        public static int widget_refresh_frame12 = 2131231557;
        public static int widget_refresh_frame13 = 2131231558;
        public static int widget_refresh_frame14 = 2131231559;
        public static int widget_refresh_frame15 = 2131231560;
        public static int widget_refresh_frame16 = 2131231561;
        public static int widget_refresh_frame17 = 2131231562;
        public static int widget_refresh_frame18 = 2131231563;
        public static int widget_refresh_frame19 = 2131231564;
        public static int widget_refresh_frame2 = 2131231565;
        public static int widget_refresh_frame20 = 2131231566;
        public static int widget_refresh_frame21 = 2131231567;
        public static int widget_refresh_frame22 = 2131231568;
        public static int widget_refresh_frame23 = 2131231569;
        public static int widget_refresh_frame3 = 2131231570;
        public static int widget_refresh_frame4 = 2131231571;
        public static int widget_refresh_frame5 = 2131231572;
        public static int widget_refresh_frame6 = 2131231573;
        public static int widget_refresh_frame7 = 2131231574;
        public static int widget_refresh_frame8 = 2131231575;
        public static int widget_refresh_frame9 = 2131231576;
        public static int widget_refresh_static = 2131231577;

        private id() {
            // Non-instantiable
        }
    }

    /**
     * Generated key group for {@code layout}.
     */
    public static final class layout {

        public static int weather_widget_current = 2131427481;
        public static int weather_widget_daily = 2131427482;
        public static int weather_widget_hourly = 2131427483;
        public static int weather_widget_presentation = 2131427484;
        public static int weather_widget_refresh_animation = 2131427485;
        public static int weather_widget_refresh_static = 2131427486;

        private layout() {
            // Non-instantiable
        }
    }

    /**
     * Generated key group for {@code mipmap}.
     */
    public static final class mipmap {

        /**
         * Generated key for {@code ic_launcher}.
         */
        public static int ic_launcher = 2131558401;

        private mipmap() {
            // Non-instantiable
        }
    }

    /**
     * Generated key group for {@code string}.
     */
    public static final class string {

        /**
         * Generated key for {@code app_name}.
         */
        public static int app_name = 2131755044;

        public static int build_app_name = 2131755049;

        private string() {
            // Non-instantiable
        }
    }

    /**
     * Generated key group for {@code style}.
     */
    public static final class style {

        public static int LaunchTheme = 2131820781;

        public static int NormalTheme = 2131820792;

        private style() {
            // Non-instantiable
        }
    }

    /**
     * Generated key group for {@code xml}.
     */
    public static final class xml {

        public static int weather_widget_current_info = 2131951628;

        public static int weather_widget_daily_info = 2131951629;

        public static int weather_widget_hourly_info = 2131951630;

        private xml() {
            // Non-instantiable
        }
    }
}
