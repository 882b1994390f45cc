package app.gateway;

import android.view.View;

import app.scan.ListSelectDialog;

import app.dornevia.web.DorneviaApi;

import app.util.DialogHelper;

import app.http.HttpCallback;

class RestartNetworkCallback extends HttpCallback {

    final PasswordEntryCallback outer;

    RestartNetworkCallback(final PasswordEntryCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onError(int code, String err) {
        DialogHelper.showTextMessage(outer.activity, "关闭失败，请重试");
    }

    // 更新成功，通知设备立即重新连接路由器
    @Override
    public void onSuccess(String response) {
        DorneviaApi.fetchUrl("http://" + outer.address + "/cgi-bin/wificonf.sh?action=restart_network", new HttpCallback() {
        });

        DialogHelper.showQueryDialog(outer.activity, "已配置成功，BitWiFi正在重启。\nWiFi连接已断开，点击确定后尝试重新连接。", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 选择连接路由器
                new ListSelectDialog(outer.activity, null).show();
            }
        });
        DialogHelper.showToastTextWithDuration("已取消与路由器的连接，下次重启生效", 1);
    }
}
