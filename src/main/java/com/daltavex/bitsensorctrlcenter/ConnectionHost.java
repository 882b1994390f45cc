package com.daltavex.bitsensorctrlcenter;

import android.content.Intent;

import com.daltavex.bitcore.LocalService;

import app.gateway.GatewayListController;

/**
 * Covers what a connection screen needs from its host: the activity, busy and access state,
 * messages and the local service.
 */
public interface ConnectionHost {
    void herachyChanged();
    void noDevicesFound();
    void setBusy(boolean busy);
    void setCanAccess(boolean canAccess);
    ConnectionActivity getActivity();
    GatewayListController getState();
    void enterDataStreamRequest();
    String translate(String resid);
    void showMessage(CharSequence message);
    LocalService getService3();
    void startActivityForResult(Intent intent, int requestCode);
}
