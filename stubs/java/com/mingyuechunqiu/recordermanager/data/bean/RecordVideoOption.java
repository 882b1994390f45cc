// Stand-in for RecorderManager's RecordVideoOption: what the video-recording screen records with.
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecordVideoOption {
    private final RecorderOption recorderOption;

    public RecordVideoOption(Builder builder) {
        this.recorderOption = builder.recorderOption;
    }

    public RecorderOption getRecorderOption() {
        return recorderOption;
    }

    public static class Builder {
        private RecorderOption recorderOption;

        public Builder setRecorderOption(RecorderOption recorderOption) {
            this.recorderOption = recorderOption;
            return this;
        }
    }
}
