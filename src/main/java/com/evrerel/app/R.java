package com.evrerel.app;

public final class R {
    private R() {}

    public static final class font {
        private font() {}
        public static int iconfont = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050000;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo = 0x7f020013;
        public static int app_logo = 0x7f020000;
        public static int pencil = 0x7f020014;
        public static int ic_home = 0x7f020004;
        public static int ic_study = 0x7f020007;
        public static int ic_tv = 0x7f020008;
        public static int ic_notify = 0x7f020005;
        public static int ic_user = 0x7f020009;
        public static int ic_search = 0x7f020006;
        public static int share_cover = 0x7f020018;
        public static int share = 0x7f020017;
        public static int qrcode = 0x7f020016;
        public static int knockout = 0x7f02000e;
        public static int knockout_mini = 0x7f02000f;
        public static int jianying = 0x7f02000a;
        public static int jianying_mini = 0x7f02000b;
        public static int xingtu = 0x7f02001b;
        public static int xingtu_mini = 0x7f02001c;
        public static int xxsy = 0x7f02001d;
        public static int photo_mini = 0x7f020015;
        public static int flowphoto = 0x7f020003;
        public static int jimeng = 0x7f02000c;
        public static int jimeng_mini = 0x7f02000d;
        public static int snapseed = 0x7f020019;
        public static int snapseed_mini = 0x7f02001a;
        public static int lightroom = 0x7f020011;
        public static int lightroom_mini = 0x7f020012;
        public static int lesson_photo_mini = 0x7f020010;
        public static int deepseek = 0x7f020001;
        public static int doubao = 0x7f020002;
    }

    public static final class color {
        private color() {}
        public static int brand_bg = 0x7f010000;
    }
}
