// Stand-in for libmediastream's IjkVideoView (com.quanonor.libmediastream.player.media): hands playback on to the
// framework's VideoView (android.media.MediaPlayer) and reports its events through the ijkplayer listener types.
package com.quanonor.libmediastream.player.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends VideoView {
    /**
     * Every listener gets this one empty object, not the MediaPlayer that raised the event, unlike
     * ijkplayer, which passes its player.
     */
    private final IMediaPlayer player = new IMediaPlayer() {
    };

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener l) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                l.onPrepared(player);
            }
        });
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener l) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                l.onCompletion(player);
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener l) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return l.onError(player, what, extra);
            }
        });
    }

    public void setOnInfoListener(final IMediaPlayer.OnInfoListener l) {
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return l.onInfo(player, what, extra);
            }
        });
    }

    /** The framework view keeps the video's own aspect ratio; there is no other mode to switch to. */
    public void toggleAspectRatio() {
    }

    public void release(boolean clearTargetState) {
        stopPlayback();
    }

    /** The stand-in has no background playback. */
    public void stopBackgroundPlay() {
    }
}
