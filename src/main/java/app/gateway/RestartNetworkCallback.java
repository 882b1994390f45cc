/*
 * Handles the reply to the station-settings request. A failure shows a retry message. Success
 * fires a restart_network request, warns that the Wi-Fi link has dropped, and on confirmation
 * reopens the router list with no selection listener.
 */
package app.gateway;

import android.view.View;

import app.scan.ListSelectDialog;

import app.dornevia.web.Downloader;

import app.util.DialogHelper;

import httpclient.HttpCallback;

class RestartNetworkCallback extends HttpCallback {

    final PasswordEntryCallback outer;

    RestartNetworkCallback(final PasswordEntryCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onError(int code, String err) {
        DialogHelper.showTextMessage(outer.activity, "设置失败，请重试");
    }

    // 更新成功，通知设备立即重新连接路由器
    @Override
    public void onSuccess(String response) {
        // The empty callback discards the restart reply, so the dialog and toast below appear
        // whatever the device answers.
        Downloader.open("http://" + outer.address + "/cgi-bin/wificonf.sh?action=restart_network", new HttpCallback() {
        });

        DialogHelper.showQueryDialog(outer.activity, "已配置成功，BitWiFi正在重启。\nWiFi连接已断开，点击确定后尝试重新连接。", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 选择连接路由器
                new ListSelectDialog(outer.activity, null).show();
            }
        });
        DialogHelper.showToastTextWithDuration("已设置连接路由器，BitWiFi重启后生效", 1);
    }
}
