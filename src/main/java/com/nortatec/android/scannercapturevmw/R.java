package com.nortatec.android.scannercapturevmw;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int sendtest=0x7f020001;
        public static final int vmwhit=0x7f020003;
        public static final int vmwnohit=0x7f020004;
    }
    public static final class id {
        public static final int btnOK=0x7f090023;
        public static final int imgFinger1=0x7f090027;
        public static final int imgFinger2=0x7f09002b;
        public static final int infoLayout=0x7f090000;
        public static final int picLayout1=0x7f090025;
        public static final int picLayout2=0x7f090029;
        public static final int picLayoutSub1=0x7f090026;
        public static final int picLayoutSub2=0x7f09002a;
        public static final int picsLayout=0x7f090024;
        public static final int txtFinger1=0x7f090028;
        public static final int txtFinger2=0x7f09002c;
        public static final int txtInstructions=0x7f090022;
    }
    public static final class layout {
        public static final int activity_scanner_capture_vmw=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int finger1=0x7f050005;
        public static final int finger2=0x7f050006;
        public static final int item_desc=0x7f050003;
        public static final int ok=0x7f050004;
        public static final int startStop_state=0x7f050002;
        public static final int transaction_state=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
