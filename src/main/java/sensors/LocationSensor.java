package sensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import location.ItemController;

/**
 * GPS position: values are latitude, longitude, altitude (m), speed (m/s), bearing (deg);
 * value is the latitude. delay is the minimum update interval in ms.
 */
public class LocationSensor extends TypedSensorHandler {
    private LocationListener listener;

    public LocationSensor(Context context) {
        super(context, 1002);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected boolean open(int delay) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                values = new float[]{(float) location.getLatitude(), (float) location.getLongitude(),
                        (float) location.getAltitude(), location.getSpeed(), location.getBearing()};
                value = values[0];
                EventBus.getDefault().post(new ItemController.GpsStatusEvent(ItemController.GpsState.update, 2));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // LocationProvider statuses 0 out of service, 1 temporarily unavailable, 2 available.
                EventBus.getDefault().post(new ItemController.GpsStatusEvent(ItemController.GpsState.update, status));
            }

            @Override
            public void onProviderEnabled(String provider) {
                EventBus.getDefault().post(new ItemController.GpsStatusEvent(ItemController.GpsState.enabled, 0));
            }

            @Override
            public void onProviderDisabled(String provider) {
                EventBus.getDefault().post(new ItemController.GpsStatusEvent(ItemController.GpsState.disabled, 0));
            }
        };
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, delay, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            listener = null;
            return false;
        }
        EventBus.getDefault().post(new ItemController.GpsStatusEvent(ItemController.GpsState.enabled, 0));
        return true;
    }

    @Override
    protected void close() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && listener != null) {
            lm.removeUpdates(listener);
            EventBus.getDefault().post(new ItemController.GpsStatusEvent(ItemController.GpsState.disabled, 0));
        }
        listener = null;
    }
}
