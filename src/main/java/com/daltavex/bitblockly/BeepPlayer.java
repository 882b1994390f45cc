/*
 * Plays short built-in sound effects by mapping fixed names such as "beep0" or "piano3" to raw
 * resources. It hands them to AudioHelper with the app context from the CameraController. play
 * never returns a handle and isPlaying always reports false.
 */
package com.daltavex.bitblockly;

import android.util.Log;

import app.control.button.CameraController;
import app.util.AppUtils;
import app.util.AudioHelper;

import com.daltavex.bitmaker.R;

import java.util.HashMap;
import java.util.Map;

public class BeepPlayer implements SoundPlayer {
    private static final String TAG = "a";

    private final CameraController soundEngine;
    private final Map<String, Integer> soundIds;

    public BeepPlayer(CameraController soundEngine) {
        this.soundEngine = soundEngine;
        this.soundIds = new HashMap<>();
        soundIds.put("beep0", R.raw.beep);
        soundIds.put("beep1", R.raw.beep1);
        soundIds.put("beep2", R.raw.beep2);
        soundIds.put("beep3", R.raw.beep3);
        soundIds.put("beep4", R.raw.shoot);
        soundIds.put("piano1", R.raw.piano1);
        soundIds.put("piano2", R.raw.piano2);
        soundIds.put("piano3", R.raw.piano3);
        soundIds.put("piano4", R.raw.piano4);
        soundIds.put("piano5", R.raw.piano5);
        soundIds.put("piano6", R.raw.piano6);
        soundIds.put("piano7", R.raw.piano7);
        soundIds.put("piano8", R.raw.piano8);
    }

    @Override
    public synchronized Object play(String name, int volume, int param3, int loop) {
        // Null or empty names return before logging or playback.
        if (name == null || name.length() == 0)
            return null;

        if (AppUtils.debuggable) Log.i(TAG, "Playing '" + name + "'");

        // Volume is clamped to 0..100 and then scaled to 0..1, so 150 plays at 1.0f and 40 at
        // 0.4f.
        if (volume < 0)
            volume = 0;
        else if (volume > 100)
            volume = 100;

        Integer rid = soundIds.get(name);
        // Names not in the map are silently ignored.
        if (rid != null)
            AudioHelper.playResource(soundEngine.getAppContext(), rid, volume / 100.0f);
        return null;
    }

    @Override
    public boolean isPlaying(Object object) {
        return false;
    }

}
