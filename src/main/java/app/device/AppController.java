/*
 * Declares the app-wide services that device code calls on: the Android context, the app mode and
 * orientation, gateway type, a new-alarm flag, notification cancelling, the device UI store and
 * sound playback calls that return an int.
 */
package app.device;

import android.content.Context;

public interface AppController {

    Context getContext();

    int getAppMode();

    void setAppMode(int mappMode, boolean showToast);

    boolean isAppLandscape();

    int getDeviceGatewayType();

    void updatePathByCurrentUser();

    boolean getHasNewAlarm();

    void setHasNewAlarm(boolean hasNewAlarm);

    void cancelNotification(int notificationId);

    /**
     * Supplies the DeviceUiDao that keeps each device's UI, name and update time.
     */
    DeviceUiDao getDAO();


    int playClickSound();

    int playInfoSound();

    int playErrorSound();

    int playTrashSound();

    int playShowSound(float pan);

    int playCloseSound(float percent);

    int playAlarmSound(int times);

    void stopAlarmSound(int streamId);

    int shootSound();

    int playSlideSound(float pan);


}
