package quanonor.poctalkstack;

public final class R {
    public static final class color {
        public static final int colorAccent=0x7f0e003f;
        public static final int colorPrimary=0x7f0e0040;
        public static final int colorPrimaryDark=0x7f0e0041;
    }
    public static final class string {
        public static final int app_name=0x7f09001c;
    }
}
