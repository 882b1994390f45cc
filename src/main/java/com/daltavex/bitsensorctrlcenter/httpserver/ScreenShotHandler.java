/*
 * Serves the screenshot route from the latest screen JPEG held by HttpServerService. action=shot
 * only rearms capture and returns 200 with no body. Any other request returns the stored JPEG, or
 * 400 when none exists yet, and then rearms capture so a later request can get a newer frame.
 */
package com.daltavex.bitsensorctrlcenter.httpserver;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpContext;

public class ScreenShotHandler extends BitRequestHandler {
    public ScreenShotHandler(HttpServerService curService) {
        super(curService);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        // Returns without a response of its own when the base handler left no parameters.
        super.handle(request, response, context);
        Map<String, String> params = getParams();
        if (params == null) return;
        //http://localhost:10001/screenshot
        String action = params.get("action");
        if (action != null && action.equals("shot")) {
            getHttpServerService().doShoot();
            response.setStatusCode(HttpStatus.SC_OK);
            return;
        }

        byte[] data = getHttpServerService().getScreenShotJpegData();
        // The data is null until the ScreenCapture listener has delivered a first bitmap, and
        // stays null when no capture source is set.
        if (data == null) {
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            Log.e("ScreenShotHandler", "null data");
        }
        else {
            response.setStatusCode(HttpStatus.SC_OK);
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(new ByteArrayInputStream(data));
            entity.setContentType("image/jpg");
            // Chunked because the entity supplies a stream without a content length.
            entity.setChunked(true);
            response.setEntity(entity);
        }

        // Reinstalls the capture listener so later frames replace the stored JPEG; this request
        // still returns the previous frame.
        getHttpServerService().doShoot();
    }
}
