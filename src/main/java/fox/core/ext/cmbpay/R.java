package fox.core.ext.cmbpay;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static final int fox_ninetales_fate_enter = 0x7f020002;

    public static final int fox_ninetales_fate_exit = 0x7f020003;

    public static final int fox_ninetales_hold = 0x7f020004;

    public static final int fox_ninetales_slide_left_enter = 0x7f020005;

    public static final int fox_ninetales_slide_left_exit = 0x7f020006;

    public static final int fox_ninetales_slide_right_enter = 0x7f020007;

    public static final int fox_ninetales_slide_right_exit = 0x7f020008;
  }

  public static final class anim {
    private anim() {}

    public static final int fox_loading_exit = 0x7f01000d;
  }

  public static final class attr {
    private attr() {}

    public static final int SpinKitViewStyle = 0x7f040000;

    public static final int SpinKit_Color = 0x7f040001;

    public static final int SpinKit_Style = 0x7f040002;
  }

  public static final class color {
    private color() {}

    public static final int cmb_black = 0x7f060053;

    public static final int cmb_white = 0x7f060054;

    public static final int fox_ninetales_bar_bg_color = 0x7f0600a2;

    public static final int fox_ninetales_porcess_color = 0x7f0600a3;

    public static final int fox_ninetales_title_txt_color = 0x7f0600a4;
  }

  public static final class drawable {
    private drawable() {}

    public static final int back = 0x7f08005b;

    public static final int cmb_progressbar = 0x7f080075;

    public static final int fox_ninetales_back = 0x7f08008b;
  }

  public static final class id {
    private id() {}

    public static final int ChasingDots = 0x7f090002;

    public static final int Circle = 0x7f090003;

    public static final int CubeGrid = 0x7f090004;

    public static final int DoubleBounce = 0x7f090005;

    public static final int FadingCircle = 0x7f090007;

    public static final int FoldingCube = 0x7f090008;

    public static final int MultiplePulse = 0x7f09000a;

    public static final int MultiplePulseRing = 0x7f09000b;

    public static final int Pulse = 0x7f09000c;

    public static final int PulseRing = 0x7f09000d;

    public static final int RotatingCircle = 0x7f09000e;

    public static final int RotatingPlane = 0x7f09000f;

    public static final int ThreeBounce = 0x7f090012;

    public static final int WanderingCubes = 0x7f090013;

    public static final int Wave = 0x7f090014;

    public static final int back = 0x7f090039;

    public static final int cmb_progressBar = 0x7f090074;

    public static final int spin_kit = 0x7f0901a6;

    public static final int title = 0x7f0901c1;

    public static final int titleBar = 0x7f0901c2;

    public static final int webview1 = 0x7f090201;
  }

  public static final class integer {
    private integer() {}

    public static final int fox_core_loading_style = 0x7f0a0006;

    public static final int fox_ninetales_full_duration = 0x7f0a0007;

    public static final int fox_ninetales_haft_duration = 0x7f0a0008;

    public static final int fox_ninetales_porcess_height = 0x7f0a0009;

    public static final int fox_ninetales_toolbar_height = 0x7f0a000a;

    public static final int fox_ninetales_toolbar_text_size = 0x7f0a000b;
  }

  public static final class layout {
    private layout() {}

    public static final int cmbtitlebar = 0x7f0b0038;

    public static final int cmbwebview = 0x7f0b0039;

    public static final int fox_loading_dialog = 0x7f0b004f;
  }

  public static final class raw {
    private raw() {}

    public static final int devicetype_mapping = 0x7f0e0001;

    public static final int errorpage = 0x7f0e0002;

    public static final int mimetype_mapping = 0x7f0e0003;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0f0024;

    public static final int fox_core_cdn = 0x7f0f0040;

    public static final int fox_core_configuration_custom_file = 0x7f0f0041;

    public static final int fox_core_configuration_file = 0x7f0f0042;

    public static final int fox_core_custom_device_mapping = 0x7f0f0043;

    public static final int fox_core_default_origin = 0x7f0f0044;

    public static final int fox_core_deviceType_mapping = 0x7f0f0045;

    public static final int fox_core_device_mapping = 0x7f0f0046;

    public static final int fox_core_mimeType_file = 0x7f0f0047;

    public static final int fox_core_security_scopes = 0x7f0f0048;

    public static final int fox_core_version_apk_updateTasks = 0x7f0f0049;

    public static final int fox_core_version_cnd_local = 0x7f0f004a;

    public static final int fox_core_version_cnd_remote = 0x7f0f004b;

    public static final int fox_core_version_h5_local = 0x7f0f004c;

    public static final int fox_core_version_h5_remote = 0x7f0f004d;

    public static final int fox_core_version_mark_file = 0x7f0f004e;

    public static final int fox_core_version_updateTasks = 0x7f0f004f;

    public static final int fox_ninetales_encoding = 0x7f0f005a;

    public static final int fox_ninetales_main_app_name = 0x7f0f005b;

    public static final int fox_ninetales_metadata_dir = 0x7f0f005c;
  }

  public static final class style {
    private style() {}

    public static final int Fox_Loading = 0x7f1000a5;

    public static final int Fox_Loading_Anim = 0x7f1000a6;

    public static final int SpinKitView = 0x7f1000c8;

    public static final int SpinKitView_ChasingDots = 0x7f1000c9;

    public static final int SpinKitView_Circle = 0x7f1000ca;

    public static final int SpinKitView_CubeGrid = 0x7f1000cb;

    public static final int SpinKitView_DoubleBounce = 0x7f1000cc;

    public static final int SpinKitView_FadingCircle = 0x7f1000cd;

    public static final int SpinKitView_FoldingCube = 0x7f1000ce;

    public static final int SpinKitView_Large = 0x7f1000cf;

    public static final int SpinKitView_Large_ChasingDots = 0x7f1000d0;

    public static final int SpinKitView_Large_Circle = 0x7f1000d1;

    public static final int SpinKitView_Large_CubeGrid = 0x7f1000d2;

    public static final int SpinKitView_Large_DoubleBounce = 0x7f1000d3;

    public static final int SpinKitView_Large_FadingCircle = 0x7f1000d4;

    public static final int SpinKitView_Large_FoldingCube = 0x7f1000d5;

    public static final int SpinKitView_Large_MultiplePulse = 0x7f1000d6;

    public static final int SpinKitView_Large_MultiplePulseRing = 0x7f1000d7;

    public static final int SpinKitView_Large_Pulse = 0x7f1000d8;

    public static final int SpinKitView_Large_PulseRing = 0x7f1000d9;

    public static final int SpinKitView_Large_RotatingCircle = 0x7f1000da;

    public static final int SpinKitView_Large_RotatingPlane = 0x7f1000db;

    public static final int SpinKitView_Large_ThreeBounce = 0x7f1000dc;

    public static final int SpinKitView_Large_WanderingCubes = 0x7f1000dd;

    public static final int SpinKitView_Large_Wave = 0x7f1000de;

    public static final int SpinKitView_MultiplePulse = 0x7f1000df;

    public static final int SpinKitView_MultiplePulseRing = 0x7f1000e0;

    public static final int SpinKitView_Pulse = 0x7f1000e1;

    public static final int SpinKitView_PulseRing = 0x7f1000e2;

    public static final int SpinKitView_RotatingCircle = 0x7f1000e3;

    public static final int SpinKitView_RotatingPlane = 0x7f1000e4;

    public static final int SpinKitView_Small = 0x7f1000e5;

    public static final int SpinKitView_Small_ChasingDots = 0x7f1000e6;

    public static final int SpinKitView_Small_Circle = 0x7f1000e7;

    public static final int SpinKitView_Small_CubeGrid = 0x7f1000e8;

    public static final int SpinKitView_Small_DoubleBounce = 0x7f1000e9;

    public static final int SpinKitView_Small_FadingCircle = 0x7f1000ea;

    public static final int SpinKitView_Small_FoldingCube = 0x7f1000eb;

    public static final int SpinKitView_Small_MultiplePulse = 0x7f1000ec;

    public static final int SpinKitView_Small_MultiplePulseRing = 0x7f1000ed;

    public static final int SpinKitView_Small_Pulse = 0x7f1000ee;

    public static final int SpinKitView_Small_PulseRing = 0x7f1000ef;

    public static final int SpinKitView_Small_RotatingCircle = 0x7f1000f0;

    public static final int SpinKitView_Small_RotatingPlane = 0x7f1000f1;

    public static final int SpinKitView_Small_ThreeBounce = 0x7f1000f2;

    public static final int SpinKitView_Small_WanderingCubes = 0x7f1000f3;

    public static final int SpinKitView_Small_Wave = 0x7f1000f4;

    public static final int SpinKitView_ThreeBounce = 0x7f1000f5;

    public static final int SpinKitView_WanderingCubes = 0x7f1000f6;

    public static final int SpinKitView_Wave = 0x7f1000f7;
  }

  public static final class styleable {
    private styleable() {}

    public static final int SpinKitView_SpinKit_Color = 0;

    public static final int SpinKitView_SpinKit_Style = 1;

    public static final int[] SpinKitView = { 0x7f040001, 0x7f040002 };
  }
}
