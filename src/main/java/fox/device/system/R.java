package fox.device.system;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int ltgray;
        public static final int white;
        public static final int black = 2131099703;
        public static final int green = 2131099818;
        public static final int red = 2131099901;
        public static final int transparent = 2131099947;
        public static final int yellow = 2131099954;
        public static final int border_color = 2131099711;

        static {
            ltgray = 2131099847;
            white = 2131099953;
        }
    }

    public static final class drawable {
        private drawable() {}

        public static final int bg_config = 2131230814;
        public static final int camera_ic_back = 2131230821;
        public static final int camera_ic_history = 2131230822;
        public static final int camera_ic_picture = 2131230823;
        public static final int camera_ic_switch = 2131230824;
        public static final int camera_ic_take = 2131230825;
        public static final int camera_light_selector = 2131230826;
        public static final int change;
        public static final int fox_device_camera_back;
        public static final int ic_launcher_background = 2131230886;
        public static final int pause = 2131230933;
        public static final int start;
        public static final int stop;
        public static final int take;
        public static final int focus_focus_failed = 2131230855;
        public static final int focus_focused = 2131230856;
        public static final int focus_focusing = 2131230857;

        static {
            change = 2131230827;
            fox_device_camera_back = 2131230858;
            start = 2131230947;
            stop = 2131230948;
            take = 2131230955;
        }
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int camera_ic_light = 2131558405;
        public static final int camera_ic_light_on = 2131558406;
        public static final int ic_launcher = 2131558422;
        public static final int ic_launcher_round = 2131558425;
    }


    public static final class id {
        private id() {}

        public static final int change;
        public static final int clock;
        public static final int count;
        public static final int display;
        public static final int image_view;
        public static final int pause = 2131296597;
        public static final int start;
        public static final int take;
        public static final int view_container;
        public static final int tablet_view;
        public static final int tablet_clear;
        public static final int tablet_cancel;
        public static final int tablet_ok;
        public static final int seek_zoom = 2131296663;
        public static final int back;
        public static final int capture_view;
        public static final int capture_surface_view;
        public static final int camera_iv_back = 2131296335;
        public static final int camera_iv_history = 2131296336;
        public static final int camera_iv_picture;
        public static final int camera_iv_take;
        public static final int camera_preview = 2131296339;
        public static final int camera_tv_light;
        public static final int camera_tv_switch;
        public static final int camera_container;
        public static final int iv_focus = 2131296534;

        static {
            change = 2131296353;
            clock = 2131296371;
            count = 2131296395;
            display = 2131296413;
            image_view = 2131296510;
            start = 2131296686;
            take = 2131296697;
            view_container = 2131296762;
            tablet_view = 2131296695;
            tablet_clear = 2131296693;
            tablet_cancel = 2131296692;
            tablet_ok = 2131296694;
            back = 2131296313;
            capture_view = 2131296347;
            capture_surface_view = 2131296346;
            camera_iv_picture = 2131296337;
            camera_iv_take = 2131296338;
            camera_tv_light = 2131296340;
            camera_tv_switch = 2131296341;
            camera_container = 2131296334;
        }
    }

    public static final class layout {
        private layout() {}

        public static final int activity_camera;
        public static final int activity_pic_fox;
        public static final int activity_record;
        public static final int activity_write_pad;
        public static final int activity_camera_fox;
        public static final int activity_camera_portrait;
        public static final int fox_camera_container = 2131427406;

        static {
            activity_camera = 2131427355;
            activity_pic_fox = 2131427363;
            activity_record = 2131427364;
            activity_write_pad = 2131427370;
            activity_camera_fox = 2131427356;
            activity_camera_portrait = 2131427357;
        }
    }


    public static final class string {
        private string() {}

        public static final int fox_device_btn_cancel = 2131689552;
        public static final int fox_device_btn_clear = 2131689553;
        public static final int fox_device_btn_ok = 2131689554;
        public static final int fox_device_circle_count;
        public static final int fox_device_desc = 2131689556;
        public static final int fox_device_image_override_tip;// 图片覆盖提示
        public static final int fox_device_location_action;
        public static final int fox_device_native_proxy = 2131689559;
        public static final int fox_device_sys_image_index;
        public static final int fox_device_tmp_dir;

        static {
            fox_device_circle_count = 2131689555;
            fox_device_image_override_tip = 2131689557;
            fox_device_location_action = 2131689558;
            fox_device_sys_image_index = 2131689560;
            fox_device_tmp_dir = 2131689561;
        }
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] MyStyleView;
        public static final int MyStyleView_icon;
        public static final int MyStyleView_insideColor;
        public static final int MyStyleView_outsideColor;
        public static final int MyStyleView_outsideWidth;
        public static final int MyStyleView_pressInsideColor;

        public static final int[] CameraAreaView;
        public static final int CameraAreaView_corner_length = 0;
        public static final int CameraAreaView_corner_width = 1;

        public static final int[] FocusImageView;
        public static final int FocusImageView_focus_fail_id = 0;
        public static final int FocusImageView_focus_focusing_id = 1;
        public static final int FocusImageView_focus_success_id = 2;

        static {
            MyStyleView = new int[]{2130968750, 2130968776, 2130968906, 2130968907, 2130968921};
            MyStyleView_icon = 0;
            MyStyleView_insideColor = 1;
            MyStyleView_outsideColor = 2;
            MyStyleView_outsideWidth = 3;
            MyStyleView_pressInsideColor = 4;
            CameraAreaView = new int[]{2130968696, 2130968697};
            FocusImageView = new int[]{2130968731, 2130968732, 2130968733};
        }
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131165261;
        public static final int activity_vertical_margin = 2131165262;
    }

    public static final class attr {
        private attr() {}

        public static final int icon = 2130968750;
        public static final int insideColor = 2130968776;
        public static final int outsideColor = 2130968906;
        public static final int outsideWidth = 2130968907;
        public static final int pressInsideColor = 2130968921;

        public static final int corner_length = 2130968696;
        public static final int corner_width = 2130968697;

        public static final int focus_fail_id = 2130968731;
        public static final int focus_focusing_id = 2130968732;
        public static final int focus_success_id = 2130968733;
    }

    public static final class style {
        private style() {}

        public static final int Theme_CustomDialog = 2131755340;
    }

    public static final class anim {
        private anim() {}

        public static final int focusview_show = 2130771980;
    }
}
