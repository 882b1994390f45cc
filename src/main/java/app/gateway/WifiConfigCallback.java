/*
 * Runs after the device returns its configuration. The JSON body is read as a string-to-string
 * map, and a router list opens only if the map holds NETWORK_STA_DISABLE, whatever its value.
 * Choosing an SSID closes the list and asks for the password, which PasswordEntryCallback then
 * submits.
 */
package app.gateway;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.scan.ListSelectDialog;

import app.util.DialogHelper;

import java.util.HashMap;

import httpclient.HttpCallback;

/**
 * 查询到配置界面之后触发。
 */
class WifiConfigCallback extends HttpCallback {
    final Activity activity;

    final String address;

    WifiConfigCallback(WifiGatewayDevice outerIn, Activity activityIn, String addressIn) {
        activity = activityIn;
        address = addressIn;
    }

    @Override
    public void onError(int code, String err) {
        DialogHelper.showTextMessage(activity, "获取配置信息失败，检查连接的是否为 BitWiFi");
    }

    @Override
    public void onSuccess(String response) {
        Gson gson = new Gson();
        try {// 强制转换为基本类型
            // Malformed JSON throws here and lands in the catch below, so a data-error toast
            // appears instead of the list.
            HashMap<String, String> map = gson.fromJson(response, new TypeToken<HashMap<String, String>>() {
            }.getType());

            if (map != null) {// 成功获取到配置
                String info = map.get("NETWORK_STA_DISABLE");
                if (null != info) {
                    ListSelectDialog dlg = new ListSelectDialog(activity, (dlg2, ssid) -> askRouterPassword(activity, address, dlg2, ssid));
                    dlg.setTitle("选择要连接的路由器");
                    dlg.show();
                }
            }
        } catch (Exception e) {
            DialogHelper.showToastTextWithDuration("传回的数据有误", 3);
        }
    }

    // 要求输入Wifi密码
    private void askRouterPassword(final Activity activity, final String address, ListSelectDialog dlg, final String ssid) {
        // The list is dismissed before the password dialog opens, so only one dialog is on screen.
        dlg.dismiss();

        // 输入密码
        DialogHelper.showInputDialogWithHint(activity, "请输入路由器密码", "", new PasswordEntryCallback(this, address, ssid, activity));
    }

}
