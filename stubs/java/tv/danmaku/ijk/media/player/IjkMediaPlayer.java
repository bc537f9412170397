// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player): only the static native-library and
// log/profiling calls callers make; there is no native library, so they do nothing.
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {
    public static final int IJK_LOG_DEBUG = 3;

    /**
     * Does nothing here, whereas ijkplayer's loads its native libraries once.
     */
    public static void loadLibrariesOnce() {
    }

    public static void native_setLogLevel(int level) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}
