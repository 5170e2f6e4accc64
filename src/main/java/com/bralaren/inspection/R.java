package com.bralaren.inspection;

public final class R {
    private R() { }

    public static final class id {
        private id() { }

        public static int rootLayout = 0x7f090291;
        public static int topBar = 0x7f090319;
        public static int navHomeBtn = 0x7f090210;
        public static int navBackBtn = 0x7f09020f;
        public static int navSaveBtn = 0x7f090211;
        public static int statusText = 0x7f0902e3;
        public static int connectBtn = 0x7f09010b;
        public static int autoConnectCheck = 0x7f090076;
        public static int disconnectLeaveCheck = 0x7f090139;
        public static int demoImageView = 0x7f090126;
        public static int ipcamVideoView = 0x7f0901ad;
        public static int fiberTabs = 0x7f090166;
        public static int fiber1 = 0x7f090163;
        public static int fiber2 = 0x7f090164;
        public static int fiberGroup = 0x7f090165;
        public static int end1 = 0x7f090157;
        public static int end2 = 0x7f090158;
        public static int endGroup = 0x7f090159;
        public static int controlsBar = 0x7f090114;
        public static int snapshotBtn = 0x7f0902c5;
        public static int playPauseBtn = 0x7f090259;
        public static int inspectBtn = 0x7f0901a9;
        public static int overlayBtn = 0x7f090247;
        public static int videoContainer = 0x7f090337;
        public static int videoTapTarget = 0x7f090338;
        public static int videoBottomSpacer = 0x7f090336;
        public static int jobHeader = 0x7f0901b0;
        public static int hdrProjectValue = 0x7f09018a;
        public static int hdrJobValue = 0x7f090188;
        public static int hdrLabelValue = 0x7f090189;
        public static int advisoryText = 0x7f09005c;
        public static int noticeText = 0x7f090225;
        public static int overallStatusIcon = 0x7f090246;
        public static int resultVerdict = 0x7f09027f;
        public static int additionalInfoTable = 0x7f090057;
        public static int probeStatusDot = 0x7f090261;
        public static int probeStatusText = 0x7f090262;
        public static int resultRootLayout = 0x7f09027e;
        public static int resultImage = 0x7f09027d;
        public static int resultControlsBar = 0x7f09027c;
        public static int previewImage = 0x7f09025f;
        public static int saveDialogLabel = 0x7f09029b;
        public static int saveDialogOverwrite = 0x7f09029c;
        public static int probeList = 0x7f090260;
        public static int profileSpinner = 0x7f090263;
        public static int detailBtn = 0x7f09012d;
        public static int detailLimit = 0x7f09012e;
        public static int detailOkBtn = 0x7f09012f;
        public static int limitDropdownArrow = 0x7f0901be;
        public static int limitStaticText = 0x7f0901bf;
        public static int detailOverallIcon = 0x7f090130;
        public static int zoneDetailsTable = 0x7f09035b;
        public static int rowDefBandLabel = 0x7f090294;
        public static int resDefBand = 0x7f090276;
        public static int rowDefOverLabel = 0x7f090295;
        public static int resDefOver = 0x7f090277;
        public static int rowScrBandLabel = 0x7f090296;
        public static int resScrBand = 0x7f090278;
        public static int rowScrOverLabel = 0x7f090297;
        public static int resScrOver = 0x7f090279;
        public static int rowZoneBLabel = 0x7f090298;
        public static int resZoneB = 0x7f09027a;
        public static int zoneDRow = 0x7f090359;
        public static int numDefBand = 0x7f090229;
        public static int numDefOver = 0x7f09022a;
        public static int numScrBand = 0x7f09022d;
        public static int numScrOver = 0x7f09022e;
        public static int numZoneB = 0x7f09022f;
        public static int numInfoD = 0x7f09022c;
        public static int numInfoB = 0x7f09022b;
        public static int zoneAStatusIcon = 0x7f090356;
        public static int zoneADashes = 0x7f090355;
        public static int zoneBStatusIcon = 0x7f090358;
        public static int zoneBDashes = 0x7f090357;
        public static int zoneDStatusIcon = 0x7f09035a;
    }

    public static final class layout {
        private layout() { }

        public static int fiber_activity_main = 0x7f0c0033;
        public static int fiber_activity_result = 0x7f0c0034;
        public static int fiber_dialog_inspection_detail = 0x7f0c0035;
        public static int fiber_dialog_probe_list = 0x7f0c0036;
        public static int fiber_dialog_save_result = 0x7f0c0037;
        public static int fiber_dialog_share_preview = 0x7f0c0038;
        public static int fiber_spinner_item_limit = 0x7f0c0039;
    }

    public static final class drawable {
        private drawable() { }

        public static int fiber_bg_demo_mode = 0x7f0800a9;
        public static int fiber_bg_fiber_tab = 0x7f0800aa;
        public static int fiber_ic_camera = 0x7f0800af;
        public static int fiber_ic_check_small = 0x7f0800b0;
        public static int fiber_ic_check_small_large = 0x7f0800b1;
        public static int fiber_ic_cross_small = 0x7f0800b2;
        public static int fiber_ic_dropdown_arrow = 0x7f0800b3;
        public static int fiber_ic_nav_back = 0x7f0800b4;
        public static int fiber_ic_nav_home = 0x7f0800b5;
        public static int fiber_ic_nav_save = 0x7f0800b6;
        public static int fiber_ic_play_circle = 0x7f0800b7;
        public static int fiber_ic_status_fail = 0x7f0800b8;
        public static int fiber_ic_status_info = 0x7f0800b9;
        public static int fiber_ic_status_pass = 0x7f0800ba;
        public static int fiber_ic_stop_circle = 0x7f0800bb;
        public static int fiber_ic_torch = 0x7f0800bc;
        public static int fiber_ic_zone_a_dashes = 0x7f0800bd;
        public static int fiber_ic_zone_b_dashes = 0x7f0800be;
        public static int fiber_ic_zone_d_dashes = 0x7f0800bf;
        public static int fiber_probe_status_dot = 0x7f0800c0;
        public static int fiber_bg_pill_gray = 0x7f0800ab;
        public static int fiber_bg_pill_white = 0x7f0800ac;
        public static int fiber_bg_pill_white_border = 0x7f0800ad;
        public static int fiber_bg_pill_white_bordered = 0x7f0800ae;
    }

    public static final class xml {
        private xml() { }

        public static int fiber_file_paths = 0x7f150000;
    }

    public static final class string {
        private string() { }

        public static int fiber_app_name = 0x7f120090;
        public static int fiber_view_normal = 0x7f120102;
        public static int fiber_view_circular = 0x7f120101;
        public static int fiber_inspect_detail_title = 0x7f1200ad;
        public static int fiber_inspect_info_prefix = 0x7f1200b1;
        public static int fiber_detail_zone_a = 0x7f1200a0;
        public static int fiber_detail_zone_b = 0x7f1200a1;
        public static int fiber_detail_zone_d = 0x7f1200a2;
        public static int fiber_hdr_project = 0x7f1200a5;
        public static int fiber_hdr_job = 0x7f1200a3;
        public static int fiber_hdr_label = 0x7f1200a4;
        public static int fiber_hdr_unset_value = 0x7f1200a6;
        public static int fiber_hdr_value_fmt = 0x7f1200a7;
        public static int fiber_hint_ssid = 0x7f1200aa;
        public static int fiber_hint_password = 0x7f1200a9;
        public static int fiber_hint_ip = 0x7f1200a8;
        public static int fiber_inspect_zone_a_label = 0x7f1200b8;
        public static int fiber_inspect_zone_b_label = 0x7f1200b9;
        public static int fiber_inspect_zone_d_label = 0x7f1200ba;
        public static int fiber_status_inspecting = 0x7f1200ec;
        public static int fiber_inspect_info_toast = 0x7f1200b2;
        public static int fiber_detail_additional_info = 0x7f120097;
        public static int fiber_detail_info_b_band = 0x7f12009d;
        public static int fiber_detail_info_d_band = 0x7f12009e;
        public static int fiber_detail_limit_fmt = 0x7f12009f;
        public static int fiber_detail_col_zone = 0x7f12009c;
        public static int fiber_detail_col_criteria = 0x7f120099;
        public static int fiber_detail_col_counts = 0x7f120098;
        public static int fiber_detail_col_result = 0x7f12009b;
        public static int fiber_detail_col_particles = 0x7f12009a;
        public static int fiber_notice_wifi_approval = 0x7f1200c1;
        public static int fiber_demo_image_desc = 0x7f120094;
        public static int fiber_inspect_image_desc = 0x7f1200af;
        public static int fiber_snapshot_desc = 0x7f1200e1;
        public static int fiber_snapshot_preview_title = 0x7f1200e2;
        public static int fiber_snapshot_share = 0x7f1200e3;
        public static int fiber_snapshot_share_chooser = 0x7f1200e4;
        public static int fiber_snapshot_share_failed = 0x7f1200e5;
        public static int fiber_probe_button = 0x7f1200c8;
        public static int fiber_probe_dialog_title = 0x7f1200ca;
        public static int fiber_probe_scanning = 0x7f1200cf;
        public static int fiber_probe_none_found = 0x7f1200cd;
        public static int fiber_probe_none_hint = 0x7f1200ce;
        public static int fiber_probe_select_hint = 0x7f1200d0;
        public static int fiber_probe_auto_connection = 0x7f1200c7;
        public static int fiber_probe_disconnect_on_leave = 0x7f1200cb;
        public static int fiber_probe_exit = 0x7f1200cc;
        public static int fiber_probe_auto_connecting = 0x7f1200c6;
        public static int fiber_probe_connect = 0x7f1200c9;
        public static int fiber_probe_status_connected = 0x7f1200d1;
        public static int fiber_probe_status_none = 0x7f1200d2;
        public static int fiber_status_autostarting = 0x7f1200e6;
        public static int fiber_close = 0x7f120092;
        public static int fiber_cancel = 0x7f120091;
        public static int fiber_connect = 0x7f120093;
        public static int fiber_inspect_limit_label = 0x7f1200b3;
        public static int fiber_ok = 0x7f1200c2;
        public static int fiber_inspect_pass = 0x7f1200b6;
        public static int fiber_inspect_fail = 0x7f1200ae;
        public static int fiber_inspect_info = 0x7f1200b0;
        public static int fiber_inspect_no_detail = 0x7f1200b4;
        public static int fiber_toast_no_frame = 0x7f1200fe;
        public static int fiber_toast_enter_ssid = 0x7f1200fd;
        public static int fiber_toast_snapshot_saved = 0x7f120100;
        public static int fiber_status_cam_retry = 0x7f1200ea;
        public static int fiber_status_ready = 0x7f1200f1;
        public static int fiber_status_disconnected = 0x7f1200eb;
        public static int fiber_status_cam_connecting = 0x7f1200e8;
        public static int fiber_status_cam_connecting_short = 0x7f1200e9;
        public static int fiber_status_cam_connected = 0x7f1200e7;
        public static int fiber_status_net_fail = 0x7f1200ed;
        public static int fiber_status_net_ok = 0x7f1200ee;
        public static int fiber_status_net_testing = 0x7f1200ef;
        public static int fiber_status_wifi_ok = 0x7f1200fa;
        public static int fiber_status_wifi_connecting = 0x7f1200f9;
        public static int fiber_net_test = 0x7f1200c0;
        public static int fiber_inspect_test = 0x7f1200b7;
        public static int fiber_snapshot = 0x7f1200e0;
        public static int fiber_record = 0x7f1200d3;
        public static int fiber_stop_record = 0x7f1200fc;
        public static int fiber_play = 0x7f1200c5;
        public static int fiber_stop = 0x7f1200fb;
        public static int fiber_inspect_overlay = 0x7f1200b5;
        public static int fiber_inspect_detail = 0x7f1200ab;
        public static int fiber_inspect_detail_standard = 0x7f1200ac;
        public static int fiber_menu_home = 0x7f1200bc;
        public static int fiber_menu_home_pending = 0x7f1200bd;
        public static int fiber_menu_back = 0x7f1200bb;
        public static int fiber_save = 0x7f1200d4;
        public static int fiber_menu_save = 0x7f1200be;
        public static int fiber_menu_save_no_result = 0x7f1200bf;
        public static int fiber_save_dialog_title = 0x7f1200dd;
        public static int fiber_save_dialog_label = 0x7f1200db;
        public static int fiber_save_dialog_fiber = 0x7f1200d8;
        public static int fiber_save_dialog_fiber1 = 0x7f1200d9;
        public static int fiber_save_dialog_fiber2 = 0x7f1200da;
        public static int fiber_save_dialog_end = 0x7f1200d5;
        public static int fiber_save_dialog_end1 = 0x7f1200d6;
        public static int fiber_save_dialog_end2 = 0x7f1200d7;
        public static int fiber_save_dialog_overwrite = 0x7f1200dc;
        public static int fiber_save_no_storage = 0x7f1200df;
        public static int fiber_save_json_failed = 0x7f1200de;
        public static int fiber_open_load_failed = 0x7f1200c3;
        public static int fiber_open_no_inspection_data = 0x7f1200c4;
        public static int fiber_toast_record_saved = 0x7f1200ff;
        public static int fiber_status_record_saved_size = 0x7f1200f5;
        public static int fiber_status_record_saved = 0x7f1200f4;
        public static int fiber_status_record_no_file = 0x7f1200f3;
        public static int fiber_status_record_empty = 0x7f1200f2;
        public static int fiber_status_recording_live = 0x7f1200f6;
        public static int fiber_status_recording_short = 0x7f1200f7;
        public static int fiber_status_playing = 0x7f1200f0;
        public static int fiber_status_stopped = 0x7f1200f8;
        public static int fiber_demo_status = 0x7f120096;
        public static int fiber_demo_live = 0x7f120095;
    }

    public static final class style {
        private style() { }

        public static int fiber_Theme_BralaRen = 0x7f130504;
        public static int fiber_DetailTableCell = 0x7f130501;
        public static int fiber_DetailTableHeader = 0x7f130502;
        public static int fiber_DetailTableIcon = 0x7f130503;
        public static int fiber_DetailGridCell = 0x7f1304fe;
        public static int fiber_DetailGridHeader = 0x7f1304ff;
        public static int fiber_DetailGridIcon = 0x7f130500;
    }
}
