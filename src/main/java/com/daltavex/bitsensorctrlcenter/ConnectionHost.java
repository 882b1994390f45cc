/*
 * Defines the callbacks that a connection screen's host must provide: refresh and state reset,
 * enable and busy toggles, messages, string lookup, and access to the activity, gateway list and
 * local service.
 */
package com.daltavex.bitsensorctrlcenter;

import android.content.Intent;

import com.daltavex.bitcore.LocalService;

import app.gateway.GatewayListController;

public interface ConnectionHost {
    void refresh();
    void clearDeviceState();
    void onReady();
    void setEnabledState(boolean enabled);
    void setBusy(boolean busy);
    ConnectionActivity getActivity();
    GatewayListController getState();
    String translate(String resid);
    void showMessage(CharSequence message);
    LocalService getService3();
    void startActivityForResult(Intent intent, int requestCode);
}
