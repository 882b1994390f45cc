/*
 * Wraps the system camera2 CameraManager so callers can pass an Executor, while the platform still
 * calls back on one shared Handler. Availability callbacks are wrapped in executor-bound adapters
 * and stored in a map keyed by the caller's callback. That lets a second registration reuse the
 * adapter, and lets unregistering find, disable and detach it. Camera opening goes through a
 * similar device-state adapter. Each CameraAccessException is rethrown as CameraAccessFailure. The
 * state object is held as Object and cast to CallbackState in every method that uses it.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

class CameraManagerCompat implements CameraCompatInterfaces.CameraManagerImpl {
    final CameraManager manager;
    /**
     * Must be a CallbackState, which create supplies; any other object makes the callback methods
     * and openCamera throw ClassCastException.
     */
    final Object stateHolder;

    CameraManagerCompat(Context context, Object stateHolder) {
        // "camera" is the value of Context.CAMERA_SERVICE.
        this.manager = (CameraManager) context.getSystemService("camera");
        this.stateHolder = stateHolder;
    }

    static CameraManagerCompat create(Context context, Handler compatHandler) {
        return new CameraManagerCompat(context, new CallbackState(compatHandler));
    }

    @Override
    public void registerAvailabilityCallback(Executor executor, CameraManager.AvailabilityCallback availabilityCallback) {
        CameraCompatInterfaces.AvailabilityCallbackAdapter adapter = null;
        if (executor == null) {
            throw new IllegalArgumentException("executor was null");
        }
        CallbackState state = (CallbackState) this.stateHolder;

        if (availabilityCallback != null) {
            // All map access locks on the map itself, so registration and removal from different
            // threads see at most one adapter per callback.
            synchronized (state.callbackMap) {
                adapter = state.callbackMap.get(availabilityCallback);

                // Only the first registration builds an adapter, so registering the same callback
                // later with a different executor keeps the first executor.
                if (adapter == null) {
                    adapter = new CameraCompatInterfaces.AvailabilityCallbackAdapter(executor, availabilityCallback);
                    state.callbackMap.put(availabilityCallback, adapter);
                }
            }
        }
        this.manager.registerAvailabilityCallback(adapter, state.handler);
    }

    @Override
    public void unregisterAvailabilityCallback(CameraManager.AvailabilityCallback availabilityCallback) {
        CameraCompatInterfaces.AvailabilityCallbackAdapter adapter = null;

        if (availabilityCallback != null) {
            CallbackState state = (CallbackState) this.stateHolder;
            synchronized (state.callbackMap) {
                // Once the entry is removed, a later register builds a fresh adapter with whatever
                // executor is given then.
                adapter = state.callbackMap.remove(availabilityCallback);
            }
        }

        if (adapter != null) {
            adapter.disable();
        }
        this.manager.unregisterAvailabilityCallback(adapter);
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(String cameraId) throws CameraAccessFailure {
        try {
            return this.manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw CameraAccessFailure.wrap(e);
        }
    }

    @Override
    public void openCamera(String cameraId, Executor executor, CameraDevice.StateCallback stateCallback) throws CameraAccessFailure {
        // Both checks throw NullPointerException before anything is opened.
        androidx.core.util.Preconditions.checkNotNull(executor);
        androidx.core.util.Preconditions.checkNotNull(stateCallback);
        CameraDeviceCallbacks.CameraDeviceStateAdapter deviceStateAdapter = new CameraDeviceCallbacks.CameraDeviceStateAdapter(executor, stateCallback);
        try {
            CallbackState state = (CallbackState) this.stateHolder;
            this.manager.openCamera(cameraId, deviceStateAdapter, state.handler);
        } catch (CameraAccessException e) {
            throw CameraAccessFailure.wrap(e);
        }
    }

    @Override
    public String[] getCameraIdList() throws CameraAccessFailure {
        try {
            return this.manager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw CameraAccessFailure.wrap(e);
        }
    }


    static final class CallbackState {
        /**
         * The Handler passed to the platform for availability and open-camera callbacks.
         */
        final Handler handler;
        final Map<CameraManager.AvailabilityCallback, CameraCompatInterfaces.AvailabilityCallbackAdapter> callbackMap = new HashMap<>();

        CallbackState(Handler compatHandler) {
            this.handler = compatHandler;
        }
    }
}
