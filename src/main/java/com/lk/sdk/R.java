package com.lk.sdk;

public final class R {
    public static final class string {

        public static final int app_name=0x7f08001d;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f090004;
        public static final int AppTheme = 0x7f090005;

        public static final int crash_style_transparent = 0x7f090006;
    }
}
