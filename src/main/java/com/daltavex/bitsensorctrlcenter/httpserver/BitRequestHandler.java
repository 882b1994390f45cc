package com.daltavex.bitsensorctrlcenter.httpserver;

import android.content.Intent;

import com.yanzhenjie.andserver.handler.BasicRequestHandler;
import com.yanzhenjie.andserver.util.HttpRequestParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class BitRequestHandler extends BasicRequestHandler {
    private HttpServerService httpServerService;
    private Map<String, String> params;

    public BitRequestHandler(HttpServerService httpServerService) {
        this.httpServerService = httpServerService;
    }

    public void accessCodeError(HttpResponse response) throws IOException, HttpException {
        InputStream inputStream = httpServerService
                .getAssets().open("website/accesscode_error.htm");
        response.setStatusCode(HttpStatus.SC_OK);
        InputStreamEntity reqEntity = new InputStreamEntity(inputStream, inputStream.available());
        response.setEntity(reqEntity);
    }

    public HttpServerService getHttpServerService() {
        return httpServerService;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        if(System.currentTimeMillis() > httpServerService.getAccessCodeValidTime()) {
            // 访问码过期
            httpServerService.regenerateAccessCode();
        } else {
            params = HttpRequestParser.parse(request);

            Header[] headers = request.getHeaders("Cookie");
            for(Header header : headers) {
                if (header.getValue().contains("ac=")) {
                    String[] cookieItems = header.getValue().split(";");
                    for (String v : cookieItems) {
                        if (v.contains("ac=")) {
                            if (v.split("=")[1].equals(httpServerService.getAccessCode()))
                                return;
                        }
                    }
                }
            }

            String ac = params.get("ac");
            if (ac != null) {
                if(httpServerService.isAllowAccessOnce()) {
                    // 允许一次：接受本次访问并写入访问码 Cookie
                    httpServerService.setAllowAccessOnce(false);
                    response.addHeader("Set-Cookie", "ac=" + httpServerService.getAccessCode());
                    httpServerService.sendBroadcast(new Intent("ACTION_CANCEL_ACCESS_ONCE"));
                    return;
                } else {
                    if(ac.equals(httpServerService.getAccessCode())) return;
                }
            }
        }
        accessCodeError(response);
        params = null;
    }

    protected void parseParams(HttpRequest request) throws IOException {
        params = HttpRequestParser.parse(request);
    }

    public void responseHtml(int status, String html, HttpResponse response) throws IOException {
        response.setStatusCode(status);
        response.setHeader("Content-Type", "text/html");
        StringEntity entity = new StringEntity(html, "utf-8");
        response.setEntity(entity);
    }

    public void responseText(int status, String stringContent, HttpResponse response) throws IOException {
        response.setStatusCode(status);
        StringEntity entity = new StringEntity(stringContent, "utf-8");
        response.setEntity(entity);
    }
}
