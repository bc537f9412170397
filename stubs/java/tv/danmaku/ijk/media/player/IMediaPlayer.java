// Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player): the player type and listener interfaces.
package tv.danmaku.ijk.media.player;

/**
 * Holds only listener callbacks and buffering codes, unlike ijkplayer's full player interface.
 */
public interface IMediaPlayer {
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer player);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer player, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer player, int what, int extra);
    }
}
