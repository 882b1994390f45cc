// Stand-in for RecorderManager's factory: startRecordVideo hands the recording to the platform's
// video-capture screen, with the request's size limit, and the result (the recorded video's Uri
// as the intent data) comes back to the activity's onActivityResult under the request code.
package com.mingyuechunqiu.recordermanager.framework;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoRequestOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecorderOption;

public final class RecorderManagerFactory {
    private static final RecordVideoRequest REQUEST = new RecordVideoRequest();

    private RecorderManagerFactory() {
    }

    public static RecordVideoRequest getRecordVideoRequest() {
        return REQUEST;
    }

    public static final class RecordVideoRequest {
        private RecordVideoRequest() {
        }

        /** Returns false when no screen on the device can record video. */
        public boolean startRecordVideo(FragmentActivity activity, int requestCode, RecordVideoRequestOption option) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            RecordVideoOption videoOption = option != null ? option.getRecordVideoOption() : null;
            RecorderOption recorder = videoOption != null ? videoOption.getRecorderOption() : null;
            if (recorder != null && recorder.getMaxFileSize() > 0) {
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, recorder.getMaxFileSize());
            }
            try {
                activity.startActivityForResult(intent, requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w("RecorderManager", "no video capture screen", e);
                return false;
            }
        }
    }
}
