/*
 * Int ids grouped into nested classes named after Android resource types (id, drawable, layout,
 * string, attr, styleable and others), in the same nested shape as a generated R class. Every
 * value is a literal int, so each one points at the intended resource only while it equals what
 * the resource build assigned; nothing in this class checks that. The styleable group ties the
 * others together: its int arrays list attribute ids, and its plain ints are positions in those
 * arrays, not ids. Names repeat across groups with different values, so the nested class name is
 * part of each lookup.
 */
package com.belrobex.dixim.android.definitions;

public final class ResourceIds {
    /**
     * Private, so no instance is made; every member is static and read through the class name, and
     * each nested group repeats the same pattern.
     */
    private ResourceIds() {
    }

    /**
     * View ids; values rise in declaration order but skip numbers, e.g. search_close_btn is
     * 2131296393 and search_mag_icon 2131296396, so no id may be computed from a neighbour by
     * adding an offset.
     */
    public static final class id {
        public static final int alwaysScroll = 2131296361;
        public static final int beginning = 2131296362;
        public static final int blocking = 2131296363;
        public static final int checkboxView = 2131296364;
        public static final int defaultView = 2131296365;
        public static final int disableHome = 2131296366;
        public static final int edit_query = 2131296367;
        public static final int email = 2131296368;
        public static final int end = 2131296369;
        public static final int expand_activities_button = 2131296370;
        public static final int group1 = 2131296371;
        public static final int group2 = 2131296372;
        public static final int group3 = 2131296373;
        public static final int home = 2131296374;
        public static final int homeAsUp = 2131296375;
        public static final int ifRoom = 2131296376;
        public static final int image = 2131296377;
        public static final int info = 2131296378;
        public static final int itemIcon = 2131296379;
        public static final int itemText = 2131296380;
        public static final int listMode = 2131296381;
        public static final int list_item = 2131296382;
        public static final int media_actions = 2131296383;
        public static final int none = 2131296384;
        public static final int normal = 2131296385;
        public static final int parentPanel = 2131296386;
        public static final int popupMenuItemIcon = 2131296387;
        public static final int popupMenuItemText = 2131296388;
        public static final int popupMenuItemToggle = 2131296389;
        public static final int progressBarHorizontal = 2131296390;
        public static final int search_badge = 2131296391;
        public static final int search_button = 2131296392;
        public static final int search_close_btn = 2131296393;
        public static final int search_mag_icon = 2131296396;
        public static final int search_plate = 2131296397;
        public static final int search_src_text = 2131296398;
        public static final int search_voice_btn = 2131296399;
        public static final int selectMode = 2131296400;
        public static final int shortcutView = 2131296405;
        public static final int showHome = 2131296408;
        public static final int subtitle = 2131296432;
        public static final int submit_area = 2131296443;
        public static final int tabMode = 2131296469;
        public static final int title = 2131296473;
        public static final int topPanel = 2131296477;
        public static final int uniform = 2131296478;
        public static final int useLogo = 2131296486;
        public static final int wrapText = 2131296488;
        /**
         * id.CTL_LBL is 2131296495 while attr.CTL_LBL is 2130968576, so the same name gives
         * different values depending on which nested class it is read from.
         */
        public static final int CTL_BG = 2131296494;
        public static final int CTL_LBL = 2131296495;
        public static final int DMS_DEVICE_NAME_TEXT = 2131296539;
        public static final int DMS_NOT_FOUND_TEXT = 2131296541;
        public static final int DMS_PROGRESS_BAR = 2131296542;
        public static final int DMS_RECORDED_LIST_PROGRESS_BAR = 2131296543;
        public static final int activationListView = 2131296568;
        public static final int activationStateText = 2131296573;
        public static final int confirmAuditWindowLogScreen = 2131296574;
        public static final int activationCompButton = 2131296587;
        public static final int auditWindowLogTableLayout = 2131296593;
        public static final int auditWindowLogQuitTableRow = 2131296594;
        public static final int auditWindowLogNoTableRow = 2131296595;
        public static final int progressBar = 2131296596;
        public static final int activated_or_failed = 2131296597;
        public static final int akey_textEdit = 2131296598;
        public static final int dmsNameView = 2131296599;
        public static final int activationFinishButton = 2131296600;
        public static final int auditWindowLogFinishButton = 2131296601;
        public static final int auditWindowLogNoTextView = 2131296602;
        public static final int auditWindowLogSelectionTextView = 2131296603;
        public static final int auditWindowLogYesTextView = 2131296604;
        public static final int confirmAuditWindowLogFinishButton = 2131296605;
        public static final int confirmAuditWindowLogMossageTextView = 2131296606;
        public static final int confirmAuditWindowLogTitleTextView = 2131296607;
        public static final int text1 = 2131296648;
        public static final int text2 = 2131296649;
        /**
         * These five ids happen to be consecutive, 2131296665 to 2131296669, but like the rest
         * each must be read by name rather than derived from another.
         */
        public static final int layout_btnlist = 2131296665;
        public static final int button_prev = 2131296666;
        public static final int button_next = 2131296667;
        public static final int button_exit = 2131296668;
        public static final int button_refresh = 2131296669;

        private id() {
        }
    }

    /**
     * Drawable ids, twelve entries consecutive from 2131230979 to 2131230990 in declaration order.
     */
    public static final class drawable {
        public static final int ic_action_replay_dark = 2131230979;
        public static final int ic_alarm_dark = 2131230980;
        public static final int ic_media_route_btn_black = 2131230981;
        public static final int ic_media_route_btn_white = 2131230982;
        public static final int ic_select_multiple_playlist_dark = 2131230983;
        public static final int ic_select_multiple_recorded_dark = 2131230984;
        public static final int ic_select_multiple_selection_dark = 2131230985;
        public static final int ic_select_none_playlist_dark = 2131230986;
        public static final int ic_select_none_recorded_dark = 2131230987;
        public static final int ic_select_single_playlist_dark = 2131230988;
        public static final int ic_select_single_recorded_dark = 2131230989;
        public static final int ic_select_single_selection_dark = 2131230990;

        private drawable() {
        }
    }

    /**
     * Holds the id of an integer resource, not the integer itself; Resources.getInteger with this
     * id returns the value.
     */
    public static final class integer {
        public static final int toolbar_subtitle_text_view_default_text_size = 2131361795;

        private integer() {
        }
    }

    /**
     * Layout ids, e.g. for setContentView or LayoutInflater; the values are not consecutive,
     * jumping from 2131427341 to 2131427373.
     */
    public static final class layout {
        public static final int activation_complete = 2131427341;
        public static final int activation_list = 2131427373;
        public static final int activation_state = 2131427374;
        public static final int audit_window_log = 2131427381;
        public static final int confirm_audit_window_log = 2131427382;
        public static final int dms_list = 2131427386;
        public static final int dms_recorded_list = 2131427387;

        private layout() {
        }
    }

    /**
     * Only app_name is listed; Context.getString with this id returns its text.
     */
    public static final class string {
        public static final int app_name = 2131624496;

        private string() {
        }
    }


    /**
     * Animator ids, six entries consecutive from 2130837504 to 2130837509.
     */
    public static final class animator {
        public static final int design_appbar_state_list_animator = 2130837504;
        public static final int design_fab_hide_motion_spec = 2130837505;
        public static final int design_fab_show_motion_spec = 2130837506;
        public static final int design_snackbar_hide_motion_spec = 2130837507;
        public static final int design_snackbar_show_motion_spec = 2130837508;
        public static final int threedots_loading = 2130837509;

        private animator() {
        }
    }

    /**
     * anim and animator are separate resource types with separate id ranges, so abc_fade_in at
     * 2130771971 is not interchangeable with the animator ids above.
     */
    public static final class anim {
        public static final int abc_fade_in = 2130771971;

        private anim() {
        }
    }

    /**
     * Dimension ids; Resources.getDimension or getDimensionPixelSize turns one into a size, and
     * the run jumps from 2131165214 to 2131165311 between mtrl_btn_padding_bottom and
     * mtrl_fab_elevation.
     */
    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165208;
        public static final int cardview_default_elevation = 2131165209;
        public static final int cardview_default_radius = 2131165210;
        public static final int mtrl_btn_corner_radius = 2131165211;
        public static final int mtrl_btn_dropdown_arrow_size = 2131165212;
        public static final int mtrl_btn_inset = 2131165213;
        public static final int mtrl_btn_padding_bottom = 2131165214;
        public static final int mtrl_fab_elevation = 2131165311;
        public static final int mtrl_fab_min_touch_target = 2131165312;
        public static final int mtrl_snackbar_action_text_color_alpha = 2131165313;
        public static final int mtrl_snackbar_background_corner_radius = 2131165314;
        public static final int mtrl_snackbar_margin = 2131165315;
        public static final int notification_large_icon_height = 2131165316;
        public static final int notification_large_icon_width = 2131165317;
        public static final int notification_subtext_size = 2131165318;
        public static final int subtitle_corner_radius = 2131165319;
        public static final int subtitle_outline_width = 2131165320;
        public static final int subtitle_shadow_offset = 2131165321;
        public static final int subtitle_shadow_radius = 2131165322;
        public static final int toolbar_subtitle_text_view_left_margin = 2131165323;
        public static final int toolbar_subtitle_text_view_right_margin = 2131165324;
        public static final int toolbar_subtitle_text_view_top_margin = 2131165325;

        private dimen() {
        }
    }

    /**
     * Color ids; the cardview pair is consecutive and the subtitle pair starts again at
     * 2131099689.
     */
    public static final class color {
        public static final int cardview_dark_background = 2131099648;
        public static final int cardview_light_background = 2131099649;
        public static final int subtitle_background_color = 2131099689;
        public static final int subtitle_text_color = 2131099690;

        private color() {
        }
    }

    /**
     * Style ids, not consecutive, passed where a style or theme id is expected.
     */
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689495;
        public static final int TextAppearance_Compat_Notification_Info = 2131689496;
        public static final int TextAppearance_Compat_Notification_Time = 2131689498;
        public static final int Widget_Compat_NotificationActionContainer = 2131689501;
        public static final int Widget_Compat_NotificationActionText = 2131689503;
        public static final int audio_toggle_button = 2131689505;
        public static final int video_toggle_button = 2131689506;

        private style() {
        }
    }


    /**
     * Attribute ids that the styleable arrays below refer to; e.g. CardView lists 2130968579
     * through 2130968585, which are borderColor through cardPreventCornerOverlap here.
     */
    public static final class attr {
        public static final int CTL_LBL = 2130968576;
        public static final int alwaysUseDelegate = 2130968578;
        public static final int borderColor = 2130968579;
        public static final int borderWidth = 2130968580;
        public static final int cardBackgroundColor = 2130968581;
        public static final int cardCornerRadius = 2130968582;
        public static final int cardElevation = 2130968583;
        public static final int cardMaxElevation = 2130968584;
        public static final int cardPreventCornerOverlap = 2130968585;
        public static final int cardUseCompatPadding = 2130968586;
        public static final int cardViewStyle = 2130968587;
        /**
         * attr.color is an attribute id, unrelated to the nested class color above; only the
         * enclosing class name tells them apart.
         */
        public static final int color = 2130968588;
        public static final int coordinatorLayoutStyle = 2130968590;
        public static final int fontFamily = 2130968597;
        public static final int hideOnContentScroll = 2130968598;
        public static final int insetForeground = 2130968599;
        public static final int layout_anchorGravity = 2130968601;

        private attr() {
        }
    }

    /**
     * Each int[] lists attribute ids in a fixed order, and each plain int sharing its prefix is an
     * index into that array. obtainStyledAttributes with the array returns a TypedArray in the
     * same order, so the index picks the matching value. Example: Background_CTL_LBL is 3,
     * Background[3] is 2130968576, which equals attr.CTL_LBL.
     */
    public static final class styleable {
        /**
         * Two entries at indexes 0 and 1; slot 1 holds 2130968599, equal to attr.insetForeground,
         * which ActionBar_hideOnContentScroll_insetForeground selects.
         */
        public static final int[] ActionBar_hideOnContentScroll = new int[]{2130968598, 2130968599};
        public static final int ActionBar_hideOnContentScroll_contentScrim = 0;
        public static final int ActionBar_hideOnContentScroll_insetForeground = 1;
        /**
         * The first three entries are not among the attr values above, while the last two,
         * 2130968576 and 2130968590, match attr.CTL_LBL and attr.coordinatorLayoutStyle; indexes 0
         * to 4 follow this order, so inserting an id shifts every later index.
         */
        public static final int[] Background = new int[]{16843173, 16843551, 16844359, 2130968576, 2130968590};
        public static final int Background_android_background = 0;
        public static final int Background_android_backgroundTint = 1;
        public static final int Background_android_backgroundTintMode = 2;
        public static final int Background_CTL_LBL = 3;
        public static final int Background_coordinatorLayoutStyle = 4;
        /**
         * Seven ids in the same order as attr.borderColor to attr.cardPreventCornerOverlap, so
         * CardView_borderColor 0 through CardView_cardPreventCornerOverlap 6 each select the
         * attribute of the same name.
         */
        public static final int[] CardView = new int[]{2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585};
        public static final int CardView_borderColor = 0;
        public static final int CardView_borderWidth = 1;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * Ten entries with indexes 0 to 9 and no slot past 9; FontFamilyFont_fontWeight, 8, reads
         * whatever attribute sits at slot 8, here 2130968588.
         */
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968578, 2130968586, 2130968587, 2130968588, 2130968601};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * Fragment and FragmentContainerView share ids but not positions: 16842961 is slot 2 here
         * and slot 1 in FragmentContainerView, so an index constant only works with its own array.
         */
        public static final int[] Fragment = new int[]{16842755, 16842960, 16842961};
        public static final int Fragment_android_name = 0;
        public static final int Fragment_android_id = 1;
        public static final int Fragment_android_tag = 2;
        public static final int[] FragmentContainerView = new int[]{16842755, 16842961};
        public static final int FragmentContainerView_android_name = 0;
        public static final int FragmentContainerView_android_tag = 1;
        /**
         * Twelve entries, indexes 0 to 11 in declaration order; adding or removing an id means
         * renumbering every index after it.
         */
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_centerColor = 6;
        public static final int GradientColor_android_tileMode = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        /**
         * Two entries; GradientColorItem_android_color 0 and GradientColorItem_android_offset 1
         * index only this array, not GradientColor.
         */
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;

        private styleable() {
        }
    }
}
