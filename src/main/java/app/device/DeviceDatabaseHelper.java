/*
 * Creates and upgrades the SQLite file "data.db" at schema version 3, with five tables: alarm
 * info, news, device UI layouts, code entries and code-to-device links. A new database runs
 * onCreate, which builds all five. An existing older file goes through onUpgrade, which adds only
 * the tables its version lacks.
 */
package app.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {

    public DeviceDatabaseHelper(Context context) {
        // This version number reaches onUpgrade as newVersion, and the switch there keys on it, so
        // raising it needs a matching case or the upgrade adds no tables.
        super(context, "data.db", null, 3);
    }


    private void createDeviceUiTable(SQLiteDatabase db) {
        String sql = "create table deviceui(id integer primary key autoincrement,deviceId integer,deviceName varchar(255),deviceUI TEXT, updateTime TEXT)";
        db.execSQL(sql);
    }

    private void createCodeTables(SQLiteDatabase db) {
        String sql = "create table blocklycode(id integer primary key autoincrement,codeName varchar(255),createMs integer)";
        db.execSQL(sql);
        sql = "create table codedevice(id integer primary key autoincrement,codeid integer,deviceName varchar(255), deviceAddr integer)";
        db.execSQL(sql);
    }


    private void createAlarmAndNewsTables(SQLiteDatabase db) {
        String sql = "create table alarminfo(id integer primary key autoincrement,server varchar(50),time varchar(20),info varchar(255))";
        db.execSQL(sql);

        sql = "create table news(id integer primary key autoincrement,title varchar(255),href varchar(512),time varchar(20))";
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createAlarmAndNewsTables(sqLiteDatabase);
        createDeviceUiTable(sqLiteDatabase);
        createCodeTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Example: going from 2 to 3, case 3 adds the two code tables and case 2 does nothing;
        // going from 1 to 3, it also adds deviceui.
        switch (newVersion) {
            case 3:
                createCodeTables(sqLiteDatabase);
                // falls through: databases from version 1 also lack the deviceui table
            case 2:
                // The check keeps a version-2 file, which already has deviceui, from running
                // create table again, which would throw.
                if (oldVersion == 1) createDeviceUiTable(sqLiteDatabase);
                break;
        }
    }
}
