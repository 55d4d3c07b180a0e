package fox.device.camera;

public final class R {
    private R() {}

    public static final class attr{
        private attr(){
        }
        public final static int focus_success_id = 2130968733;
        public final static int focus_focusing_id = 2130968732;
        public final static int focus_fail_id = 2130968731;
        public final static int corner_width = 2130968697;
        public final static int corner_length = 2130968696;
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] CameraAreaView = {
                R.attr.corner_length, R.attr.corner_width
        };
        public static final int CameraAreaView_corner_length = 0;
        public static final int CameraAreaView_corner_width = 1;

        public static final int[] FocusImageView = {
                R.attr.focus_fail_id, R.attr.focus_focusing_id,
                R.attr.focus_success_id
        };
        public static final int FocusImageView_focus_fail_id = 0;
        public static final int FocusImageView_focus_focusing_id = 1;
        public static final int FocusImageView_focus_success_id = 2;

    }

    public static final class id {
        private id() {}
        public static final int iv_focus = 2131296534;
        public static final int seek_zoom = 2131296663;
        public static final int camera_preview = 2131296339;

    }

    public static final class drawable {
        private drawable() {}
        public final static int focus_focus_failed = 2131230855;
        public final static int focus_focusing = 2131230857;
        public final static int focus_focused = 2131230856;
    }

    public static final class anim{
        private anim() {}
        public static final int focusview_show = 2130771980;
    }

    public static final class layout{
        private layout() {}
        public static final int fox_camera_container = 2131427406;
    }
}
