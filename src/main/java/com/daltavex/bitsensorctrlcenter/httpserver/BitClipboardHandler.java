package com.daltavex.bitsensorctrlcenter.httpserver;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.daltavex.bitcore.AppConfig;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Without "content", returns the clipboard text. With "content", it writes that text to the
 * clipboard and plays a sound.
 */
public class BitClipboardHandler extends BitRequestHandler {

    BitClipboardHandler(HttpServerService service) {
        super(service);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        super.handle(request, response, context);

        Map<String, String> params = getParams();
        if (params == null) {
            return;
        }

        String content = params.get("content");

        String resp = "";
        // From API 29 (Android 10), apps not in the foreground cannot read the clipboard. A write
        // attempt still plays the sound, but nothing is copied.
        if (Build.VERSION.SDK_INT >= 29) {
            resp = "Android 10.0或以上版本不支持访问剪贴板！";

            if (content != null){
                AppConfig.getHostApp().shootSound();
            }
        } else {
            ClipboardManager cm;
            cm = (ClipboardManager) getHttpServerService().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                resp = "不支持访问剪贴板！";
            } else if (content == null) {
                ClipData clipData = cm.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    content = clipData.getItemAt(0).getText().toString();
                }
                resp = content;
            } else {
                // The parameter is URL-decoded again before copying. For example, "a%20b" becomes
                // "a b".
                ClipData clipData = ClipData.newPlainText("browser", URLDecoder.decode(content, "UTF-8"));
                cm.setPrimaryClip(clipData);
                AppConfig.getHostApp().shootSound();
                resp = "发送成功！";
            }
        }

        // The reply is always status 200 with UTF-8 text, including when the clipboard is
        // unsupported.
        StringEntity entity = new StringEntity(resp, "UTF-8");
        response.setEntity(entity);
        response.setStatusCode(200);
    }
}
