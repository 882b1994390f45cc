/*
 * Plays sounds and vibrations through three separate mechanisms. Short-lived MediaPlayers are kept
 * in a shared static list that stopAll stops and releases. A single static MediaPlayer is reused
 * for one file at a time, and each new request interrupts it. A per-instance SoundPool plays
 * preloaded resources, so loadSound must run before playSound, which takes the id it returns. The
 * vibration helpers fetch the system Vibrator from an Activity.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;

public class AudioHelper {
    /**
     * Shared by playSoundFileWithCallbacks, stopCurrent and isPlaying. It is created lazily and
     * reset for reuse rather than released, so only one file plays through it at a time.
     */
    private static MediaPlayer currentPlayer = null;
    /**
     * Holds the players started by playResource, playFile and loopFile. Only stopAll empties it,
     * so entries stay listed even after their completion listener has released them.
     */
    private static final ArrayList<MediaPlayer> activePlayers = new ArrayList<>();
    private final SoundPool soundPool;
    private final Context context;

    public AudioHelper(Context context, int nStreamCount) {
        this.context = context;
        // API 21 and later use the builder with attributes mapped to the music stream. Older
        // versions use the constructor on the system stream and pass 5 as the quality argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0的系统有所不同

            SoundPool.Builder spb = new SoundPool.Builder();
            spb.setMaxStreams(nStreamCount);
            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
            audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            AudioAttributes audioAttributes = audioAttributesBuilder.build();
            spb.setAudioAttributes(audioAttributes);

            this.soundPool = spb.build();
        } else {
            this.soundPool = new SoundPool(nStreamCount, AudioManager.STREAM_SYSTEM, 5);
        } // end if
    }

    public static void cancelVibration(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    /**
     * Checks only the music stream: a volume of 0 shows a toast. Nothing happens if the audio
     * service is unavailable.
     */
    public static void warnIfSilent(Context context) {
        AudioManager m = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (m != null) {
            int v = m.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (v == 0) {
                DialogHelper.showToastTextWithLength("\uD83D\uDD07静音状态，请提高音量", 2, 1);
            }
        }
    }

    /**
     * Reports only the shared currentPlayer; players held in activePlayers are not considered.
     */
    public static boolean isPlaying() {
        return currentPlayer != null && currentPlayer.isPlaying();
    }

    public static void playResource(Context ctxt, int resourceId, float volume) {
        // MediaPlayer.create returns an already prepared player, so start can follow directly. If
        // it returns null, the resulting exception is caught below and nothing plays.
        MediaPlayer player = MediaPlayer.create(ctxt, resourceId);
        try {
            player.setLooping(false);
            player.setVolume(volume, volume);
            // Releases the player as soon as playback ends, so it cannot be restarted from
            // activePlayers.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
            activePlayers.add(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playFile(String f, float volume) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(f);
            player.setLooping(false);
            // prepare blocks until the file is ready. A failure in setDataSource or prepare skips
            // both start and the list add.
            player.prepare();
            player.setVolume(volume, volume);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
            activePlayers.add(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playSoundFile(String file, float volume, MediaPlayer.OnCompletionListener onCompletionListener) {
        playSoundFileWithCallbacks(file, volume, onCompletionListener, null);
    }

    /**
     * @param file         声音文件绝对路径
     * @param volume       当前音量
     * @param cmpListener  完成
     * @param prepListener 准备
     */
    public static void playSoundFileWithCallbacks(String file, float volume, MediaPlayer.OnCompletionListener cmpListener, MediaPlayer.OnPreparedListener prepListener) {
        // The first call creates the shared player. Later calls stop it if it is still playing, so
        // the new file replaces the old sound.
        if (currentPlayer == null) {
            currentPlayer = new MediaPlayer();
        }
        else {
            if (currentPlayer.isPlaying()) {
                try {
                    currentPlayer.stop();
                    currentPlayer.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } // end if
        } // end if
        try {
            currentPlayer.setOnCompletionListener(cmpListener);
            currentPlayer.setOnPreparedListener(prepListener);
            // reset returns the player to the idle state from any earlier state, which makes
            // setDataSource legal after a completed or failed run.
            currentPlayer.reset();

            currentPlayer.setDataSource(file);
            currentPlayer.prepare();
            currentPlayer.setVolume(volume, volume);
            currentPlayer.start();
        } catch (Exception e) {
            if (com.daltavex.bitcore.AppConfig.debugMode) {
                e.printStackTrace();
            }
            else {
                String errorMessage = "mediaPlayer playSoundFile() error";
                Log.e("TipHelper", errorMessage);
            }
            // On failure the completion listener still fires, so callers waiting for the sound to
            // end can carry on; for example, a missing path ends up here at once.
            if (cmpListener != null) {
                cmpListener.onCompletion(currentPlayer);
            }
        } // end try
    }

    public static void loopFile(String f, float volume) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(f);
            // A looping player never completes, so no release listener is set; it stops only
            // through stopAll.
            player.setLooping(true);
            player.prepare();
            player.setVolume(volume, volume);
            player.start();
            activePlayers.add(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases each tracked player, then empties the list so that later calls start
     * fresh.
     */
    public static void stopAll() {
        for (MediaPlayer player : activePlayers) {
            // A player released on completion throws here; the others are still stopped.
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
            }
        }
        activePlayers.clear();
    }

    /**
     * Stops and resets the shared player but keeps it for reuse. Does nothing if no file has been
     * played yet.
     */
    public static void stopCurrent() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // end if
    }

    /**
     * @param time     震动的时间，单位是ms
     */
    public static Vibrator vibrate(Activity activity, long time) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);// 参数震动的时间，单位是ms
        return vibrator;
    }


    /**
     * @param pattern  数组中的每个元素依次代表停止和震动的时间(单位是ms)
     * @param repeat   为true时从数组下标为1的地方开始循环，否则只执行一次数组中的震动方式
     */
    public static Vibrator vibratePattern(Activity activity, long[] pattern, boolean repeat) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of 1 loops from the second element, while -1 plays the pattern once. For
        // example, {0, 200, 100} with repeat true waits 0 ms once, then loops 200 ms on and 100 ms
        // off.
        vibrator.vibrate(pattern, repeat ? 1 : -1);
        return vibrator;
    }

    public int loadSound(int resId) {
        // Loads with priority 1. Loading is asynchronous, so a playSound call made immediately
        // afterwards may give no sound.
        return soundPool.load(context, resId, 1);
    }

    public int playSound(int soundId, float volume, int loop) {
        // A loop value of 0 plays once, -1 loops forever and n adds n repeats; rate 1 is normal
        // speed. The returned stream id is what stopSound needs.
        return soundPool.play(soundId, volume, volume, 0, loop, 1);
    }

    public void stopSound(int streamId) {
        soundPool.stop(streamId);
    }

}
