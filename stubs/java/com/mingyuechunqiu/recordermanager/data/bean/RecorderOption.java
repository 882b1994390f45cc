// Stand-in for RecorderManager's RecorderOption: the settings of one video recording.
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecorderOption {
    private final String filePath;
    private int orientationHint;
    private int audioSamplingRate = 44100;
    private int bitRate = 2000000;
    private long maxFileSize;

    private RecorderOption(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getOrientationHint() {
        return orientationHint;
    }

    public void setOrientationHint(int orientationHint) {
        this.orientationHint = orientationHint;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public void setAudioSamplingRate(int audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /** 0 means no limit. */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public static class Builder {
        /** Video settings for a recording saved at filePath. */
        public RecorderOption buildDefaultVideoBean(String filePath) {
            return new RecorderOption(filePath);
        }
    }
}
