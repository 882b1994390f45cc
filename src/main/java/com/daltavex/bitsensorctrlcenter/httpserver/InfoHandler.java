/*
 * Serves the info route and, while sharing is on, publishes this device as a virtual device.
 * Enabling sharing starts a VirtualDeviceServer and hands the shared VirtualDeviceBitMAKE to
 * VirtualDeviceClient. It also advertises a DNS-SD service of type _bitmake._tcp. on port 9999
 * under the virtual device's name; disabling sharing reverses these steps. Requests return the
 * device description as JSON, or its sensor code or UI string chosen by the c parameter, and are
 * refused while sharing is off.
 */
package com.daltavex.bitsensorctrlcenter.httpserver;

import android.app.Service;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class InfoHandler extends BitRequestHandler {
    private final NsdManager mNsdManager;
    private final NsdServiceInfo serviceInfo;
    /**
     * Created during construction, which HttpServerService does in onCreate, so posted work runs
     * on the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * All callbacks are empty, so registration results are not reported anywhere.
     */
    private final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {

        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {

        }

        @Override
        public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {

        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {

        }
    };

    private boolean shareEnable = false;
    private VirtualDeviceServer virtualDeviceServer = null;//虚拟的设备服务器
    private final VirtualDeviceBitMAKE virtualDeviceBitMAKE;
    private final VirtualDeviceInfo virtualDeviceInfo = new VirtualDeviceInfo();
    public InfoHandler(HttpServerService curService) {
        super(curService);
        virtualDeviceInfo.version = 1;
        // This port and route match HttpServerService.PORT and the camera handler registration.
        virtualDeviceInfo.camera = ":10001/camera";
        virtualDeviceBitMAKE = new VirtualDeviceBitMAKE();
        mNsdManager = (NsdManager)curService.getSystemService(Service.NSD_SERVICE);
        serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(9999);
        serviceInfo.setServiceType("_bitmake._tcp.");
    }

    /**
     * Does nothing if a virtual server already exists, so repeated enables do not register twice.
     * The service name is read inside the posted task, so the name used is whatever it is when the
     * main thread runs the task.
     */
    private void startServer() {
        if (virtualDeviceServer == null) {
            VirtualDeviceClient.setDorneviaDevice(virtualDeviceBitMAKE);
            virtualDeviceBitMAKE.setVirtualDeviceInfo(virtualDeviceInfo);
            handler.post(() -> {
                //在主线程注册
                serviceInfo.setServiceName(virtualDeviceInfo.name);
                mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
            });
            virtualDeviceServer = new VirtualDeviceServer();
            try {
                // Failures are printed and not rethrown, so setShareEnable still returns normally.
                virtualDeviceServer.startServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts unregistration to the main thread and swallows any exception there. The virtual server
     * is stopped synchronously, and the device info is detached so the next start attaches it
     * again.
     */
    private void stopServer() {
        if (virtualDeviceServer != null) {
            handler.post(() -> {
                try {
                    mNsdManager.unregisterService(registrationListener);
                } catch (Exception e) {

                }
            });
            virtualDeviceServer.stopServer();
            virtualDeviceServer = null;
            virtualDeviceBitMAKE.setVirtualDeviceInfo(null);
        }
    }

    public VirtualDeviceBitMAKE getVirtualDeviceBitMAKE() {
        return virtualDeviceBitMAKE;
    }

    public VirtualDeviceInfo getVirtualDeviceInfo() {
        return virtualDeviceInfo;
    }

    /**
     * If getParams yields null, the response is left as it was. Example: c=sensor returns the
     * BitMAKE code, c=ui returns its UI string, any other c gets a 400 with Wrong Params, and no c
     * returns the Gson JSON of virtualDeviceInfo.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        //http://localhost:10001/info
        // 解析请求参数
        parseParams(request);
        Map<String, String> params = getParams();
        if (params == null) return;

        if (shareEnable) {
            //判断参数看看我需要什么信息
            String cmd = params.get("c");
            if (cmd != null) {
                if (cmd.equals("sensor")) {
                    response.setEntity(new StringEntity(virtualDeviceBitMAKE.getBitmakeCode(), "UTF-8"));
                    response.setStatusCode(HttpStatus.SC_OK);
                }
                else if (cmd.equals("ui")) {
                    response.setEntity(new StringEntity(virtualDeviceBitMAKE.getBitmakeUIString(), "UTF-8"));
                    response.setStatusCode(HttpStatus.SC_OK);
                }
                else {
                    response.setEntity(new StringEntity("Wrong Params", "UTF-8"));
                    response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                }
            }
            else {
                Gson gson = new Gson();
                String json = gson.toJson(virtualDeviceInfo);
                response.setEntity(new StringEntity(json, "UTF-8"));
                response.setStatusCode(HttpStatus.SC_OK);
            }

        }
        else {
            // With sharing off the result is always 400, whatever the parameters.
            response.setEntity(new StringEntity("No Device", "UTF-8"));
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
    }

    public boolean isShareEnable() {
        return shareEnable;
    }

    /**
     * Setting true while already started, or false while stopped, has no further effect because
     * startServer and stopServer check virtualDeviceServer.
     */
    public void setShareEnable(boolean shareEnable) {
        this.shareEnable = shareEnable;
        if (shareEnable) startServer();
        else stopServer();
    }
}
