/*
 * Stores project metadata, images and audio clips in a named SQLite database file inside the host
 * application's database directory. The helper creates four tables when the file is first opened
 * and adds the keywords column when upgrading from schema version 1. Callers insert items, list
 * them without their byte data, and then export one item's bytes to a file using the id and size
 * from a listing. The info table holds at most one record, which saveInfo replaces as a whole and
 * readInfo reads back. Column values are read through small helpers that fall back to null, 0 or
 * "" when a column is absent from the cursor.
 */
package mediadb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltavex.bitcore.AppConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.FileUtils;

/**
 * Each instance is bound to one database file name. The connection is opened lazily by the first
 * getReadableDatabase or getWritableDatabase call in the methods below.
 */
public class MediaDatabase extends SQLiteOpenHelper {

    /**
     * Static, so a file can be removed by name without creating a helper. A missing file is
     * ignored, and the boolean result of delete is discarded.
     */
    public static void deleteDatabase(String name) {
        Context c = AppConfig.getHostApp().getContext();
        File file = c.getDatabasePath(name);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Resolves the path the platform uses for a database of this name, whether or not the file
     * exists yet.
     */
    public static File getDatabaseFile(String name) {
        Context c = AppConfig.getHostApp().getContext();
        File file = c.getDatabasePath(name);
      return file;
    }

    public MediaDatabase(String name) {
        // 2 is the schema version. Opening a file stored at version 1 triggers onUpgrade, and
        // opening a new file triggers onCreate.
        super(AppConfig.getHostApp().getContext(), name, null, 2);
    }

    /**
     * Creates the full version 2 schema, including info.keywords, so fresh databases never pass
     * through onUpgrade. IF NOT EXISTS makes repeated calls harmless. The UNIQUE name columns make
     * a second insert with the same name fail.
     */
    private void createTables(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS info (\n" + "  id integer PRIMARY KEY NOT NULL,\n"
                + "  name text NOT NULL,\n" + "  createTime text NOT NULL,\n"
                + "  creator text NOT NULL,\n" + "  creatorName text NOT NULL,\n"
                + "  modifier text,\n" + "  modifierName text,\n" + "  comment text,\n"
                + "  onlineProgram text,\n" + "  sensor text,\n"
                + "  deviceProgram text,\n" + "  productId text,\n"
                + "  offlineProgram text,\n" + "  keywords text\n" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS image (\n" + "  id integer PRIMARY KEY NOT NULL,\n"
                + "  name text UNIQUE NOT NULL,\n" + "  type text NOT NULL,\n"
                + "  modifyTime text NOT NULL,\n" + "  size integer NOT NULL,\n"
                + "  data blob NOT NULL\n" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS audio (\n" + "  id integer PRIMARY KEY NOT NULL,\n"
                + "  name text UNIQUE NOT NULL,\n" + "  type text NOT NULL,\n"
                + "  modifyTime text NOT NULL,\n" + "  size integer NOT NULL,\n"
                + "  data blob NOT NULL\n" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS aiobject (\n" + "  id integer PRIMARY KEY NOT NULL,\n"
                + "  name text UNIQUE NOT NULL,\n" + "  md5 text NOT NULL,\n"
                + "  content text NOT NULL\n" + ");");
    }

    /**
     * Returns null when the cursor has no column named key, for example when the query projected
     * other columns.
     */
    private byte[] readBlob(Cursor cursor, String key) {
        int index = cursor.getColumnIndex(key);
        if (index >= 0) {
            byte[] v = cursor.getBlob(index);
            return v;
        }
        return null;
    }

    /**
     * Returns 0 when the column is absent from the cursor.
     */
    private int readInt(Cursor cursor, String key) {
        int index = cursor.getColumnIndex(key);
        if (index >= 0) {
            return cursor.getInt(index);
        }
        return 0;
    }

    /**
     * Returns "" only when the column is absent. A present column holding SQL NULL is passed
     * through getString as it is.
     */
    private String readString(Cursor cursor, String key) {
        int index = cursor.getColumnIndex(key);
        if (index >= 0) {
            String str = cursor.getString(index);
            return str;
        }
        return "";
    }

    /**
     * id is not set, so SQLite assigns the next rowid to the integer primary key. insertOrThrow
     * throws on a constraint failure, such as a duplicate name or a null field, and the catch
     * turns that into false with a printed stack trace.
     */
    public boolean insertImage(ImageItem item) {
        boolean insertOK = true;
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("type", item.type);
        values.put("modifyTime", item.modifyTime);
        values.put("size", item.size);
        values.put("data", item.data);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            long n = db.insertOrThrow("image", null, values);
            if (n < 0) {
                insertOK = false;
            }
        } catch (Exception e) {
            insertOK = false;
            e.printStackTrace();
        }
        return insertOK;
    }

    /**
     * Projects every column except data so the listing stays small. Each item's data is null and
     * must be fetched with exportAudio using its id and size. Rows come in the table's default
     * order. A query error returns the items read so far, possibly an empty list.
     */
    public List<AudioItem> listAudio() {
        List<AudioItem> items = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.query("audio",//
                    new String[]{"id", "type", "name", "modifyTime", "size"},//
                    "", null,//
                    null, null, null, //
                    "");
            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AudioItem item = new AudioItem();
                item.id = readInt(cursor, "id");
                item.type = readString(cursor, "type");
                item.name = readString(cursor, "name");
                item.data = null;
                item.modifyTime = readString(cursor, "modifyTime");
                item.size = readInt(cursor, "size");
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Called by the platform only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Combines this helper's own name with the static path lookup above.
     */
    public String getDatabaseFilePath() {
        File file = getDatabaseFile(getDatabaseName());
        return file.getPath();
    }

    /**
     * The limit "1" returns at most one row, so the loop runs zero or one time, and an empty info
     * table yields null. Unlike the list methods, a query error here is not caught and reaches the
     * caller. The id column is not copied into the record.
     */
    public InfoRecord readInfo() {
        InfoRecord record = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("info",//
                null,//
                "",//
                null, //
                null,//
                null, null,//
                "1");
        while (c.moveToNext()) {
            record = new InfoRecord();

            record.name = readString(c, "name");
            record.createTime = readString(c, "createTime");
            record.creator = readString(c, "creator");
            record.creatorName = readString(c, "creatorName");
            record.modifier = readString(c, "modifier");
            record.modifierName = readString(c, "modifierName");
            record.comment = readString(c, "comment");
            record.onlineProgram = readString(c, "onlineProgram");
            record.sensor = readString(c, "sensor");
            record.deviceProgram = readString(c, "deviceProgram");
            record.productId = readString(c, "productId");
            record.offlineProgram = readString(c, "offlineProgram");
            record.keywords = readString(c, "keywords");
        }
        c.close();
        return record;
    }

    /**
     * Works like listAudio but orders by modifyTime descending. Because modifyTime is text, the
     * order is by string comparison, so newest comes first only if the stored format sorts
     * lexically.
     */
    public List<ImageItem> listImages() {
        List<ImageItem> items = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.query("image",//
                    new String[]{"id", "type", "name", "modifyTime", "size"},//
                    null, null,//
                    null, null, //
                    "modifyTime desc", "");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ImageItem item = new ImageItem();
                item.id = readInt(cursor, "id");
                item.type = readString(cursor, "type");
                item.name = readString(cursor, "name");
                item.data = null;
                item.modifyTime = readString(cursor, "modifyTime");
                item.size = readInt(cursor, "size");
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Writes the stored audio bytes of row id to filePath. size should be the stored byte count
     * from listAudio: it chooses between single-query export and block export, and in block mode
     * it decides how many blocks are read. A size of zero or less writes nothing and creates no
     * file.
     */
    public void exportAudio(int id, int size, String filePath) {
        if (size <= 0) {
            return;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // Up to 1,000,000 bytes, the whole blob is read in one row. Larger blobs are read in
        // slices, so no single cursor row carries more than one block.
        if (size <= 1000000) {
            try {
                Cursor cursor = db.query("audio",//
                        new String[]{"data"},//
                        "id=?", new String[]{id + ""},//
                        null, null, null, //
                        "");

                cursor.moveToFirst();
                // If no row has this id, nothing is written.
                if (!cursor.isAfterLast()) {
                    FileUtils.writeBytes(readBlob(cursor, "data"), filePath);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {//大文件分块导出
            BufferedOutputStream bos = null;
            try {
                File f = new File(filePath);
                bos = new BufferedOutputStream(new FileOutputStream(f));
                int blockSize = 1000000;
                // The loop count comes from the caller's size, not from the stored blob. For size
                // 2,500,000, i is 0, 1,000,000 and 2,000,000, so the starts are 1, 1,000,001 and
                // 2,000,001, and the last slice holds 500,000 bytes.
                for (int i = 0; i < size; i += blockSize) {
                    // SQLite 的 substr 起始位置从 1 开始
                    Cursor cursor = db.rawQuery("SELECT substr(data, ?, 1000000) as d FROM audio WHERE id=?",
                            new String[]{(i + 1) + "", id + ""});
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        byte[] data = this.readBlob(cursor, "d");
                        bos.write(data);
                        bos.flush();
                    }
                    cursor.close();
                }
                // Closing here and setting bos to null tells the finally block that the stream is
                // already closed. If a query or write throws, finally closes the stream instead,
                // and the partly written file stays on disk.
                bos.close();
                bos = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != bos) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same export logic as exportAudio, applied to the image table; size selects single or block
     * export in the same way.
     */
    public void exportImage(int id, int size, String filePath) {
        if (size <= 0) {
            return;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        if (size <= 1000000) {
            try {
                Cursor cursor = db.query("image",//
                        new String[]{"data"},//
                        "id=?", new String[]{id + ""},//
                        null, null, null, //
                        "");

                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    FileUtils.writeBytes(readBlob(cursor, "data"), filePath);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {//大文件分块导出
            BufferedOutputStream bos = null;
            try {
                File f = new File(filePath);
                bos = new BufferedOutputStream(new FileOutputStream(f));
                int blockSize = 1000000;
                for (int i = 0; i < size; i += blockSize) {
                    // SQLite 的 substr 起始位置从 1 开始
                    Cursor cursor = db.rawQuery("SELECT substr(data, ?, 1000000) as d FROM image WHERE id=?",
                            new String[]{(i + 1) + "", id + ""});
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        byte[] data = this.readBlob(cursor, "d");
                        bos.write(data);
                        bos.flush();
                    }
                    cursor.close();
                }
                bos.close();
                bos = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != bos) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replaces the single info record: any existing rows are deleted, then one row built from info
     * is inserted. If the lookup or delete throws, false is returned before any insert. The delete
     * and insert are not wrapped in a transaction, so a failed insert after a successful delete
     * leaves the table empty.
     */
    public boolean saveInfo(InfoRecord info) {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor c = db.query("info",//
                    null,//
                    null, null, //
                    null, //
                    null, null,//
                    "");
            if (c.moveToNext()) {
                c.close();
                db.delete("info", null, null);
            } else {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // createTime, creator, creatorName and name are NOT NULL in the schema, so a null in any
        // of them makes insertOrThrow throw and the method return false.
        db = this.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put("createTime", info.createTime);
        initialValues.put("creator", info.creator);
        initialValues.put("creatorName", info.creatorName);
        initialValues.put("sensor", info.sensor);
        initialValues.put("modifierName", info.modifierName);
        initialValues.put("modifier", info.modifier);
        initialValues.put("comment", info.comment);
        initialValues.put("name", info.name);
        initialValues.put("offlineProgram", info.offlineProgram);
        initialValues.put("onlineProgram", info.onlineProgram);
        initialValues.put("deviceProgram", info.deviceProgram);
        initialValues.put("productId", info.productId);
        initialValues.put("keywords", info.keywords);
        try {
            long n = db.insertOrThrow("info", null, initialValues);
            if (n < 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only the step from version 1 to 2 is handled; it adds the nullable keywords column that
     * readInfo and saveInfo use. Other version pairs leave the schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 1 && newVersion == 2) {
            //初始版本：1
            //升级版本：2	Info.keywords字段
            db.execSQL("ALTER TABLE info ADD COLUMN keywords text");
        }
    }

    /**
     * Unlike insertImage, this uses insert, which reports a constraint failure such as a duplicate
     * name by returning -1 rather than throwing. The n < 0 check is therefore what produces false
     * here.
     */
    public boolean insertAudio(AudioItem item) {
        boolean insertOK = true;
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("type", item.type);
        values.put("modifyTime", item.modifyTime);
        values.put("size", item.size);
        values.put("data", item.data);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            long n = db.insert("audio", null, values);
            if (n < 0) {
                insertOK = false;
            }
        } catch (Exception e) {
            insertOK = false;
            e.printStackTrace();
        }
        return insertOK;
    }
}
