package com.daltavex.bitblockly;

/**
 * Implementations decide what a handle is; isPlaying receives it back as play returned it.
 */
public interface SoundPlayer {
    /**
     * 播放音效
     * @param name 音效的名字（不带扩展名）
     * @param volume 音量0到100
     * @return 表示当前音效的句柄
     */
    Object play(String name, int volume, int param3, int loop);

    /**
     * 给定的音效句柄是否正在播放
     * @param handle play()方法返回的句柄
     * @return 是否正在播放
     */
    boolean isPlaying(Object handle);
}
