/*
 * Reads and writes one row per device in the deviceui table, holding the UI as JSON text, the
 * device name and an update time stored as a "yyyy-MM-dd HH:mm:ss" string. Each method gets its
 * database from the shared DeviceDatabaseHelper and finds rows by deviceId. saveDeviceUi first
 * queries for the id and then chooses between update and insert.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.bitcore.deviceui.DeviceUI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceUiDao {
    private DeviceDatabaseHelper dbHelper = null;

    public DeviceUiDao(Context context) {
        dbHelper = new DeviceDatabaseHelper(context);
    }

    public Date getUpdateTime(long deviceId) {

        Cursor cursor = dbHelper.getReadableDatabase().query("deviceui", null, "deviceId=?", new String[]{"" + deviceId}, null, null, null,
                null);
        Date ret = null;
        // Only the first matching row is read if several share the deviceId.
        if (cursor.moveToNext()) {
            try {
                // Column 4 is updateTime by its place in the create statement; with no row, or a
                // string that fails to parse, the result stays null.
                ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(cursor.getString(4));
            } catch (ParseException e) {
                e.printStackTrace();

            }
        }
        cursor.close();
        return ret;
    }

    public DeviceUI getDeviceUi(long deviceId) {

        Cursor cursor = dbHelper.getReadableDatabase().query("deviceui", null, "deviceId=?", new String[]{"" + deviceId}, null, null, null,
                null);
        DeviceUI ui = null;
        if (cursor.moveToNext()) {
            ui = new DeviceUI();
            // Column 3 holds the JSON text that saveDeviceUi wrote with toJsonString.
            String jsonString = cursor.getString(3);
            ui.loadDeviceUI(jsonString);
        }
        cursor.close();
        return ui;
    }

    public void deleteDeviceUi(long deviceId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("deviceui", "deviceId=?", new String[]{deviceId + ""});
    }

    public void saveDeviceUi(DeviceUI ui, Date updateDate) {


        Cursor cursor = dbHelper.getReadableDatabase().query("deviceui", null, "deviceId=?", new String[]{"" + ui.getDeviceId()}, null, null, null,
                null);

        // The existence check decides which write follows.
        boolean exists = cursor.moveToNext();
        cursor.close();

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deviceName", ui.getDeviceName());
        values.put("deviceUI", ui.toJsonString());

        Date date = updateDate;
        // A null updateDate stamps the row with the current time.
        if (date == null) date = new Date();

        values.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date));
        if (exists) {
            db.update("deviceui", values, "deviceId=?", new String[]{ui.getDeviceId() + ""});
        } else {
            // Only the insert path needs deviceId in values, since update selects the row by that
            // id in its where clause.
            values.put("deviceId", ui.getDeviceId());
            db.insert("deviceui", null, values);
        }
    }
}
