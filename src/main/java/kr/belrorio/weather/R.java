package kr.belrorio.weather;

public final class R {
    public static final class xml {
        public static final int w_large = 0x7f080000;
        public static final int w_slim = 0x7f080001;
        public static final int w_small = 0x7f080002;
    }
    public static final class style {
        public static final int T = 0x7f070000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int w_l = 0x7f060001;
        public static final int w_s = 0x7f060002;
        public static final int w_w = 0x7f060003;
        public static final int wd_l = 0x7f060004;
        public static final int wd_s = 0x7f060005;
        public static final int wd_w = 0x7f060006;
    }
    public static final class mipmap {
        public static final int ic_fg = 0x7f050000;
        public static final int ic_launcher = 0x7f050001;
    }
    public static final class layout {
        public static final int widget_large = 0x7f040000;
        public static final int widget_slim = 0x7f040001;
        public static final int widget_small = 0x7f040002;
    }
    public static final class id {
        public static final int area = 0x7f030000;
        public static final int c0 = 0x7f030001;
        public static final int c1 = 0x7f030002;
        public static final int c2 = 0x7f030003;
        public static final int c3 = 0x7f030004;
        public static final int c4 = 0x7f030005;
        public static final int c5 = 0x7f030006;
        public static final int c6 = 0x7f030007;
        public static final int c7 = 0x7f030008;
        public static final int icon = 0x7f030009;
        public static final int rain = 0x7f03000a;
        public static final int refresh = 0x7f03000b;
        public static final int root = 0x7f03000c;
        public static final int sub = 0x7f03000d;
        public static final int temp = 0x7f03000e;
        public static final int upd = 0x7f03000f;
        public static final int wind = 0x7f030010;
    }
    public static final class drawable {
        public static final int cell = 0x7f020000;
        public static final int wbg = 0x7f020001;
    }
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int dark = 0x7f010001;
    }
}
