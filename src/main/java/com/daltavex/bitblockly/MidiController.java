/*
 * Drives a software MIDI synthesizer. loadSoundFont opens the synth with a SoundFont from the
 * activity's assets and keeps its receiver. The send methods push short messages (note on 144,
 * note off 128, program change 192) to that receiver, and release closes everything. Timed
 * note-offs run on a java.util.Timer as NoteOffTask instances kept per channel and note, so a
 * newer schedule for the same note supersedes the older one. Every send method is a no-op while no
 * receiver exists.
 */
package com.daltavex.bitblockly;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import midi.MidiDataException;
import midi.MidiReceiver;
import midi.MidiShortMessage;
import synth.SoftwareSynth;
import synth.SoundFontBank;

/**
 * Midi音乐合成控制
 */
public class MidiController {
    private SoftwareSynth synth = null;
    private MidiReceiver midiOut = null;
    private Timer timer;
    /**
     * Latest NoteOffTask per channel/note pair, keyed as built in scheduleNoteOff; tasks that
     * fired or were disarmed are pruned there.
     */
    private final ConcurrentHashMap<Integer, NoteOffTask> pendingTasks = new ConcurrentHashMap<>();
    private final WeakReference<Activity> activityRef;

    public MidiController(Activity activityRef) {
        this.activityRef = new WeakReference<>(activityRef);
    }

    /**
     * 将0..100的范围缩放到0..127
     *
     * @param vol 输入值
     * @return 0..127范围内的值
     */
    private int scaleVelocity(int vol) {
        // Linear scaling with integer division, e.g. 50 gives 50 * 127 / 100 = 63; 100 and above
        // map to 127, zero and below to 0.
        if (vol <= 0) vol = 0;
        else if (vol < 100) vol = vol * 127 / 100;
        else vol = 127;
        return vol;
    }

    /**
     * 解析Midi通道值
     * @param chStr 通道值字符串，如"4-G4"，以该字符串中'-'之前的数字作为通道，表示第5通道。
     * @return 返回通道号，-1表示解析失败
     */
    public static int parseChannel(String chStr) {
        // 通道 0-15 表示 第1到16通道，9号表示打击乐器组
        String[] sss = chStr.split("-", 2);
        int ch;
        try {
            ch = Integer.parseInt(sss[0]);
        } catch (Exception e) {
            ch = -1;
        }

        // 负数无效
        if (ch < 0)
            ch = -1;
        return ch;
    }

    /**
     * Midi合成是否已就绪。
     * @return true表示已经就绪，否则未就绪。
     */
    public boolean isSynthReady() {
        return synth != null && synth.isOpen();
    }

    /**
     * 在通道2上切换音色后播放或停止音符60。
     * @param p program编号
     * @param isOn true为开始播放，false为结束播放
     * @param velocity 音量大小0~100
     */
    public void playNote(int p, boolean isOn, int velocity) {
        if (midiOut == null)
            return;
        MidiShortMessage msg = new MidiShortMessage();
        try {
            msg.setMessage(192, 2, p, 0);
            midiOut.send(msg, -1);
            // Velocity 0..100 from the caller is scaled to 0..127 here; the note is always 60 on
            // channel 2, matching scheduleDefaultNoteOff.
            msg.setMessage(isOn ? 144 : 128, 2, 60, scaleVelocity(velocity));
            midiOut.send(msg, -1);
        } catch (MidiDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放或者停止一个声音
     *
     * @param channel 通道
     * @param note 音符
     * @param velocity 力度0-127
     * @param isOn true为开始播放，false为停止
     */
    public void sendNoteEvent(int channel, int note, int velocity, boolean isOn) {
        if (midiOut == null)
            return;
        MidiShortMessage msg = new MidiShortMessage();
        int cmd = isOn ? 144 : 128;
        try {
            msg.setMessage(cmd, channel, note, velocity);
            midiOut.send(msg, -1);
        } catch (MidiDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在通道0上播放或停止一个声音
     *
     * @param note 音符
     * @param isOn true为开始播放，false为停止
     * @param velocity 音量0-100
     */
    public void sendNote(int note, boolean isOn, int velocity) {
        sendNoteEvent(0, note, scaleVelocity(velocity), isOn);
    }

    /**
     * 在打击乐通道9上播放音符，音符值为 value - 128
     *
     * @param valueLow 音符值加128
     * @param velocity 音量0-100
     */
    public void sendPitchBend(int valueLow, int velocity) {
        if (midiOut == null)
            return;
        MidiShortMessage msg = new MidiShortMessage();
        try {
            // The note number is valueLow - 128, so 163 triggers note 35 on channel 9.
            msg.setMessage(144, 9, valueLow - 128, scaleVelocity(velocity));
            midiOut.send(msg, -1);
        } catch (MidiDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * 给通道0切换音色
     *
     * @param program 音色编号
     */
    public void sendProgramChange(int program) {
        if (midiOut == null)
            return;
        MidiShortMessage msg = new MidiShortMessage();
        try {
            msg.setMessage(192, 0, program, 0);
            midiOut.send(msg, -1);
        } catch (MidiDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载音色库并打开合成器
     *
     */
    public void loadSoundFont() {
        // Loading is attempted at most once while synth is set. If an exception occurs after the
        // synth object was created, synth stays non-null with midiOut null, and isSynthReady then
        // reports whether open() got through.
        if (synth != null) return;

        timer = new Timer();
        Activity activity = activityRef.get();
        if (activity == null) return;
        synth = new SoftwareSynth();
        BufferedInputStream bufferedInputStream = null;
        try {
            // 打开字节流
            bufferedInputStream = new BufferedInputStream(activity.getAssets().open("soundfont/TimGM6mb.sf2"));
            SoundFontBank soundFont = new SoundFontBank(bufferedInputStream);
            synth.open();
            synth.loadSoundBank(soundFont);
            midiOut = synth.getReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public void release() {
        if (synth == null) return;
        pendingTasks.clear();
        try {
            synth.close();
        } catch (Exception e) {
        }
        synth = null;
        midiOut = null;
        if (timer != null) {
            // Cancelling the timer drops any note-offs still waiting, so notes held at that moment
            // get no off message from this class.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private class NoteOffTask extends TimerTask {
        private final int note;
        private final int channel;
        /**
         * Volatile because the timer thread reads it in run() while scheduleNoteOff clears it from
         * the caller's thread.
         */
        private volatile boolean pending;

        public NoteOffTask(int channel, int note) {
            this.note = note;
            this.channel = channel;
            this.pending = true;
        }

        public boolean isPending() {
            return pending;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        @Override
        public void run() {
            // A task superseded by scheduleNoteOff has pending cleared and does nothing when it
            // fires; one that fires clears it itself, so the next scheduleNoteOff prunes it.
            if (!pending)
                return;

            pending = false;
            sendNoteEvent(channel, note, 10, false);
        }
    }

    /**
     * 安排通道2的音符60在给定的延时后结束。
     * @param delay 延时毫秒
     */
    public void scheduleDefaultNoteOff(long delay) {
        scheduleNoteOff(2, 60, delay);
    }

    /**
     * 安排某个音符在给定的延时后结束
     * @param channel 通道
     * @param note 音符
     * @param delay 延时毫秒
     */
    public void scheduleNoteOff(int channel, int note, long delay) {
        // Without a timer (before loadSoundFont or after release) nothing is scheduled.
        if (timer == null) return;

        // Channel goes in bits 8-15 and note in bits 0-7: channel 2, note 60 gives 0x200 | 0x3C =
        // 572.
        int key = ( channel << 8) & 0x00ff00| note & 0xFF;
        NoteOffTask oldTask = pendingTasks.get(key);
        // An earlier schedule for the same note is disarmed and its note-off is sent at once, so
        // the new delay counts from now.
        if (oldTask != null) {
            oldTask.setPending(false);
            sendNoteEvent(channel, note, 10, false);
        }

        NoteOffTask newTask = new NoteOffTask(channel, note);
        timer.schedule(newTask, delay);
        pendingTasks.put(key, newTask);

        // 清理已结束的任务
        for(int k : pendingTasks.keySet()) {
            newTask = pendingTasks.get(k);
            if (newTask == null || !newTask.isPending()) {
                pendingTasks.remove(k);
            }
        }
    }

    /**
     * 安排第0通道某个音符在给定的延时后结束
     * @param note 音符
     * @param delay 延时毫秒
     */
    public void scheduleChannelZeroNoteOff(int note, long delay) {
        scheduleNoteOff(0, note, delay);
    }
}
