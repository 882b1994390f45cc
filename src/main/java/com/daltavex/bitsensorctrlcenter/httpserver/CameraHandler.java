package com.daltavex.bitsensorctrlcenter.httpserver;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpContext;

public class CameraHandler extends BitRequestHandler {

    public CameraHandler(HttpServerService httpServerService) {
        super(httpServerService);
    }

    public byte[] getImageAndShoot() {
        byte[] data = getHttpServerService().getCameraShotJpegData();
        getHttpServerService().cameraShoot();
        return data;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        parseParams(request);
        Map<String, String> params = getParams();
        if (params == null) return;
        String action = params.get("action");
        if (action != null && action.equals("shot")) {
            getHttpServerService().cameraShoot();
            response.setStatusCode(HttpStatus.SC_OK);
        } else {
            byte[] yuvData = getHttpServerService().getCameraShotJpegData();
            if (yuvData == null) {
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                Log.e("CameraHandler", "null data");
            } else {
                response.setStatusCode(HttpStatus.SC_OK);
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(new ByteArrayInputStream(yuvData));
                entity.setContentType("image/jpg");
                entity.setChunked(true);
                response.setEntity(entity);
            }

            getHttpServerService().cameraShoot();
        }
    }
}
