/*
 * Plays short app sounds from one SoundPool, once or repeated on a timer. loadSounds must run
 * first: it creates the pool, loads the samples and starts a handler thread. playSoundLoop posts a
 * message whose what is a new loop id; the handler replays the sound and reposts it every duration
 * ms until removeLoop removes messages with that what.
 */
package com.android.shuguotalk.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;

import java.util.HashMap;
import java.util.Map;

public class SoundPoolPlayer {

    /**
     * Sample ids, numbered 1 upward in load order.
     */
    private Map<SOUND, Integer> soundIds = new HashMap<SOUND, Integer>();
    private SoundPool soundPool;
    private boolean loaded;
    private static SoundPoolPlayer instance;
    private static int soundIdCounter = 0;
    private HandlerThread handlerThread;
    private Handler handler;

    public SoundPoolPlayer() {
        loaded = false;
        handlerThread = null;
        handler = null;
    }

    public static SoundPoolPlayer getInstance() {
        if (instance == null)
            instance = new SoundPoolPlayer();
        return instance;
    }

    /**
     * Returns the pool's stream id, or -1 when the call throws, as it does before loadSounds has
     * created the pool.
     */
    public int playSound(SOUND sound, int loop) {
        int result;
        try {
            result = soundPool.play(soundIds.get(sound), 1, 1, 1, loop, 1);
        } catch (Exception e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The cancel runs on the handler thread, so it cannot interleave with a replay reposting the
     * same loop; negative ids, such as playSoundLoop's failure result, are ignored.
     */
    public void removeLoop(int soundId) {
        if (soundId >= 0)
            handler.sendMessage(handler.obtainMessage(-1, soundId));
    }

    public int playSoundLoop(SOUND sound, int duration) {
        try {
            // Ids run 1 to Integer.MAX_VALUE and then wrap to 1, staying positive and apart from
            // the negative cancel code; the first call returns 1.
            if (soundIdCounter >= Integer.MAX_VALUE) {
                soundIdCounter = 0;
            }
            soundIdCounter++;
            soundPool.play(soundIds.get(sound), 1, 1, 1, 0, 1);
            int loop = soundIdCounter;
            // what is the loop id, arg1 the sample id, arg2 the period in ms; this message is
            // handled without delay, so the handler plays the sound again at once.
            handler.sendMessage(handler.obtainMessage(loop, soundIds.get(sound), duration));
            MLog.i("SoundPoolPlayer", "playSoundLoop sound = " + sound + " sound id = " + soundIdCounter + "   duration  = " + duration);
            return loop;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void loadSounds() {
        if (!loaded) {
            Context context = TalkApplication.getContext();
            soundIds.clear();
            float volume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The stream limit is the music stream's maximum volume, truncated to int.
            soundPool = new SoundPool((int) volume, AudioManager.STREAM_MUSIC, 0);
            // The stored id is map size plus one, not load's return value, so each put must stay
            // paired with its load in the same order.
            soundIds.put(SOUND.outgoing, soundIds.size() + 1);
            soundPool.load(context, R.raw.outgoing, 1);
            // This entry loads R.raw.incoming, so incoming plays its own sound.
            soundIds.put(SOUND.incoming, soundIds.size() + 1);
            soundPool.load(context, R.raw.incoming, 1);
            soundIds.put(SOUND.pttup, soundIds.size() + 1);
            soundPool.load(context, R.raw.pttup, 1);
            soundIds.put(SOUND.talk_deny, soundIds.size() + 1);
            soundPool.load(context, R.raw.talk_deny, 1);
            soundIds.put(SOUND.pence_alert_sound, soundIds.size() + 1);
            soundPool.load(context, R.raw.pence_alert_sound, 1);
            soundIds.put(SOUND.video_live, soundIds.size() + 1);
            soundPool.load(context, R.raw.video_live, 1);
            soundIds.put(SOUND.video_offline, soundIds.size() + 1);
            soundPool.load(context, R.raw.video_offline, 1);
            soundIds.put(SOUND.video_reconnect, soundIds.size() + 1);
            soundPool.load(context, R.raw.video_reconnect, 1);
            handlerThread = new HandlerThread("SoundPoolPlayer");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {

                @Override
                public void handleMessage(Message message) {
                    // A negative what cancels the loop whose id is in obj; otherwise play again and reschedule
                    if (message.what < 0) {
                        MLog.i("SoundPoolPlayer", "handleMessage remove = " + (Integer) message.obj);
                        // removeMessages matches on what, so obj must hold the loop id.
                        handler.removeMessages((Integer) message.obj);
                    } else {
                        soundPool.play(message.arg1, 1, 1, 1, 0, 1);
                        // The repost keeps what, sample and period, so the loop repeats until its
                        // what is removed.
                        handler.sendMessageDelayed(handler.obtainMessage(message.what, message.arg1, message.arg2), message.arg2);
                    }
                }
            };
            // Set last; a second call returns early without a new pool or thread.
            loaded = true;
        }
    }

    public void release() {

    }

    /**
     * Takes a stream id from playSound; playSoundLoop ids are stopped with removeLoop.
     */
    public void stopSound(int loop) {
        if (soundPool != null) {
            try {
            	soundPool.stop(loop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static enum SOUND {
        //@formatter:off
        outgoing(R.raw.outgoing),
        incoming(R.raw.incoming),
        pttup(R.raw.pttup),
        talk_deny(R.raw.talk_deny),
        pence_alert_sound(R.raw.pence_alert_sound),
        video_live(R.raw.video_live),
        video_offline(R.raw.video_offline),
        video_reconnect(R.raw.video_reconnect),
        ;
        //@formatter:on

        int value;

        SOUND(final int value) {
            this.value = value;
        }
    }

}
