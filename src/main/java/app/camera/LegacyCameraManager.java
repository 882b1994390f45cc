/*
 * Forwards characteristic lookups and camera opening straight to the inherited camera2 manager and
 * rethrows each CameraAccessException as CameraAccessFailure.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;

import java.util.concurrent.Executor;

class LegacyCameraManager extends CameraManagerBase {
    LegacyCameraManager(Context context) {
        super(context);
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(String cameraId) throws CameraAccessFailure {
        try {
            return manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw CameraAccessFailure.wrap(e);
        }
    }

    @Override
    public void openCamera(String cameraId, Executor executor, CameraDevice.StateCallback callback) throws CameraAccessFailure {
        try {
            // Unlike the handler-based compat path, the executor and callback go to the platform
            // directly, with no adapter and no null checks.
            manager.openCamera(cameraId, executor, callback);
        } catch (CameraAccessException e) {
            throw CameraAccessFailure.wrap(e);
        }
    }
}
