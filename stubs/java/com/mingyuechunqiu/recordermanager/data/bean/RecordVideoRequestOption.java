// Stand-in for RecorderManager's RecordVideoRequestOption: a request to record one video.
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecordVideoRequestOption {
    private final RecordVideoOption recordVideoOption;

    public RecordVideoRequestOption(Builder builder) {
        this.recordVideoOption = builder.recordVideoOption;
    }

    public RecordVideoOption getRecordVideoOption() {
        return recordVideoOption;
    }

    public static class Builder {
        private RecordVideoOption recordVideoOption;

        public Builder setRecordVideoOption(RecordVideoOption recordVideoOption) {
            this.recordVideoOption = recordVideoOption;
            return this;
        }
    }
}
