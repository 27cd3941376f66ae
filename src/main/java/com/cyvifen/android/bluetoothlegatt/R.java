package com.cyvifen.android.bluetoothlegatt;

public final class R {
    public static final class color {
        public static final int darker_darker_gray = 0x7f010000;
        public static final int darker_gray = 0x7f010001;
        public static final int holo_blue_dark = 0x7f010002;
        public static final int holo_blue_lite = 0x7f010003;
        public static final int icon_blue = 0x7f010004;
        public static final int lighter_gray = 0x7f010005;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
        public static final int horizontal_page_margin = 0x7f020002;
        public static final int horizontal_page_small = 0x7f020003;
        public static final int margin_huge = 0x7f020004;
        public static final int margin_large = 0x7f020005;
        public static final int margin_medium = 0x7f020006;
        public static final int margin_microscopic = 0x7f020007;
        public static final int margin_small = 0x7f020008;
        public static final int margin_tiny = 0x7f020009;
        public static final int vertical_page_margin = 0x7f02000a;
        public static final int vertical_page_small = 0x7f02000b;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_n = 0x7f030001;
        public static final int roundrect = 0x7f030002;
        public static final int synh = 0x7f030003;
        public static final int tile = 0x7f030004;
    }
    public static final class id {
        public static final int ampBar = 0x7f040000;
        public static final int btn_cancel = 0x7f040001;
        public static final int btn_ok = 0x7f040002;
        public static final int butPause = 0x7f040003;
        public static final int butStop = 0x7f040004;
        public static final int butSynhronize = 0x7f040005;
        public static final int connection_state = 0x7f040006;
        public static final int data_value = 0x7f040007;
        public static final int device_address = 0x7f040008;
        public static final int device_name = 0x7f040009;
        public static final int et_http = 0x7f04000a;
        public static final int event_bar = 0x7f04000b;
        public static final int freq_label = 0x7f04000c;
        public static final int graph = 0x7f04000d;
        public static final int menu_refresh = 0x7f04000e;
        public static final int menu_scan = 0x7f04000f;
        public static final int menu_stop = 0x7f040010;
        public static final int menu_upd = 0x7f040011;
        public static final int setting = 0x7f040012;
        public static final int textBatt = 0x7f040013;
        public static final int textBattLabel = 0x7f040014;
        public static final int textFreq = 0x7f040015;
        public static final int textLA = 0x7f040016;
        public static final int textLL = 0x7f040017;
        public static final int textLOD = 0x7f040018;
        public static final int textRA = 0x7f040019;
        public static final int textRL = 0x7f04001a;
        public static final int textRec = 0x7f04001b;
        public static final int textV1 = 0x7f04001c;
        public static final int textView2 = 0x7f04001d;
        public static final int tv_event = 0x7f04001e;
        public static final int tv_http = 0x7f04001f;
        public static final int up_time = 0x7f040020;
    }
    public static final class layout {
        public static final int actionbar_indeterminate_progress = 0x7f050000;
        public static final int activity_main = 0x7f050001;
        public static final int gatt_services_characteristics = 0x7f050002;
        public static final int listitem_device = 0x7f050003;
        public static final int setting = 0x7f050004;
    }
    public static final class menu {
        public static final int control_menu = 0x7f060000;
        public static final int main = 0x7f060001;
    }
    public static final class raw {
        public static final int ldapserver1 = 0x7f070000;
        public static final int ldapserverdefault = 0x7f070001;
        public static final int message = 0x7f070002;
    }
    public static final class string {
        public static final int C = 0x7f080000;
        public static final int I = 0x7f080001;
        public static final int II = 0x7f080002;
        public static final int III = 0x7f080003;
        public static final int app_name = 0x7f080004;
        public static final int ble_not_supported = 0x7f080005;
        public static final int connected = 0x7f080006;
        public static final int dialog_cancel = 0x7f080007;
        public static final int dialog_no = 0x7f080008;
        public static final int dialog_ok = 0x7f080009;
        public static final int dialog_start = 0x7f08000a;
        public static final int dialog_stop = 0x7f08000b;
        public static final int dialog_warning = 0x7f08000c;
        public static final int dialog_yes = 0x7f08000d;
        public static final int disconnect = 0x7f08000e;
        public static final int disconnect_electrode = 0x7f08000f;
        public static final int disconnect_electrode_title = 0x7f080010;
        public static final int disconnect_title = 0x7f080011;
        public static final int disconnected = 0x7f080012;
        public static final int error_bluetooth_not_supported = 0x7f080013;
        public static final int intro_message = 0x7f080014;
        public static final int label_data = 0x7f080015;
        public static final int label_device_address = 0x7f080016;
        public static final int label_state = 0x7f080017;
        public static final int low_battary = 0x7f080018;
        public static final int low_battary_title = 0x7f080019;
        public static final int menu_connect = 0x7f08001a;
        public static final int menu_del = 0x7f08001b;
        public static final int menu_disconnect = 0x7f08001c;
        public static final int menu_scan = 0x7f08001d;
        public static final int menu_setting = 0x7f08001e;
        public static final int menu_stop = 0x7f08001f;
        public static final int menu_upd = 0x7f080020;
        public static final int no_data = 0x7f080021;
        public static final int record_start = 0x7f080022;
        public static final int record_stop = 0x7f080023;
        public static final int setting_http_label = 0x7f080024;
        public static final int synch_ckeck_server = 0x7f080025;
        public static final int synch_file_post = 0x7f080026;
        public static final int synch_session_start_post = 0x7f080027;
        public static final int synch_session_stop_post = 0x7f080028;
        public static final int synch_start = 0x7f080029;
        public static final int title_devices = 0x7f08002a;
        public static final int unknown_characteristic = 0x7f08002b;
        public static final int unknown_device = 0x7f08002c;
        public static final int unknown_service = 0x7f08002d;
    }
    public static final class style {
        public static final int AppTheme = 0x7f090000;
        public static final int Theme_Base = 0x7f090001;
        public static final int Theme_Sample = 0x7f090002;
        public static final int Widget = 0x7f090003;
        public static final int Widget_SampleMessage = 0x7f090004;
        public static final int Widget_SampleMessageSmall = 0x7f090005;
        public static final int Widget_SampleMessageTile = 0x7f090006;
    }
}
