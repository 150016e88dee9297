package so.plotline.insights;

public final class R {
    private R() {}

    public static final class anim {
        public static int plotline_fade_in = 2130772000;
        public static int plotline_fade_out = 2130772001;
        public static int plotline_side_in_left_to_right = 2130772002;
        public static int plotline_side_in_right_to_left = 2130772003;
        public static int plotline_story_slide_in_bottom = 2130772004;
        public static int plotline_story_slide_out_bottom = 2130772005;
        public static int plotline_story_stay = 2130772006;

        private anim() {}
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs_dev_plotline = 2130903040;
        public static int com_google_android_gms_fonts_certs_plotline = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod_plotline = 2130903042;

        private array() {}
    }

    public static final class color {
        public static int colorAccent = 2131099696;
        public static int plotline_background = 2131099846;
        public static int plotline_button_background = 2131099847;
        public static int plotline_button_text = 2131099848;
        public static int plotline_description = 2131099849;
        public static int plotline_flows_background = 2131099850;
        public static int plotline_option_background = 2131099851;
        public static int plotline_option_border = 2131099852;
        public static int plotline_option_text = 2131099853;
        public static int plotline_progress_background = 2131099854;
        public static int plotline_progress_value = 2131099855;
        public static int plotline_title = 2131099856;
        public static int simpletooltip_text = 2131099872;

        private color() {}
    }

    public static final class dimen {
        public static int plotline_animation_padding = 2131165591;
        public static int plotline_arrow_height = 2131165592;
        public static int plotline_arrow_width = 2131165593;
        public static int plotline_flows_margin = 2131165594;
        public static int plotline_flows_padding = 2131165595;
        public static int plotline_overlay_offset = 2131165596;

        private dimen() {}
    }

    public static final class drawable {
        public static int close_icon = 2131230840;
        public static int ic_plotline_camera = 2131230888;
        public static int ic_plotline_logo = 2131230889;
        public static int plotline_button_black = 2131230936;
        public static int plotline_button_red = 2131230937;
        public static int plotline_button_secondary = 2131230938;
        public static int plotline_camera = 2131230939;
        public static int plotline_carousel_indicator = 2131230940;
        public static int plotline_circle = 2131230941;
        public static int plotline_circle_filled = 2131230942;
        public static int plotline_corner_radius = 2131230943;
        public static int plotline_fading_gradient = 2131230944;
        public static int plotline_fading_gradient_dark = 2131230945;
        public static int plotline_fading_gradient_reverse = 2131230946;
        public static int plotline_ic_check = 2131230947;
        public static int plotline_ic_close = 2131230948;
        public static int plotline_logo_small = 2131230949;
        public static int plotline_optionbg = 2131230950;
        public static int plotline_optionbgselected = 2131230951;
        public static int plotline_ratingbg = 2131230952;
        public static int plotline_ratingitembg = 2131230953;
        public static int plotline_ratingitembgselected = 2131230954;
        public static int plotline_ratingitemleftbg = 2131230955;
        public static int plotline_ratingitemleftbgselected = 2131230956;
        public static int plotline_ratingitemrightbg = 2131230957;
        public static int plotline_ratingitemrightbgselected = 2131230958;
        public static int plotline_rounded_button = 2131230959;
        public static int plotline_rounded_card = 2131230960;
        public static int plotline_rounded_card_white = 2131230961;
        public static int plotline_textbg = 2131230962;

        private drawable() {}
    }

    public static final class id {
        public static int background_image = 2131361878;
        public static int cardView = 2131361898;
        public static int checkbox = 2131361904;
        public static int close_button = 2131361917;
        public static int description_text = 2131361941;
        public static int fading_overlay = 2131361975;
        public static int fading_overlay_bottom = 2131361976;
        public static int favourite_icon = 2131361977;
        public static int finish_button = 2131361982;
        public static int high_label = 2131362001;
        public static int inner_circle = 2131362021;
        public static int iv_close_button = 2131362026;
        public static int linearLayout = 2131362038;
        public static int ll_content = 2131362041;
        public static int ll_dialog_layout = 2131362042;
        public static int ll_label = 2131362043;
        public static int ll_option = 2131362044;
        public static int ll_ratings = 2131362045;
        public static int low_label = 2131362047;
        public static int media_container = 2131362070;
        public static int open_text = 2131362123;
        public static int open_text_layout = 2131362124;
        public static int option_image = 2131362125;
        public static int option_text = 2131362126;
        public static int options_layout = 2131362127;
        public static int outer_circle = 2131362128;
        public static int plotline = 2131362143;
        public static int plotline_fl_story = 2131362144;
        public static int plotline_multi_choice_multi_correct_layout = 2131362145;
        public static int plotline_multi_choice_single_correct_layout = 2131362146;
        public static int plotline_scrollview = 2131362147;
        public static int plotlinefloatingbutton = 2131362148;
        public static int plotlinefloatingbutton_cancel_button = 2131362149;
        public static int plotlinefloatingbutton_capture_button = 2131362150;
        public static int plotlinefloatingbutton_screen_name = 2131362151;
        public static int progress_container = 2131362155;
        public static int progressbar = 2131362157;
        public static int prompt_layout = 2131362158;
        public static int question_image = 2131362159;
        public static int question_text = 2131362160;
        public static int rating_layout = 2131362162;
        public static int story_border = 2131362227;
        public static int story_image = 2131362228;
        public static int story_loader = 2131362229;
        public static int story_thumbnail = 2131362230;
        public static int story_title = 2131362231;
        public static int study_video_loader = 2131362233;
        public static int thank_you_imgv = 2131362272;
        public static int thank_you_layout = 2131362273;
        public static int thank_you_screen_text = 2131362274;
        public static int tv_story_title = 2131362295;
        public static int view_pager_stories = 2131362303;

        private id() {}
    }

    public static final class integer {
        public static int plotline_animation_duration = 2131427356;
        public static int plotline_overlay_alpha = 2131427357;

        private integer() {}
    }

    public static final class layout {
        public static int activity_plotline = 2131558429;
        public static int plotline_dialog_layout = 2131558509;
        public static int plotline_dialog_stories = 2131558510;
        public static int plotline_floating_button_layout = 2131558511;
        public static int plotline_full_page_dialog = 2131558512;
        public static int plotline_multi_choice_multi_correct_layout = 2131558513;
        public static int plotline_multi_choice_single_correct_layout = 2131558514;
        public static int plotline_multi_correct_option_layout = 2131558515;
        public static int plotline_open_text_layout = 2131558516;
        public static int plotline_part_layout_close = 2131558517;
        public static int plotline_part_layout_progress = 2131558518;
        public static int plotline_part_layout_question = 2131558519;
        public static int plotline_part_layout_submit_button = 2131558520;
        public static int plotline_prompt_layout = 2131558521;
        public static int plotline_rating_layout = 2131558522;
        public static int plotline_single_correct_option_layout = 2131558523;
        public static int plotline_story_fragment_layout = 2131558524;
        public static int plotline_story_thumbnail_item = 2131558525;
        public static int plotline_story_thumbnail_item_rect = 2131558526;
        public static int plotline_story_video_fragment_layout = 2131558527;
        public static int plotline_thank_you_layout = 2131558528;
        public static int plotline_view_layout = 2131558529;
        public static int plotline_view_pager_item = 2131558530;

        private layout() {}
    }

    public static final class style {
        public static int FullScreenDialogStyle = 2131886322;
        public static int plotline_activity_transparent = 2131886818;
        public static int plotline_dialog_animation = 2131886819;
        public static int plotline_dialog_animation_left_to_right = 2131886820;
        public static int plotline_dialog_animation_right_to_left = 2131886821;
        public static int plotline_dialog_fullscreen = 2131886822;
        public static int plotline_dialog_transparent = 2131886823;
        public static int plotline_modal = 2131886824;
        public static int plotline_modal_inner = 2131886825;
        public static int plotline_modal_outer = 2131886826;
        public static int plotline_modal_transparent = 2131886827;
        public static int plotline_pip_transparent = 2131886828;
        public static int simpletooltip_default = 2131886829;

        private style() {}
    }
}
