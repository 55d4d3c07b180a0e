package fox.app.zyjkly;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static final int Fox_Loading = 2131755173;
        public static final int Fox_Loading_Anim = 2131755174;
        public static final int SpinKitView = 2131755208;
        public static final int SpinKitView_ChasingDots = 2131755209;
        public static final int SpinKitView_Circle = 2131755210;
        public static final int SpinKitView_CubeGrid = 2131755211;
        public static final int SpinKitView_DoubleBounce = 2131755212;
        public static final int SpinKitView_FadingCircle = 2131755213;
        public static final int SpinKitView_FoldingCube = 2131755214;
        public static final int SpinKitView_Large = 2131755215;
        public static final int SpinKitView_Large_ChasingDots = 2131755216;
        public static final int SpinKitView_Large_Circle = 2131755217;
        public static final int SpinKitView_Large_CubeGrid = 2131755218;
        public static final int SpinKitView_Large_DoubleBounce = 2131755219;
        public static final int SpinKitView_Large_FadingCircle = 2131755220;
        public static final int SpinKitView_Large_FoldingCube = 2131755221;
        public static final int SpinKitView_Large_MultiplePulse = 2131755222;
        public static final int SpinKitView_Large_MultiplePulseRing = 2131755223;
        public static final int SpinKitView_Large_Pulse = 2131755224;
        public static final int SpinKitView_Large_PulseRing = 2131755225;
        public static final int SpinKitView_Large_RotatingCircle = 2131755226;
        public static final int SpinKitView_Large_RotatingPlane = 2131755227;
        public static final int SpinKitView_Large_ThreeBounce = 2131755228;
        public static final int SpinKitView_Large_WanderingCubes = 2131755229;
        public static final int SpinKitView_Large_Wave = 2131755230;
        public static final int SpinKitView_MultiplePulse = 2131755231;
        public static final int SpinKitView_MultiplePulseRing = 2131755232;
        public static final int SpinKitView_Pulse = 2131755233;
        public static final int SpinKitView_PulseRing = 2131755234;
        public static final int SpinKitView_RotatingCircle = 2131755235;
        public static final int SpinKitView_RotatingPlane = 2131755236;
        public static final int SpinKitView_Small = 2131755237;
        public static final int SpinKitView_Small_ChasingDots = 2131755238;
        public static final int SpinKitView_Small_Circle = 2131755239;
        public static final int SpinKitView_Small_CubeGrid = 2131755240;
        public static final int SpinKitView_Small_DoubleBounce = 2131755241;
        public static final int SpinKitView_Small_FadingCircle = 2131755242;
        public static final int SpinKitView_Small_FoldingCube = 2131755243;
        public static final int SpinKitView_Small_MultiplePulse = 2131755244;
        public static final int SpinKitView_Small_MultiplePulseRing = 2131755245;
        public static final int SpinKitView_Small_Pulse = 2131755246;
        public static final int SpinKitView_Small_PulseRing = 2131755247;
        public static final int SpinKitView_Small_RotatingCircle = 2131755248;
        public static final int SpinKitView_Small_RotatingPlane = 2131755249;
        public static final int SpinKitView_Small_ThreeBounce = 2131755250;
        public static final int SpinKitView_Small_WanderingCubes = 2131755251;
        public static final int SpinKitView_Small_Wave = 2131755252;
        public static final int SpinKitView_ThreeBounce = 2131755253;
        public static final int SpinKitView_WanderingCubes = 2131755254;
        public static final int SpinKitView_Wave = 2131755255;

    }

    public static final class color {
        private color() {}
        public static final int fox_ninetales_bar_bg_color = 2131099810;
        public static final int fox_ninetales_porcess_color = 2131099811;
        public static final int fox_ninetales_title_txt_color = 2131099812;

    }

    public static final class anim {
        private anim() {}
        public static final int fox_loading_exit = 2130771981;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 2131689508;

        public static final int fox_core_cdn = 2131689536;
        public static final int fox_core_configuration_custom_file = 2131689537;
        public static final int fox_core_configuration_file = 2131689538;
        public static final int fox_core_custom_device_mapping = 2131689539;
        public static final int fox_core_default_origin = 2131689540;

        public static final int fox_core_deviceType_mapping = 2131689541;
        public static final int fox_core_device_mapping = 2131689542;
        public static final int fox_core_mimeType_file = 2131689543;

        public static final int fox_core_security_scopes = 2131689544;
        public static final int fox_core_version_apk_updateTasks = 2131689545;
        public static final int fox_core_version_cnd_local = 2131689546;
        public static final int fox_core_version_cnd_remote = 2131689547;
        public static final int fox_core_version_h5_local = 2131689548;
        public static final int fox_core_version_h5_remote = 2131689549;
        public static final int fox_core_version_mark_file = 2131689550;
        public static final int fox_core_version_updateTasks = 2131689551;

        public static final int fox_ninetales_encoding = 2131689562;
        public static final int fox_ninetales_main_app_name = 2131689563;
        public static final int fox_ninetales_metadata_dir = 2131689564;
    }

    public static final class integer {
        private integer() {}
        public static final int fox_core_loading_style = 2131361798;
        public static final int fox_ninetales_full_duration = 2131361799;
        public static final int fox_ninetales_haft_duration = 2131361800;
        public static final int fox_ninetales_porcess_height = 2131361801;
        public static final int fox_ninetales_toolbar_height = 2131361802;
        public static final int fox_ninetales_toolbar_text_size = 2131361803;
    }

    public static final class raw {
        private raw() {}
        public static final int devicetype_mapping = 2131623937;
        public static final int mimetype_mapping = 2131623939;
    }

    public static final class id {
        private id() {}
        public static final int ChasingDots = 2131296258;
        public static final int Circle = 2131296259;
        public static final int CubeGrid = 2131296260;
        public static final int DoubleBounce = 2131296261;
        public static final int FadingCircle = 2131296263;
        public static final int FoldingCube = 2131296264;
        public static final int MultiplePulse = 2131296266;
        public static final int MultiplePulseRing = 2131296267;
        public static final int Pulse = 2131296268;
        public static final int PulseRing = 2131296269;
        public static final int RotatingCircle = 2131296270;
        public static final int RotatingPlane = 2131296271;
        public static final int ThreeBounce = 2131296274;
        public static final int WanderingCubes = 2131296275;
        public static final int Wave = 2131296276;
        public static final int spin_kit = 2131296678;
    }

    public static final class drawable {
        private drawable() {}
        public static final int fox_ninetales_back = 2131230859;
    }

    public static final class layout {
        private layout() {}
        public static final int fox_loading_dialog = 2131427407;
    }

    public static final class styleable {
        private styleable() {}
        public static final int[] SpinKitView = {2130968577, 2130968578};
        public static final int SpinKitView_SpinKit_Color = 0;
        public static final int SpinKitView_SpinKit_Style = 1;
    }

    public static final class attr {
        private attr() {}
        public static final int SpinKitViewStyle = 2130968576;
        public static final int SpinKit_Color = 2130968577;
        public static final int SpinKit_Style = 2130968578;
    }

    public static final class animator {
        private animator() {}
        public static final int fox_ninetales_fate_enter = 2130837506;
        public static final int fox_ninetales_fate_exit = 2130837507;
        public static final int fox_ninetales_hold = 2130837508;
        public static final int fox_ninetales_slide_left_enter = 2130837509;
        public static final int fox_ninetales_slide_left_exit = 2130837510;
        public static final int fox_ninetales_slide_right_enter = 2130837511;
        public static final int fox_ninetales_slide_right_exit = 2130837512;
    }

}
