package com.daltavex.bitsensorctrlcenter.httpserver;

import com.yanzhenjie.andserver.util.AssetsWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Serves one fixed asset file, whatever path was requested.
 */
public class BitAssetsRequestHandler extends BitRequestHandler {
    private AssetsWrapper mAssetsWrapper;
    private String mFilePath;

    public BitAssetsRequestHandler(HttpServerService service, AssetsWrapper wrapper, String filePath) {
        super(service);
        mAssetsWrapper = wrapper;
        mFilePath = filePath;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        super.handle(request, response, context);

        Map<String, String> params = getParams();
        // Null params end handling here without touching the response.
        if (params == null) {
            return;
        }

        InputStream stream = mAssetsWrapper.getInputStream(mFilePath);
        if (stream == null) {
            requestInvalid(response);
        } else {
            response.setStatusCode(200);
            // Content length is taken from available() on the opened asset stream.
            InputStreamEntity entity = new InputStreamEntity(stream, stream.available());
            response.setEntity(entity);
        }
    }

}
