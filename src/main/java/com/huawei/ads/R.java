package com.huawei.ads;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130903090;
        public static int coordinatorLayoutStyle = 2130903309;
        public static int font = 2130903463;
        public static int fontProviderAuthority = 2130903465;
        public static int fontProviderCerts = 2130903466;
        public static int fontProviderFetchStrategy = 2130903468;
        public static int fontProviderFetchTimeout = 2130903469;
        public static int fontProviderPackage = 2130903470;
        public static int fontProviderQuery = 2130903471;
        public static int fontStyle = 2130903473;
        public static int fontVariationSettings = 2130903474;
        public static int fontWeight = 2130903475;
        public static int keylines = 2130903564;
        public static int layout_anchor = 2130903574;
        public static int layout_anchorGravity = 2130903575;
        public static int layout_behavior = 2130903576;
        public static int layout_dodgeInsetEdges = 2130903625;
        public static int layout_insetEdge = 2130903635;
        public static int layout_keyline = 2130903636;
        public static int statusBarBackground = 2130903946;
        public static int ttcIndex = 2130904121;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034308;
        public static int notification_icon_bg_color = 2131034309;
        public static int notification_material_background_media_default_color = 2131034310;
        public static int primary_text_default_material_dark = 2131034316;
        public static int ripple_material_light = 2131034322;
        public static int secondary_text_default_material_dark = 2131034323;
        public static int secondary_text_default_material_light = 2131034324;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099737;
        public static int compat_button_inset_vertical_material = 2131099738;
        public static int compat_button_padding_horizontal_material = 2131099739;
        public static int compat_button_padding_vertical_material = 2131099740;
        public static int compat_control_corner_material = 2131099741;
        public static int compat_notification_large_icon_max_height = 2131099742;
        public static int compat_notification_large_icon_max_width = 2131099743;
        public static int notification_action_icon_size = 2131100019;
        public static int notification_action_text_size = 2131100020;
        public static int notification_big_circle_margin = 2131100021;
        public static int notification_content_margin_start = 2131100022;
        public static int notification_large_icon_height = 2131100023;
        public static int notification_large_icon_width = 2131100024;
        public static int notification_main_column_padding_top = 2131100025;
        public static int notification_media_narrow_margin = 2131100026;
        public static int notification_right_icon_size = 2131100027;
        public static int notification_right_side_padding_top = 2131100028;
        public static int notification_small_icon_background_padding = 2131100029;
        public static int notification_small_icon_size_as_large = 2131100030;
        public static int notification_subtext_size = 2131100031;
        public static int notification_top_pad = 2131100032;
        public static int notification_top_pad_large_text = 2131100033;
        public static int subtitle_corner_radius = 2131100041;
        public static int subtitle_outline_width = 2131100042;
        public static int subtitle_shadow_offset = 2131100043;
        public static int subtitle_shadow_radius = 2131100044;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131165347;
        public static int notification_bg = 2131165348;
        public static int notification_bg_low = 2131165349;
        public static int notification_bg_low_normal = 2131165350;
        public static int notification_bg_low_pressed = 2131165351;
        public static int notification_bg_normal = 2131165352;
        public static int notification_bg_normal_pressed = 2131165353;
        public static int notification_icon_background = 2131165354;
        public static int notification_template_icon_bg = 2131165356;
        public static int notification_template_icon_low_bg = 2131165357;
        public static int notification_tile_bg = 2131165358;
        public static int notify_panel_notification_icon_bg = 2131165359;

        private drawable() {
        }
    }

    public static final class id {
        public static int action0 = 2131230768;
        public static int action_container = 2131230781;
        public static int action_divider = 2131230783;
        public static int action_image = 2131230786;
        public static int action_text = 2131230795;
        public static int actions = 2131230796;
        public static int async = 2131230819;
        public static int blocking = 2131230830;
        public static int bottom = 2131230832;
        public static int cancel_action = 2131230851;
        public static int chronometer = 2131230867;
        public static int end = 2131230990;
        public static int end_padder = 2131230992;
        public static int forever = 2131231008;
        public static int icon = 2131231073;
        public static int icon_group = 2131231075;
        public static int info = 2131231090;
        public static int italic = 2131231093;
        public static int left = 2131231110;
        public static int line1 = 2131231114;
        public static int line3 = 2131231115;
        public static int media_actions = 2131231155;
        public static int none = 2131231231;
        public static int normal = 2131231232;
        public static int notification_background = 2131231234;
        public static int notification_main_column = 2131231235;
        public static int notification_main_column_container = 2131231236;
        public static int right = 2131231304;
        public static int right_icon = 2131231306;
        public static int right_side = 2131231307;
        public static int start = 2131231395;
        public static int status_bar_latest_event_content = 2131231401;
        public static int tag_transition_group = 2131231424;
        public static int tag_unhandled_key_event_manager = 2131231425;
        public static int tag_unhandled_key_listeners = 2131231426;
        public static int text = 2131231433;
        public static int text2 = 2131231434;
        public static int time = 2131231452;
        public static int title = 2131231453;
        public static int top = 2131231457;

        private id() {
        }
    }

    public static final class integer {
        public static int cancel_button_image_alpha = 2131296260;
        public static int status_bar_notification_info_maxnum = 2131296279;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131427430;
        public static int notification_action_tombstone = 2131427431;
        public static int notification_media_action = 2131427432;
        public static int notification_media_cancel_action = 2131427433;
        public static int notification_template_big_media = 2131427434;
        public static int notification_template_big_media_custom = 2131427435;
        public static int notification_template_big_media_narrow = 2131427436;
        public static int notification_template_big_media_narrow_custom = 2131427437;
        public static int notification_template_custom_big = 2131427438;
        public static int notification_template_icon_group = 2131427439;
        public static int notification_template_lines_media = 2131427440;
        public static int notification_template_media = 2131427441;
        public static int notification_template_media_custom = 2131427442;
        public static int notification_template_part_chronometer = 2131427443;
        public static int notification_template_part_time = 2131427444;

        private layout() {
        }
    }

    public static final class string {
        public static int identifier_hiad_str_2 = 2131755101;
        public static int identifier_hiad_str_3 = 2131755102;
        public static int status_bar_notification_info_overflow = 2131755163;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131820935;
        public static int TextAppearance_Compat_Notification_Info = 2131820936;
        public static int TextAppearance_Compat_Notification_Info_Media = 2131820937;
        public static int TextAppearance_Compat_Notification_Line2 = 2131820938;
        public static int TextAppearance_Compat_Notification_Line2_Media = 2131820939;
        public static int TextAppearance_Compat_Notification_Media = 2131820940;
        public static int TextAppearance_Compat_Notification_Time = 2131820941;
        public static int TextAppearance_Compat_Notification_Time_Media = 2131820942;
        public static int TextAppearance_Compat_Notification_Title = 2131820943;
        public static int TextAppearance_Compat_Notification_Title_Media = 2131820944;
        public static int Widget_Compat_NotificationActionContainer = 2131821178;
        public static int Widget_Compat_NotificationActionText = 2131821179;
        public static int Widget_Support_CoordinatorLayout = 2131821305;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130903090, 2130903565};
        public static int[] CoordinatorLayout = new int[]{2130903564, 2130903946};
        public static int[] CoordinatorLayout_Layout = new int[]{16842931, 2130903574, 2130903575, 2130903576, 2130903625, 2130903635, 2130903636};
        public static int[] FontFamily = new int[]{2130903465, 2130903466, 2130903467, 2130903468, 2130903469, 2130903470, 2130903471, 2130903472};
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903463, 2130903473, 2130903474, 2130903475, 2130904121};
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = new int[]{16843173, 16844052};

        private styleable() {
        }
    }
}
