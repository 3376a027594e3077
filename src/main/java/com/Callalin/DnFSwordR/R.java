package com.Callalin.DnFSwordR;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int bg_loading = 2130837504;
        public static final int icon = 2130837505;
        public static final int loading = 2130837506;
    }

    public static final class id {
        public static final int Edit = 2131099650;
        public static final int ImageView01 = 2131099655;
        public static final int MainFrameLayout = 2131099648;
        public static final int ProgressBar01 = 2131099656;
        public static final int ProgressBar02 = 2131099653;
        public static final int bgloading = 2131099651;
        public static final int layout01 = 2131099654;
        public static final int loadingString = 2131099652;
        public static final int webview = 2131099649;
    }

    public static final class layout {
        public static final int admob = 2130903040;
        public static final int customwebview = 2130903041;
        public static final int keyboard = 2130903042;
        public static final int loadingbar = 2130903043;
        public static final int main = 2130903044;
    }

    public static final class raw {
        public static final int assets = 2130968576;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }
}
