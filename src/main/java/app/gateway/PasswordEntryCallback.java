/*
 * Sends the chosen router's SSID and the typed password to the device's wificonf.sh set action.
 * Both values are URL-encoded so spaces or ampersands survive the query string, and
 * RestartNetworkCallback handles the reply.
 */
package app.gateway;

import android.app.Activity;
import android.net.Uri;

import app.util.DialogHelper;

import app.dornevia.web.Downloader;

class PasswordEntryCallback implements DialogHelper.InputListener {

    final String address, ssid;
    final Activity activity;

    PasswordEntryCallback(final WifiConfigCallback outerIn, final String address, final String ssid, final Activity activity) {
        this.address = address;
        this.ssid = ssid;
        this.activity = activity;
    }

    /**
     * Cancelling sends nothing, so the device configuration is left unchanged.
     */
    @Override
    public void onCancel() {
    }

    /**
     * 提交配置信息
     *
     * @param password
     */
    @Override
    public void onInput(String password) {
        // 提交配置
        Downloader.open("http://" + address + "/cgi-bin/wificonf.sh?action=set&sta_disable=0&sta_level=0&sta_ssid=" + Uri.encode(ssid) + "&sta_pass=" + Uri.encode(password), new RestartNetworkCallback(this));
    }
}
