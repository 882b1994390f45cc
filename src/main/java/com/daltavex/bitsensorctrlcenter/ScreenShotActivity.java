/*
 * Gets screen-capture permission for the HTTP server service, then closes. onCreate binds the
 * service, and once the binder arrives it asks the system for capture permission. A granted result
 * is handed to the service as its screenshot source, and every result finishes the activity.
 * onDestroy unbinds. RemoteAccessAppActivity opens this screen when its screenshot switch is
 * turned on.
 */
package com.daltavex.bitsensorctrlcenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

import app.util.DialogHelper;
import app.util.ScreenCapture;

public class ScreenShotActivity extends Activity {

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to HttpServerService.HttpServerBinder to reach the service
            // instance. The permission request only starts once that instance is available.
            HttpServerService.HttpServerBinder binder = (HttpServerService.HttpServerBinder) service;
            serverService = binder.getService();

            // 获得了service对象后请求屏幕录制
            requestScreenCapture();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serverService = null;
        }
    };
    private HttpServerService serverService = null;

    private void onProjectionUnsupportedDismissed(DialogInterface dialog) {
        finish();
    }

    private void onVersionUnsupportedDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * The request code 10387 is matched in onActivityResult. If the projection service is missing
     * or the system is below API 21, a dialog is shown and its dismissal finishes the activity.
     */
    public void requestScreenCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (projectionManager != null) {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 10387);
            } else {
                DialogHelper.showTextMessageDismiss(this, "本系统不支持屏幕录制，开启屏幕录制失败", "开启屏幕录制失败", this::onProjectionUnsupportedDismissed);
            }
        } else {
            DialogHelper.showTextMessageDismiss(this, "系统版本必须为5.0或以上才能开启屏幕录制", "开启屏幕录制失败", this::onVersionUnsupportedDismissed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        // Only a granted request that returns data installs a capturer. A denial or cancel just
        // finishes, and the remote-access screen's delayed refresh then reads capture as off.
        if (requestCode == 10387 && resultCode == RESULT_OK && intent != null) {
            serverService.setScreenShotter(new ScreenCapture(this, intent));
            DialogHelper.showToastTextWithDuration("已开启屏幕录制", 1);
        }

        super.onActivityResult(requestCode, resultCode, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, HttpServerService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws when the connection is not registered, so that failure is ignored
        // and cleanup continues.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) { }
        serviceConnection = null;
        serverService = null;

        super.onDestroy();
    }

}
