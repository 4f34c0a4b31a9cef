package com.example.msharpclientlibrary;

public final class R {
    private R() {}

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131886133;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131951625;
        public static final int AppTheme = 2131951626;

        private style() {}
    }
}
